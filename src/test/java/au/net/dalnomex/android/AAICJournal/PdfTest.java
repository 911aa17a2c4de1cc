/*
 * Robolectric tests of article and full-issue PDFs: opening a saved file, stepping through search
 * matches, the thumbnail strip, a download that finishes after its screen is gone, the offline
 * message, and jumping from the PDF contents list to an article's page. Test PDFs are written with
 * Apache PDFBox into the app's files folder under the names the app opens, and the page a view
 * shows is read by reflection from its private PDFView field. Downloads queue on
 * AsyncTask.SERIAL_EXECUTOR, which one test blocks on purpose to control when a download runs.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import au.net.dalnomex.android.AAICJournal.fragments.ArticlePDFFragment;
import au.net.dalnomex.android.AAICJournal.fragments.IssuePDFFragment;
import au.net.dalnomex.android.AAICJournal.widget.PDFThumbView;
import au.net.dalnomex.android.AAICJournal.widget.PDFViewer;

import com.radaee.view.PDFView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PdfTest extends AppTestBase {

	/** Saves a PDF with one line of text a page in the app's files folder. */
	private static void savePdf(String name, String... pages) throws IOException {
		// Each string becomes one page of PDPage's default Letter size, with its text in 12-point
		// Helvetica at x 50, y 700 from the bottom left.
		try (PDDocument doc = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
					content.newLineAtOffset(50, 700);
					content.showText(text);
					content.endText();
				}
			}
			doc.save(new File(AAICJournal.getContext().getFilesDir(), name));
		}
	}

	/** The page a viewer or the thumbnail strip shows. */
	private static int page(View view, String field) throws Exception {
		// getDeclaredField sees only fields declared in the view's own class, not its
		// superclasses; vGetPos(0, 0) gives the position at the view's top-left corner, and its
		// pageno is 0-based.
		Field f = view.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((PDFView) f.get(view)).vGetPos(0, 0).pageno;
	}

	private static void search(SingleFrameActivity main, String word) {
		((SearchView) main.findViewById(R.id.pdfSearchText)).setQuery(word, true);
		shown(main);
	}

	private static void online(boolean online) {
		// Clearing the active network info makes the app see no connection.
		ConnectivityManager cm = (ConnectivityManager) AAICJournal.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online)
			shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void articlePdfOpensTheSavedFileAndSearchesItsText() throws Exception {
		SingleFrameActivity main = mainScreen();
		signIn(main);
		// The word falls on pages 1 and 3 (0-based), twice on page 3.
		savePdf("113.pdf", "Title page", "A needle here", "Nothing", "needle and needle again");
		openArticle(main, 2, 0).getView().findViewById(R.id.showPDF).performClick();
		assertTrue(shown(main) instanceof ArticlePDFFragment);
		PDFViewer viewer = (PDFViewer) main.findViewById(R.id.PDFView);
		assertEquals(4, viewer.getDoc().GetPageCount());
		View panel = main.findViewById(R.id.pdfSearchContainer);
		tap(menu(main).findItem(R.id.search));
		assertEquals(View.VISIBLE, panel.getVisibility());

		// A first search lands on page 1 and moves the thumbnail strip with it; the same query
		// again goes on to page 3.
		search(main, "needle");
		assertEquals(1, page(viewer, "m_view"));
		assertEquals(1, page(main.findViewById(R.id.pdfThumbs), "m_thumb"));
		search(main, "needle");
		assertEquals(3, page(viewer, "m_view"));
		// Each match is a stop of its own: from page 1 two findNext calls pass both hits on page
		// 3, and a third finds none, hides the panel and shows the toast.
		main.findViewById(R.id.findPrev).performClick();
		assertEquals(1, page(viewer, "m_view"));
		main.findViewById(R.id.findNext).performClick();
		main.findViewById(R.id.findNext).performClick();
		assertEquals(3, page(viewer, "m_view"));
		main.findViewById(R.id.findNext).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("No more results", ShadowToast.getTextOfLatestToast());

		// a tap on the third thumbnail shows that page
		View thumbs = main.findViewById(R.id.pdfThumbs);
		// The x takes each thumbnail to be 0.75 of the strip's height wide, so 2.5 widths in is
		// the middle of the third thumbnail, page index 2.
		float x = thumbs.getHeight() * 0.75f * 2.5f;
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		thumbs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals(2, page(viewer, "m_view"));
		assertEquals(2, page(thumbs, "m_thumb"));
	}

	@Test
	public void aMissingPdfIsDownloadedOnceElseTheOfflineMessageShows() throws Exception {
		SingleFrameActivity main = mainScreen();
		signIn(main);
		// Back while the download waits its turn: it ends after its screen has gone, and is kept
		CountDownLatch hold = new CountDownLatch(1);
		// This task holds the serial executor until the latch opens, so a download queued behind
		// it cannot start yet.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		openArticle(main, 3, 0).getView().findViewById(R.id.showPDF).performClick();
		assertTrue(shown(main) instanceof ArticlePDFFragment);
		// Four Back presses leave the PDF screen before the held task is released.
		for (int i = 0; i < 4; i++)
			back(main);
		hold.countDown();
		waitForQueuedTasks();
		// The file exists, so the download that ended with no screen still saved its result.
		assertTrue(new File(AAICJournal.getContext().getFilesDir(), "114.pdf").exists());

		// Article 113 has no saved file here, so it is fetched; opening it a second time reads the
		// file, and the server count stays at one.
		Fragment summary = openArticle(main, 2, 0);
		summary.getView().findViewById(R.id.showPDF).performClick();
		shown(main);
		PDFViewer viewer = (PDFViewer) main.findViewById(R.id.PDFView);
		waitFor(() -> viewer.getDoc() != null);
		assertEquals(2, viewer.getDoc().GetPageCount());
		assertTrue(new File(AAICJournal.getContext().getFilesDir(), "113.pdf").exists());
		back(main);
		shown(main).getView().findViewById(R.id.showPDF).performClick();
		waitFor(() -> ((PDFViewer) main.findViewById(R.id.PDFView)).getDoc() != null);
		assertEquals(1, server.requests("/AAICJournalData/getPDF/113/"));

		back(main);
		back(main);
		back(main);
		// Offline and with no issue file saved, the full-issue screen shows the offline message,
		// hides the progress area and writes no file.
		online(false);
		shown(main).getView().findViewById(R.id.showFullIssue).performClick();
		assertTrue(shown(main) instanceof IssuePDFFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.offlineMessage).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.loadingProgressContainer).getVisibility());
		assertFalse(new File(AAICJournal.getContext().getFilesDir(), "53-2.pdf").exists());
	}

	@Test
	public void issuePdfContentsJumpToTheChosenArticlesPage() throws Exception {
		SingleFrameActivity main = mainScreen();
		signIn(main);
		// Sixteen pages, with the word only on index 9; the search is in upper case and still
		// lands there.
		String[] pages = new String[16];
		for (int i = 0; i < pages.length; i++)
			pages[i] = i == 9 ? "Only here: pollen" : "Page index " + i;
		savePdf("53-2.pdf", pages);
		click(list(main, R.id.list), 0);
		shown(main).getView().findViewById(R.id.showFullIssue).performClick();
		assertTrue(shown(main) instanceof IssuePDFFragment);
		PDFViewer viewer = (PDFViewer) main.findViewById(R.id.PDFView);
		tap(menu(main).findItem(R.id.search));
		search(main, "POLLEN");
		assertEquals(9, page(viewer, "m_view"));

		tap(menu(main).findItem(R.id.toc));
		// The contents item starts PdfTocActivity for a result; the test starts that activity
		// itself from the captured intent.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		PdfTocActivity contents = start(request.intent);
		ExpandableListView toc = (ExpandableListView) contents.findViewById(R.id.toc);
		// Group 1's first child is an article starting on page 14; clicking it finishes the
		// activity with RESULT_OK and 14 in extra P.
		toc.expandGroup(1);
		View article = toc.getExpandableListAdapter().getChildView(1, 0, false, null, toc);
		toc.performItemClick(article, toc.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertTrue(contents.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());
		Intent result = shadowOf(contents).getResultIntent();
		assertEquals(14, result.getIntExtra("P", 0));

		// Passing the result back moves the viewer to index 14 - 13 + 4 = 5.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		// page 14 of an issue that starts at page 13 after 4 front pages
		assertEquals(14 - 13 + 4, page(viewer, "m_view"));
	}
}
