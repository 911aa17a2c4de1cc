/*
 * Shows an article's summary as a styled HTML page and leads to its full text as HTML or PDF, both
 * behind sign-in. onCreateView loads the ArticleInfo for submission "S" and wires the two buttons
 * to displayer helpers. onActivityCreated renders the stored info, or, when the body is empty and
 * the device is online, runs a background task that fetches the article, saves its summary and
 * body, and renders the result. Rendering wraps the info fields and the raw style resource into
 * one HTML string given to the WebView as base64. Each displayer opens its target fragment when
 * signed in; otherwise it shows a sign-in dialog, acts as its listener, saves the entered
 * credentials and tries again.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.DataFetcher;
import au.net.dalnomex.android.AAICJournal.data.objects.ArticleInfo;
import au.net.dalnomex.android.AAICJournal.dialogs.SignInDialogFragment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class ArticleSummaryFragment extends Fragment {
	private FrameLayout progress;
	private WebView webView;
	private int submission;
	/**
	 * Loaded once when the view is created; isFavourite is seeded from it and then tracked
	 * separately.
	 */
	private ArticleInfo info;
	private boolean isFavourite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = getArguments();
		submission = b.getInt("S");
		info = DataFactory.getArticleInfo(new String[]{Integer.toString(submission)});
		isFavourite = info.getIsFavourite();
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.article_summary, container, false);

		progress = (FrameLayout) rootView.findViewById(R.id.loadingProgressContainer);
		webView = (WebView) rootView.findViewById(R.id.body);

		rootView.findViewById(R.id.showHtml).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ArticleHTMLDisplayer().display();
			}
		});
		rootView.findViewById(R.id.showPDF).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ArticlePDFDisplayer().display();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Articles");
		// An empty body is fetched only when online; offline, the stored info is rendered even
		// without a body.
		if(info.getBody().length() <= 0 && AAICJournal.isOnline()) {
			GetMissingArticleBodyTask task = new GetMissingArticleBodyTask();
			task.execute(submission);
		} else {
			// The page is encoded as UTF-8 and then base64, so characters such as '#' and '%' in
			// the HTML need no escaping for loadData.
			webView.loadData(Base64.encodeToString(getStyledText(info).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity) getActivity()).setHasTopFragment(false);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favourite_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (isFavourite) menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_on);
		else menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_off);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		String toastMessage = "";
		switch (item.getItemId()) {
			case R.id.favourites:
				DataFactory.setFavoirite(submission, !isFavourite);
				// The stored value is written before the local flag flips, so both end up holding
				// the new state.
				isFavourite = !isFavourite;
				if(isFavourite) toastMessage = "Added to favourites";
				else toastMessage = "Removed from favourites";
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		// Only the favourite item sets a message, so only it rebuilds the menu to swap the icon.
		if (toastMessage.length() > 0) {
			getActivity().invalidateOptionsMenu();
			Toast toast = Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
		return returnValue;
	}

	private class GetMissingArticleBodyTask extends AsyncTask<Integer, Void, ArticleInfo> {
		@Override
		protected ArticleInfo doInBackground(Integer... params) {
			ArticleInfo info = null;
			// Connectivity is checked again here, since it may have changed after the task was
			// started.
			if (AAICJournal.isOnline()) {
				// The GET_ARTICLE_BODY template is filled with the submission number and the JSON
				// reply parsed into a new ArticleInfo.
				info = ArticleInfo.fromJSON(DataFetcher.getJSONObjectFromWeb(String.format(Locale.ENGLISH, AAICJournal.GET_ARTICLE_BODY, params[0])));
			}
			return info;
		}

		@Override
		protected void onPostExecute(ArticleInfo result) {
			// A null result, from being offline or a failed fetch, leaves the WebView unloaded,
			// but the spinner is still hidden below.
			if(result != null ) {
				// Saving the fetched text lets a later visit render from storage, provided the
				// body came back non-empty.
				DataFactory.updateSummaryAndBody(submission, result.getSummary(), result.getBody());
				// Renders the fetched result; the info field itself keeps the old, empty-bodied
				// values.
				webView.loadData(Base64.encodeToString(getStyledText(result).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
			}
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the page in fixed order: info.toString(), title heading, authors, location, then an
	 * optional summary section, with the style sheet inlined in the head.
	 */
	private String getStyledText(ArticleInfo info) {
		String styledText = "<html><head><style type=\"text/css\" media=\"all\">" + getStyle() + "</style></head><body><div>" + info.toString() + "</div>" +
				"<h1>" + info.getTitle() + "</h1>" +
				"<div id=\"authors\">" + info.getAuthors() + "</div>" +
				"<div id=\"authorLocation\">" + info.getLocation() + "</div>";
		// The Summary heading is added only when there is summary text.
		if(info.getSummary().length() > 0) {
			styledText+= "<h2>Summary</h2>" +
					"<div id=\"abstract\">" + info.getSummary() + "</div>";
		}
		styledText+= "</body>" +
				"</html>";
		return styledText;
	}

	/**
	 * Reads the raw style resource one byte at a time into a growable buffer; on any exception the
	 * trace is printed and no style text is returned.
	 */
	private String getStyle() {
		String buffer = "";
		InputStream is = AAICJournal.getContext().getResources().openRawResource(R.raw.styles);
		try {
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(1000);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			// Bytes are decoded with the platform default charset.
			buffer = new String(baf.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the resource stream on both success and failure.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	/**
	 * Opens the HTML full-text screen, asking for sign-in first when needed; it is its own dialog
	 * listener so a successful sign-in can continue to the article.
	 */
	private class ArticleHTMLDisplayer implements SignInDialogFragment.SigningInResultListener {
		public void display() {
			if (AAICJournal.isLoggedIn()) {
				FragmentManager fm = getActivity().getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ArticleHTMLFragment fragment = new ArticleHTMLFragment();
				Bundle b = new Bundle();
				b.putInt("S", submission);
				fragment.setArguments(b);
				ft.replace(R.id.fragment_placeholder, fragment);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				SignInDialogFragment signIn = new SignInDialogFragment();
				// Registering this displayer routes the dialog's outcome to onDialogResult.
				signIn.setSignInResultListener(this);
				signIn.show(getFragmentManager(), "signin");
			}
		}

		@Override
		public void onDialogResult(SignInDialogFragment dialog, int success) {
			// Results 0 and 1 are handled; any other value ends the flow with nothing saved and no
			// new dialog.
			switch (success) {
				case 0:
					// Only the user name was accepted: remember it and ask again
					SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("USER_NAME", dialog.getUsername());
					// commit writes the preference synchronously before the next dialog appears.
					editor.commit();
					SignInDialogFragment signIn = new SignInDialogFragment();
					signIn.setSignInResultListener(this);
					signIn.show(getFragmentManager(), "signin");
					break;
				case 1:
					// Signed in: store the credentials and show the article
					prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
					editor = prefs.edit();
					editor.putString("USER_NAME", dialog.getUsername());
					editor.putString("PASSWORD", dialog.getPassword());
					editor.commit();
					((SingleFrameActivity) getActivity()).updateTopNavList();
					// Calls display again, which opens the fragment if isLoggedIn now reports
					// signed in, or else shows the dialog once more.
					display();
					break;
			}
		}
	}

	/**
	 * Same flow as the HTML displayer, but it also passes the favourite flag so the PDF screen
	 * starts with a matching icon.
	 */
	private class ArticlePDFDisplayer implements SignInDialogFragment.SigningInResultListener {
		public void display() {
			if (AAICJournal.isLoggedIn()) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ArticlePDFFragment fragment = new ArticlePDFFragment();
				Bundle b = new Bundle();
				b.putInt("S", submission);
				// Read back as "F" by the PDF fragment.
				b.putBoolean("F", isFavourite);
				fragment.setArguments(b);
				ft.replace(R.id.fragment_placeholder, fragment);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				SignInDialogFragment signIn = new SignInDialogFragment();
				signIn.setSignInResultListener(this);
				signIn.show(getFragmentManager(), "signin");
			}
		}

		@Override
		public void onDialogResult(SignInDialogFragment dialog, int success) {
			switch (success) {
				case 0:
					// Only the user name was accepted: remember it and ask again
					SharedPreferences prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("USER_NAME", dialog.getUsername());
					editor.commit();
					SignInDialogFragment signIn = new SignInDialogFragment();
					signIn.setSignInResultListener(this);
					signIn.show(getFragmentManager(), "signin");
					break;
				case 1:
					// Signed in: store the credentials and show the article
					prefs = AAICJournal.getContext().getSharedPreferences("MEMERSHIP_SETTINGS", Context.MODE_PRIVATE);
					editor = prefs.edit();
					editor.putString("USER_NAME", dialog.getUsername());
					editor.putString("PASSWORD", dialog.getPassword());
					editor.commit();
					((SingleFrameActivity) getActivity()).updateTopNavList();
					display();
					break;
			}
		}
	}
}
