/*
 * Robolectric test of the search form: an author search with its volume and issue shown on each
 * result, opening one result's summary, going back through the results to the form, then a title
 * search limited by the issue spinner.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.fragments.ArticleSummaryFragment;

import org.junit.Test;

public class SearchTest extends AppTestBase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void searchByAuthorListsMatchesWithVolumeAndIssueAndOpensOne() {
		SingleFrameActivity main = mainScreen();
		View form = openDrawer(main, 2).getView();
		((TextView) form.findViewById(R.id.authors)).setText("ann LEE");
		assertEquals("Any", ((Spinner) form.findViewById(R.id.volume)).getSelectedItem().toString());
		form.findViewById(R.id.doSearachButton).performClick();
		ListView results = list(main, android.R.id.list);
		waitFor(() -> results.getAdapter() != null);
		// the server also knows the issue the app has not fetched yet
		assertEquals(4, results.getAdapter().getCount());
		View first = results.getAdapter().getView(0, null, results);
		assertEquals("Peanut allergy in school-aged children", text(first, R.id.articleTitle));
		assertEquals("Volume: 52", text(first, R.id.articleVolume));
		assertEquals("Issue: 1", text(first, R.id.articleIssue));

		// Result 2 is article 110.
		click(results, 2);
		assertTrue(shown(main) instanceof ArticleSummaryFragment);
		assertEquals(110, shown(main).getArguments().getInt("S"));

		back(main);
		// Back rebuilds the results list, which fills again later, so the test looks it up anew
		// and waits for its adapter.
		ListView again = list(main, android.R.id.list);
		waitFor(() -> again.getAdapter() != null);
		back(main);
		form = shown(main).getView();
		((TextView) form.findViewById(R.id.authors)).setText("");
		((TextView) form.findViewById(R.id.title)).setText("abstracts");
		((Spinner) form.findViewById(R.id.issue)).setSelection(7);
		form.findViewById(R.id.doSearachButton).performClick();
		ListView supplement = list(main, android.R.id.list);
		waitFor(() -> supplement.getAdapter() != null);
		assertEquals(2, supplement.getAdapter().getCount());
		assertEquals("Supplement", text(supplement.getAdapter().getView(1, null, supplement), R.id.articleIssue));
	}
}
