/*
 * Shows one submission's PDF in a page view with a thumbnail strip kept in step, plus in-document
 * search and a favourite toggle. onCreateView reads the submission number ("S") and favourite flag
 * ("F") from the arguments and wires the search box and previous/next buttons to the viewer.
 * onActivityCreated then opens the file named after the submission in the app's files directory,
 * downloading it first when it is missing and the device is online, or shows the offline message.
 * displayPDF opens the document into both views, links their page changes, hides the loading
 * indicator and rebuilds the menu, whose search and favourite items show only while
 * pdfViewer.getDoc() is non-null. onDestroyView closes and nulls both views, and the download
 * callback checks for that before displaying.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.async.FileDownloader;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.widget.PDFThumbView;
import au.net.dalnomex.android.AAICJournal.widget.PDFViewer;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFViewThumb;

import java.io.File;
import java.util.Locale;

public class ArticlePDFFragment extends Fragment {
	private View loadingProgressContainer;
	private PDFViewer pdfViewer = null;
	private PDFThumbView pdfThumbs = null;
	private LinearLayout searchPanel;
	private SearchView searchText;
	private FrameLayout offline;
	/**
	 * Last query passed to find; submitting the same text again steps to the next match instead of
	 * restarting, and it is reset when no more results are found.
	 */
	private String currentSearch;
	/**
	 * Also names the cached file, e.g. submission 1234 is stored as 1234.pdf.
	 */
	private int submission;
	/**
	 * Seeded from the "F" argument and afterwards flipped locally on each toggle.
	 */
	private boolean isFavourite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle b = getArguments();
		submission = b.getInt("S");
		isFavourite = b.getBoolean("F");

		View rootView = inflater.inflate(R.layout.article_as_pdf, container, false);

		pdfViewer = (PDFViewer) rootView.findViewById(R.id.PDFView);
		pdfThumbs = (PDFThumbView) rootView.findViewById(R.id.pdfThumbs);

		searchPanel = (LinearLayout) rootView.findViewById(R.id.pdfSearchContainer);
		searchText = (SearchView) rootView.findViewById(R.id.pdfSearchText);
		searchText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A null or empty query starts no search, but the keyboard is still hidden below.
				if (query != null && query.length() > 0) {
					// Submitting the same query again moves to the next match
					if (currentSearch != null && query.compareTo(currentSearch) == 0)
						pdfViewer.findNext(1);
					else {
						// A new query starts a fresh search and becomes the one that later
						// resubmissions are compared against.
						pdfViewer.find(query, false, false);
						currentSearch = query;
					}
				}
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// Returning true tells the SearchView the submit was handled here.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone searches nothing; only a submit does.
				return true;
			}
		});
		rootView.findViewById(R.id.findPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The argument is the direction: -1 steps back, 1 steps forward.
				pdfViewer.findNext(-1);
			}
		});
		rootView.findViewById(R.id.findNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pdfViewer.findNext(1);
			}
		});
		loadingProgressContainer = rootView.findViewById(R.id.loadingProgressContainer);
		offline = (FrameLayout) rootView.findViewById(R.id.offlineMessage);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Summary");

		// The same file name is given to the downloader below, so a later visit can find the saved
		// copy and skip the download.
		final File pdfFile = new File(AAICJournal.getContext().getFilesDir().getPath(), Integer.toString(submission) + ".pdf");
		if (!pdfFile.exists()) {
			if (AAICJournal.isOnline()) {
				FileDownloader fd = new FileDownloader();
				fd.setOnDownloadCompleteListener(new FileDownloader.OnDownloadCompleteListener() {
					@Override
					public void OnDownloadComplete(File file) {
						// The file stays saved; it is shown only while this screen still has its view
						if (pdfViewer != null) displayPDF(file.toString());
					}
				});
				fd.download(String.format(Locale.ENGLISH, AAICJournal.GET_PDF, Integer.toString(submission)), Integer.toString(submission) + ".pdf");
			} else {
				// With no saved copy and no connection nothing is opened, so the search and
				// favourite menu items stay hidden.
				offline.setVisibility(View.VISIBLE);
				loadingProgressContainer.setVisibility(View.GONE);
			}
		} else {
			displayPDF(pdfFile.toString());
		}
	}

	private void displayPDF(String pdfFile) {
		// The PDF library is initialised before each Document is created.
		Global.Init(getActivity());
		Document doc = new Document();
		// Any nonzero result from Open is treated as a failure to read the file.
		if (doc.Open(pdfFile, "") != 0) {
			// An unreadable copy is removed, so the next visit downloads it again
			new File(pdfFile).delete();
			// Only the spinner is hidden on failure; no document is set, so the menu items stay
			// hidden.
			loadingProgressContainer.setVisibility(View.GONE);
			return;
		}
		pdfViewer.open(doc);
		pdfViewer.setOnPDFViewEventListener(new PDFViewer.OnPDFViewEventListener() {
			@Override
			public void OnPageChanged(int pageNo) {
				// Scrolling the page view moves the thumbnails, and clicking a thumbnail moves the
				// page view below, keeping the two in step.
				pdfThumbs.goToPage(pageNo);
			}

			@Override
			public void OnFound(boolean found) {
				// When matches run out the panel closes and currentSearch is cleared, so
				// submitting the same text again starts a fresh search rather than stepping.
				if (!found) {
					searchPanel.setVisibility(View.GONE);
					searchText.setQuery("", false);
					currentSearch = "";
					Toast.makeText(getActivity(), "No more results", Toast.LENGTH_SHORT).show();
				}
			}

		});
		pdfThumbs.open(doc, new PDFViewThumb.PDFThumbListener() {
			@Override
			public void OnPageClicked(int pageNo) {
				pdfViewer.goToPage(pageNo);
			}
		});
		loadingProgressContainer.setVisibility(View.GONE);
		// Re-runs onPrepareOptionsMenu so the search and favourite items appear now that a
		// document is open.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity) getActivity()).setHasTopFragment(false);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favourite_with_search_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.search).setVisible(pdfViewer.getDoc() != null);
		menu.findItem(R.id.favourites).setVisible(pdfViewer.getDoc() != null);
		if (isFavourite) menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_on);
		else menu.findItem(R.id.favourites).setIcon(R.drawable.ic_action_favourite_off);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		String toastMessage = "";
		switch (item.getItemId()) {
			case R.id.favourites:
				// The stored flag is written with the new value before the local flag is flipped,
				// so both hold the same state afterwards.
				DataFactory.setFavoirite(submission, !isFavourite);
				isFavourite = !isFavourite;
				if(isFavourite) toastMessage = "Added to favourites";
				else toastMessage = "Removed from favourites";
				returnValue = true;
				break;
			case R.id.search:
				// The search item toggles the panel between shown and hidden.
				if (searchPanel.getVisibility() == View.GONE) searchPanel.setVisibility(View.VISIBLE);
				else searchPanel.setVisibility(View.GONE);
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

	@Override
	public void onDestroyView() {
		// Temporary files are removed only when a document was opened; this runs before the viewer
		// is nulled, since getDoc needs it.
		if (pdfViewer.getDoc() != null) Global.RemoveTmp();
		if (pdfThumbs != null) {
			pdfThumbs.close();
			pdfThumbs = null;
		}
		if (pdfViewer != null) {
			pdfViewer.close();
			// A null viewer tells a download that finishes later not to display into this
			// destroyed view.
			pdfViewer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
