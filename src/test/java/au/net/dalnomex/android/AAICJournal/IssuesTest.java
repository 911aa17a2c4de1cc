/*
 * Robolectric tests of the issues screen: the latest-issue tile, past issues grouped into one grid
 * per year inside list rows, the filter submenu and its icon, cover download and reuse, and an
 * issue's contents down to one article's summary. Each test gets its screens from the shared base
 * helpers, builds adapter views on demand to read their text, and uses waitFor before asserting on
 * anything a loader fills in later. The filter submenu is read anew after every tap rather than
 * kept from before.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.data.JournalDataCursorLoader;
import au.net.dalnomex.android.AAICJournal.fragments.ArticleSummaryFragment;
import au.net.dalnomex.android.AAICJournal.fragments.ArticlesListFragment;
import au.net.dalnomex.android.AAICJournal.fragments.TOCFragment;

import java.io.File;

import org.junit.Test;

public class IssuesTest extends AppTestBase {

	/**
	 * Casts the found view to TextView and returns its text as a String; a view of another type
	 * makes the cast throw.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource id the filter item's icon was created from, read through its
	 * Robolectric shadow, so the on and off icons can be told apart by id.
	 */
	private static int filterIcon(SingleFrameActivity main) {
		return shadowOf(menu(main).findItem(R.id.filter).getIcon()).getCreatedFromResId();
	}

	/** The grid of past issues in a row of the issues list. */
	private static GridView grid(ListView list, int row) {
		// Asks the adapter for a fresh row view (no convertView), so the grid reflects the
		// adapter's current data rather than a recycled row.
		LinearLayout view = (LinearLayout) list.getAdapter().getView(row, null, list);
		return (GridView) view.findViewById(R.id.child_grid);
	}

	@Test
	public void issuesShowTheLatestTileAndPastIssuesByYearWithAFilter() {
		SingleFrameActivity main = mainScreen();
		// The tile joins volume, number and page range, with the month and year on a second line.
		assertEquals("Vol.53, No.2:13-24\nMar 2025", text(main.getWindow().getDecorView(), R.id.tile));
		ListView list = list(main, R.id.list);
		// Three rows: one leading row, then the 2025 row at index 1 and the 2024 row at index 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Past issues - 2025", text(list.getAdapter().getView(1, null, list), R.id.child_grid_header));
		assertEquals(1, grid(list, 1).getAdapter().getCount());
		GridView past2024 = grid(list, 2);
		assertEquals(3, past2024.getAdapter().getCount());
		// Grid cells are TextViews themselves, so the cell is cast directly; a supplement shows
		// Suppl. where a number would be.
		assertEquals("Vol.52, Suppl.:25-30\nJul 2024", ((TextView) past2024.getAdapter().getView(0, null, past2024)).getText().toString());

		// The submenu lists Latest issue first, then one entry per year, then Clear; with two
		// years, item 2 is 2024.
		SubMenu filter = menu(main).findItem(R.id.filter).getSubMenu();
		assertEquals("Latest issue", filter.getItem(0).getTitle());
		assertEquals("Past issues: 2025", filter.getItem(1).getTitle());
		assertEquals("Clear", filter.getItem(3).getTitle());
		assertEquals(R.drawable.ic_filter_off, filterIcon(main));
		View latest = main.findViewById(R.id.latestIssue);

		// Choosing 2024 leaves the leading row and one year row (count 2), hides the latest-issue
		// panel and switches the icon to on.
		tap(filter.getItem(2));
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, latest.getVisibility());
		assertEquals(R.drawable.ic_filter_on, filterIcon(main));
		assertEquals("Past issues - 2024", text(list.getAdapter().getView(1, null, list), R.id.child_grid_header));

		filter = menu(main).findItem(R.id.filter).getSubMenu();
		// Latest issue alone leaves one row and brings the panel back.
		tap(filter.getItem(0));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, latest.getVisibility());

		filter = menu(main).findItem(R.id.filter).getSubMenu();
		// Clear restores all three rows and the off icon.
		tap(filter.getItem(3));
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(R.drawable.ic_filter_off, filterIcon(main));
	}

	@Test
	public void aCoverIsBundledElseDownloadedOnceAndThenReadFromItsFile() {
		LauncherActivity launcher = launcher();
		// Running the update adds issue 53/3, whose cover is not bundled, so before the main
		// screen opens no file for it exists.
		runUpdate(shadowOf(launcher).getNextStartedService());
		File saved = new File(AAICJournal.getContext().getFilesDir(), "cover_53_3.jpg");
		assertFalse(saved.exists());

		SingleFrameActivity main = start(shadowOf(launcher).getNextStartedActivity());
		TextView tile = (TextView) main.findViewById(R.id.tile);
		// Index 1 of getCompoundDrawables is the top drawable; it is set once the cover has
		// arrived and been written to its file.
		waitFor(() -> tile.getCompoundDrawables()[1] != null);
		assertTrue(saved.exists());
		assertEquals(1, server.requests("/AAICJournalData/getCover/53/3/"));

		// A second activity must show the cover from the saved file: the request count stays at
		// one after both its tile and the contents screen show it.
		SingleFrameActivity again = start(new Intent(main, SingleFrameActivity.class));
		assertNotNull(((TextView) again.findViewById(R.id.tile)).getCompoundDrawables()[1]);
		click(list(again, R.id.list), 0);
		waitFor(() -> ((ImageView) again.findViewById(R.id.coverImage)).getDrawable() != null);
		assertEquals(1, server.requests("/AAICJournalData/getCover/53/3/"));
		// the past issues' covers are bundled
		assertEquals(0, server.requests("/AAICJournalData/getCover/53/2/"));
	}

	@Test
	public void issueContentsShowTheHeaderAndTheArticleTypes() {
		SingleFrameActivity main = mainScreen();
		// Row 0 opens the latest issue's contents.
		click(list(main, R.id.list), 0);
		TOCFragment toc = (TOCFragment) shown(main);
		View header = toc.getView();
		assertEquals("Volume 53, No. 2", text(header, R.id.title));
		assertEquals("March 2025", text(header, R.id.date));
		assertEquals("Pages 13-24", text(header, R.id.pages));
		assertEquals("Download", ((Button) header.findViewById(R.id.showFullIssue)).getText().toString());
		assertNotNull(((ImageView) header.findViewById(R.id.coverImage)).getDrawable());
		ListView types = toc.getListView();
		// Four rows in all; the type names start at index 1, which is why the loop reads i + 1.
		waitFor(() -> types.getAdapter().getCount() == 4);
		String[] expected = { "Editorial", "Original Articles", "Case Reports" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((TextView) types.getAdapter().getView(i + 1, null, types)).getText().toString());
		// a load cancelled after it made its cursor runs again on the next start
		JournalDataCursorLoader loader = new JournalDataCursorLoader(main, JournalDataCursorLoader.TOC, new String[] { "5" });
		loader.onCanceled(loader.loadInBackground());
		Cursor[] delivered = new Cursor[1];
		loader.registerListener(0, (l, c) -> delivered[0] = c);
		loader.startLoading();
		waitFor(() -> delivered[0] != null);
		assertFalse(delivered[0].isClosed());
		loader.reset();

		back(main);
		// Back returns to the issues list; the first cell of the 2024 grid is the supplement seen
		// earlier, whose header spells out Suppl. with Volume.
		GridView past2024 = grid(list(main, R.id.list), 2);
		past2024.performItemClick(past2024.getAdapter().getView(0, null, past2024), 0, 0);
		View supplement = shown(main).getView();
		assertEquals("Volume 52, Suppl.", text(supplement, R.id.title));
		assertEquals("July 2024", text(supplement, R.id.date));
	}

	@Test
	public void anArticleTypeListsItsArticlesAndOneOpensItsSummary() {
		SingleFrameActivity main = mainScreen();
		click(list(main, R.id.list), 0);
		// Row 2 of the type list is Original Articles, since the type names start at index 1.
		click(list(main, android.R.id.list), 2);
		assertTrue(shown(main) instanceof ArticlesListFragment);
		assertEquals("Contents", main.getActionBar().getTitle());
		ListView articles = list(main, android.R.id.list);
		waitFor(() -> articles.getAdapter().getCount() == 1);
		View row = articles.getAdapter().getView(0, null, articles);
		assertEquals("Drug allergy labels in hospital patients", text(row, R.id.articleTitle));
		assertEquals("Paul Green, Sam Wong", text(row, R.id.articleAuthors));
		assertEquals("Pages 14 - 20", text(row, R.id.articlePages));

		click(articles, 0);
		ArticleSummaryFragment summary = (ArticleSummaryFragment) shown(main);
		// The summary is given the article ref under key S; 113 is also the ref used for its
		// references and its PDF file name in the other tests.
		assertEquals(113, summary.getArguments().getInt("S"));
	}
}
