/*
 * Shows one journal issue's table of contents: a list header with cover, title, date, page range
 * and a full-issue button, above one row per article type. onCreateView reads the issue id from
 * argument "I" and builds the header. onActivityCreated fills the header from DataFactory, takes
 * the cover from app resources, then from the files directory, or else downloads it when online,
 * and finally starts the loader that feeds TOCAdapter. Tapping a row opens ArticlesListFragment
 * for that row's code. The button goes through IssuePDFDisplayer, which opens IssuePDFFragment
 * when signed in and otherwise asks for sign-in and retries once sign-in is accepted.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.async.FileDownloader;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.JournalDataCursorLoader;
import au.net.dalnomex.android.AAICJournal.data.objects.ArticleType;
import au.net.dalnomex.android.AAICJournal.data.objects.Issue;
import au.net.dalnomex.android.AAICJournal.dialogs.SignInDialogFragment;
import au.net.dalnomex.android.AAICJournal.wrapper.TOCWrapper;

import java.io.File;
import java.util.Locale;

/**
 * InflateParams is suppressed because the header is inflated with a null parent; it takes its
 * layout params from the ListView when added as a header.
 */
@SuppressLint("InflateParams")
public class TOCFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

   private ImageView cover;
   private TextView title;
   private TextView pages;
   private TextView date;
   private Button fullIssue;
   private TOCAdapter adapter = null;
   /**
    * Read from argument "I" and reused for the data lookup, the loader's selection and the "I"
    * argument passed to child fragments.
    */
   private int issueId;
   /**
    * Copied from the Issue and passed to IssuePDFFragment as "F" and "FO"; both stay 0 when no
    * issue is found.
    */
   private int firstPageNo;
   private int fistPageOffset;

   public TOCFragment() {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View rootView = inflater.inflate(R.layout.table_of_content, container, false);

      // A fragment created without arguments throws here; a bundle lacking "I" yields 0.
      issueId = getArguments().getInt("I");
      LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater2.inflate(R.layout.table_of_content_header, null, false);

      title = (TextView) v.findViewById(R.id.title);
      pages = (TextView) v.findViewById(R.id.pages);
      date = (TextView) v.findViewById(R.id.date);
      cover = (ImageView) v.findViewById(R.id.coverImage);
      fullIssue = (Button) v.findViewById(R.id.showFullIssue);

      ListView lv = (ListView) rootView.findViewById(android.R.id.list);
      // The header sits at list position 0, which onListItemClick skips; it is added here, before
      // setListAdapter runs in onActivityCreated.
      lv.addHeaderView(v);

      return rootView;
   }


   @Override
   public void onActivityCreated(Bundle savedInstanceState) {

      super.onActivityCreated(savedInstanceState);

      getActivity().getActionBar().setTitle("Issues");

      // When this returns null the header stays empty, but the adapter and loader below are still
      // set up.
      Issue issue = DataFactory.getIssue(new String[]{Integer.toString(issueId)});

      if (issue != null) {

         // For example volume 12 number 3 gives "cover_12_3", used both as a drawable resource
         // name and, with ".jpg", as a file name in the files directory.
         String coverFile = "cover_" + issue.getVolume() + "_" + issue.getNumber();

         firstPageNo = issue.getPageFirst();          // For pdf
         fistPageOffset = issue.getFirstPageOffset(); // For pdf

         // getIdentifier returns 0 when the APK has no drawable of that name.
         int id = AAICJournal.getContext().getResources().getIdentifier(coverFile, "drawable", AAICJournal.getContext().getPackageName());

         if (id == 0) { // Not included in the APK file

            File fileTest = new File(AAICJournal.getContext().getFilesDir().getPath(), coverFile + ".jpg");

            if (!fileTest.exists()) {

               // With no cached file and no connection, no cover is set at all.
               if (AAICJournal.isOnline()) {

                  FileDownloader fileDownloader = new FileDownloader();
                  fileDownloader.setOnDownloadCompleteListener(
                     new FileDownloader.OnDownloadCompleteListener() {
                        @Override
                        public void OnDownloadComplete(File file) {

                           cover.setImageDrawable(getDrawableFromFile(file));
                        }
                     }
                  );

                  // Locale.ENGLISH keeps the formatted numbers in ASCII digits; the file name
                  // given matches the one checked above, so a later visit finds the cached cover.
                  fileDownloader.download(String.format(Locale.ENGLISH, AAICJournal.GET_COVER, issue.getVolume(), issue.getNumber()), coverFile + ".jpg");
               }
            } else {
               cover.setImageDrawable(getDrawableFromFile(fileTest));
            }
         } else {

            // Use the cover included into the APK

            Bitmap b = BitmapFactory.decodeResource(AAICJournal.getContext().getResources(), id);
            // Marking the bitmap as xhdpi makes it scale the same way as covers loaded from files
            // in getDrawableFromFile.
            b.setDensity(DisplayMetrics.DENSITY_XHIGH);
            cover.setImageDrawable(new BitmapDrawable(AAICJournal.getContext().getResources(), b));
         }

         // Number 7 is shown as "Suppl." with the fixed month July instead of the issue's month;
         // other numbers give e.g. "Volume 12, No. 3".
         if (issue.getNumber() == 7) {

            title.setText(String.format(Locale.ENGLISH, "Volume %d, %s", issue.getVolume(), "Suppl."));
            date.setText(String.format(Locale.ENGLISH, "%s %d", "July", issue.getYear()));

         } else {

            title.setText(String.format(Locale.ENGLISH, "Volume %d, No. %d", issue.getVolume(), issue.getNumber()));
            date.setText(String.format(Locale.ENGLISH, "%s %d", issue.getMonth(), issue.getYear()));
         }

         // Html.fromHtml renders the <i> tag, so the text appears in italics, e.g. "Pages 1-80".
         pages.setText(Html.fromHtml(String.format(Locale.ENGLISH, "<i>Pages %d-%d</i>", issue.getPageFirst(), issue.getPageLast())));

         // Volume 12 number 3 gives "12-3", so the button checks for "12-3.pdf"; its label
         // reflects only whether that file exists when the header is built.
         final String issuePDF = String.format(Locale.ENGLISH, "%d-%d", issue.getVolume(), issue.getNumber());
         File filePDF = new File(AAICJournal.getContext().getFilesDir().getPath(), issuePDF + ".pdf");

         if(filePDF.exists()) {
            fullIssue.setText(R.string.view);
         } else {
            fullIssue.setText(R.string.download);
         }

         fullIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // A new displayer per click keeps the file name for the retry after sign-in.
               new IssuePDFDisplayer().display(issuePDF);
            }
         });
      }

      // The adapter starts with no cursor; onLoadFinished supplies it.
      adapter = new TOCAdapter(getActivity(), null);
      setListAdapter(adapter);
      // initLoader reuses an existing loader with id 0 if one is present, otherwise onCreateLoader
      // builds it.
      getLoaderManager().initLoader(0, null, this);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {

      // Article rows therefore start at position 1.
      if (position != 0) { // i.e. not the listview header item

         // The tag is the TOCWrapper that TOCAdapter.newView attached to the row.
         String code = ((TOCWrapper) v.getTag()).getCode();

         FragmentManager fm = getActivity().getFragmentManager();
         FragmentTransaction ft = fm.beginTransaction();

         ArticlesListFragment fragment = new ArticlesListFragment();

         Bundle b = new Bundle();
         b.putInt("I", issueId);
         b.putString("Code", code); // Just be explicit and pass the Type.
         fragment.setArguments(b);

         // If there already is a fragment, replace it (it might have a different article type...)
         ft.replace(R.id.fragment_placeholder, fragment);
         // Back returns from the article list to this table of contents.
         ft.addToBackStack(null);
         ft.commit();

      }
   }

   @Override
   public void onResume() {

      super.onResume();

      ((SingleFrameActivity) getActivity()).setHasTopFragment(false);
      (((SingleFrameActivity) getActivity()).getDrawerToggle()).setDrawerIndicatorEnabled(false);
   }

   /**
    * Decodes a cached or downloaded cover with the same xhdpi density as APK covers.
    */
   private BitmapDrawable getDrawableFromFile(File file) {

      Bitmap bmp = BitmapFactory.decodeFile(file.toString());
      // A failed download leaves no image: no cover is shown
      if (bmp == null) return null;
      bmp.setDensity(DisplayMetrics.DENSITY_XHIGH);

      return new BitmapDrawable(AAICJournal.getContext().getResources(), bmp);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {

      // The TOC query is filtered by the issue id; each returned row is read with
      // ArticleType.fromCursor.
      return new JournalDataCursorLoader(getActivity(), JournalDataCursorLoader.TOC, new String[]{Integer.toString(issueId)});
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

      // swapCursor does not close the previous cursor; the loader owns and closes the cursors it
      // delivers.
      adapter.swapCursor(data);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {

      // The adapter drops its cursor before the loader closes it.
      adapter.swapCursor(null);
   }

   /**
    * Receives the sign-in dialog's result; fileName is kept so onDialogResult can call display
    * again after sign-in.
    */
   private class IssuePDFDisplayer implements SignInDialogFragment.SigningInResultListener {

      private String fileName = "";

      public void display(String fileName) {

         this.fileName = fileName;

         if (AAICJournal.isLoggedIn()) {

            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            IssuePDFFragment fragment = new IssuePDFFragment();

            Bundle b = new Bundle();
            b.putString("PDF", fileName);
            b.putInt("I", issueId);
            b.putInt("F", firstPageNo);
            b.putInt("FO", fistPageOffset);
            fragment.setArguments(b);

            // If there already is a fragment, replace it
            ft.replace(R.id.fragment_placeholder, fragment);
            ft.addToBackStack(null);
            ft.commit();

         } else {

            // Not signed in: nothing opens now, and display runs again only from onDialogResult
            // with result 1.
            SignInDialogFragment dlg = new SignInDialogFragment();
            dlg.setSignInResultListener(this);
            dlg.show(getFragmentManager(), "signin");
         }
      }

      @Override
      public void onDialogResult(SignInDialogFragment dialog, int result) {

         switch (result) {

            case 0: { // sign-in rejected: keep the user name and ask again

               SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString("USER_NAME", dialog.getUsername());
               editor.commit();

               // A fresh dialog is shown each time, so a refused sign-in keeps prompting until it
               // is accepted or the dialog returns another result.
               SignInDialogFragment dlg = new SignInDialogFragment();
               dlg.setSignInResultListener(this);
               dlg.show(getFragmentManager(), "signin");

               break;
            }

            case 1: { // sign-in accepted

               // commit writes synchronously, so the credentials are stored before the navigation
               // list is updated and display runs again.
               SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = prefs.edit();
               editor.putString("USER_NAME", dialog.getUsername());
               editor.putString("PASSWORD", dialog.getPassword());
               editor.commit();

               ((SingleFrameActivity) getActivity()).updateTopNavList();

               // display checks isLoggedIn again; if it still reports false, another sign-in
               // dialog appears.
               display(fileName);

               break;
            }

            // Any other result ends the flow without opening the PDF.
            default: {

               break;
            }
         }
      }
   }

   /**
    * Each row is a TextView with its TOCWrapper stored as the tag, so bindView and onListItemClick
    * reach the wrapper without further lookups.
    */
   class TOCAdapter extends CursorAdapter {

      public TOCAdapter(Context context, Cursor c) {
         // The third argument asks CursorAdapter to requery automatically when the cursor's
         // content changes.
         super(context, c, true);
      }

      @Override
      public View newView(Context context, final Cursor cursor, ViewGroup parent) {

         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         TextView tv = (TextView) inflater.inflate(R.layout.toc_line, parent, false);
         TOCWrapper wrapper = new TOCWrapper(tv);

         wrapper.render(ArticleType.fromCursor(cursor));

         tv.setTag(wrapper);

         return tv;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {

         TOCWrapper wrapper = (TOCWrapper) view.getTag();
         // Recycled rows are re-rendered with the current cursor row's article type.
         wrapper.render(ArticleType.fromCursor(cursor));
      }
   }
}
