/*
 * Shows one journal issue as a PDF from the app's files folder, downloading it first when it is
 * missing and the device is online, or showing an offline message otherwise. Once the file opens,
 * the page viewer and the thumbnail strip share one Document and move each other to the same page.
 * The search panel sends queries to the viewer and steps through matches. The contents screen
 * returns a printed page number, which is mapped to a PDF page. The menu items appear only after a
 * document has loaded, and onDestroyView closes and clears both views.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import au.net.dalnomex.android.AAICJournal.PdfTocActivity;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.async.FileDownloader;
import au.net.dalnomex.android.AAICJournal.widget.PDFThumbView;
import au.net.dalnomex.android.AAICJournal.widget.PDFViewer;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFViewThumb;

import java.io.File;
import java.util.Locale;

public class IssuePDFFragment extends Fragment {
    /**
     * Request code for the contents activity, checked in onActivityResult to recognise its result.
     */
    private static final int TOC_REQUEST = 2;
    private String name;
    private int issueId;
    /**
     * The printed page number of the issue's first page and the PDF page it falls on, used
     * together to turn printed pages into viewer pages.
     */
    private int firstPageNumber;
    private int firstPageOffset;
    private PDFViewer pdfViewer = null;
    private PDFThumbView pdfThumbs = null;
    private LinearLayout searchPanel;
    private SearchView searchText;
    private View progressContainer;
    /**
     * The last query passed to find. Submitting the same text again steps to the next match
     * instead of starting over, and it is reset to "" when no more matches are found.
     */
    private String currentSearch;
    private FrameLayout offline;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments must be set by the caller. "F" defaults to 1 and "FO" to 4 when absent.
        Bundle bundle = getArguments();
        name = bundle.getString("PDF");
        issueId = bundle.getInt("I");
        firstPageNumber = bundle.getInt("F", 1);
        firstPageOffset = bundle.getInt("FO", 4);

        View rootView = inflater.inflate(R.layout.article_as_pdf, container, false);
        pdfViewer = (PDFViewer) rootView.findViewById(R.id.PDFView);
        pdfThumbs = (PDFThumbView) rootView.findViewById(R.id.pdfThumbs);
        searchPanel = (LinearLayout) rootView.findViewById(R.id.pdfSearchContainer);
        searchText = (SearchView) rootView.findViewById(R.id.pdfSearchText);

        searchText.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A null or empty query runs no search, but the keyboard is still hidden below.
                if(query != null && query.length() > 0) {
                    //Check if query string is the same
                    if(currentSearch != null && query.compareTo(currentSearch) == 0) {
                        // Resubmitting the same text moves forward one match.
                        pdfViewer.findNext(1);
                    } else {
                        // A different query starts a fresh search and is remembered for the next
                        // submit.
                        pdfViewer.find(query, false, false);
                        currentSearch = query;
                    }

                }

                //Close keyboard after search
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        rootView.findViewById(R.id.findPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 steps back one match and 1 steps forward, both within the current search.
                pdfViewer.findNext(-1);
            }
        });

        rootView.findViewById(R.id.findNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfViewer.findNext(1);
            }
        });


        progressContainer = rootView.findViewById(R.id.loadingProgressContainer);
        offline = (FrameLayout) rootView.findViewById(R.id.offlineMessage);
        

        setHasOptionsMenu(true);
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("Contents");

        //Check if PDF file doesn't exist
        File file = new File(AAICJournal.getContext().getFilesDir().getPath(), name + ".pdf");
        // The name plus ".pdf" is also the download target, so a completed download is found here
        // on the next visit.
        if(!file.exists()) {
            if(AAICJournal.isOnline()) {
                FileDownloader downloader = new FileDownloader();
                downloader.setOnDownloadCompleteListener(new FileDownloader.OnDownloadCompleteListener() {
                    @Override
                    public void OnDownloadComplete(File file) {
                        // The file stays saved; it is shown only while this screen still has its view
                        if (pdfViewer != null) displayPDF(file.toString());
                    }
                });

                // GET_PDF is filled with the issue name to form the download address.
                downloader.download(String.format(Locale.ENGLISH, AAICJournal.GET_PDF, name), name + ".pdf");

            } else {
                // With no file and no connection, the message replaces the spinner. No document is
                // opened, so the menu items stay hidden.
                offline.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
            }

        } else {
            displayPDF(file.toString());
        }
    }

    /**
     * Global.Init must run before a Document is created. Open is given an empty password, and any
     * nonzero return is treated as failure.
     */
    private void displayPDF(String file) {
        Global.Init(getActivity());
        Document doc = new Document();
        if (doc.Open(file, "") != 0) {
            // An unreadable copy is removed, so the next visit downloads it again
            new File(file).delete();
            progressContainer.setVisibility(View.GONE);
            return;
        }
        // The viewer and thumbnails are wired only after a successful open, so a failed open
        // leaves getDoc null and the menu hidden.
        pdfViewer.open(doc);

        pdfViewer.setOnPDFViewEventListener(new PDFViewer.OnPDFViewEventListener() {
            @Override
            public void OnPageChanged(int pageNo) {
                // Together with OnPageClicked below, this keeps the two views in step: scrolling
                // the viewer moves the thumbnails, and tapping a thumbnail moves the viewer.
                pdfThumbs.goToPage(pageNo);
            }
            @Override
            public void OnFound(boolean found) {

                //Display toast indicating no more search items have been found
                if(!found) {
                    // Clearing currentSearch makes the next submit start a new find instead of
                    // calling findNext.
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

        progressContainer.setVisibility(View.GONE);
        // Reruns onPrepareOptionsMenu, which now finds a document and shows search and contents.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume()
    {
        // Marks this screen as not the top fragment and turns off the drawer icon, the reverse of
        // IssuesFragment.onResume.
        super.onResume();
        ((SingleFrameActivity)getActivity()).setHasTopFragment(false);
        ((SingleFrameActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
    }
    
    public void onDestroyView() {
    	if(pdfViewer.getDoc() != null) {
            // Temporary files are removed only when a document was opened, before the views are
            // closed.
            Global.RemoveTmp();
        }

        // Nulling the views lets the download callback see that the view is gone and skip
        // displayPDF.
        if(pdfThumbs != null) {
            pdfThumbs.close();
            pdfThumbs = null;
        }

        if(pdfViewer != null) {
            pdfViewer.close();
            pdfViewer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.issue_pdf, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and anything else is passed to the superclass.
        boolean returnValue = true;

        switch (item.getItemId())
        {
            case R.id.toc:
                Intent intent = new Intent(getActivity(), PdfTocActivity.class);
                intent.putExtra("I", issueId);
                startActivityForResult(intent, TOC_REQUEST);
                break;

            case R.id.search:
                // The search item toggles the panel between shown and gone.
                if(searchPanel.getVisibility() == View.GONE) {
                    searchPanel.setVisibility(View.VISIBLE);
                } else {
                    searchPanel.setVisibility(View.GONE);
                }
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //Hide menu items if no PDF has been loaded
        menu.findItem(R.id.search).setVisible(pdfViewer.getDoc() != null);
        menu.findItem(R.id.toc).setVisible(pdfViewer.getDoc() != null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the contents activity moves the page, and "P" defaults to 0 when
        // absent.
        if (requestCode == TOC_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                int articleFirstPage = data.getExtras().getInt("P", 0);
                // Example with the defaults F=1 and FO=4: printed page 10 gives 10 - 1 + 4 = 13.
                pdfViewer.goToPage(articleFirstPage - firstPageNumber + firstPageOffset);
            }
        }
    }
}
