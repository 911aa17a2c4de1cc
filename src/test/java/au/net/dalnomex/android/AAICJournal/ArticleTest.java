package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.fragments.ArticleHTMLFragment;
import au.net.dalnomex.android.AAICJournal.fragments.ArticleSummaryFragment;
import au.net.dalnomex.android.AAICJournal.fragments.ReferencesFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ArticleTest extends AppTestBase {

	/** The page as WebView reads its last loadData: base64 decoded, else a data URL that ends at its first '#'. */
	private static String page(Fragment shown) {
		WebView body = (WebView) shown.getView().findViewById(R.id.body);
		ShadowWebView.LoadData load = shadowOf(body).getLastLoadData();
		// Null until the fragment has loaded a page, which the tests use as a wait condition.
		if (load == null)
			return null;
		if ("base64".equals(load.encoding))
			return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		return Uri.decode(load.data.split("#")[0]);
	}

	private static boolean favourite() {
		// Reads the favourite flag from the stored record, not from the screen, so it checks what
		// the menu tap actually saved.
		return DataFactory.getArticleInfo(new String[] { "113" }).getIsFavourite();
	}

	/** Signs in from the summary's Full text button, which then shows the article. */
	private Fragment fullText(SingleFrameActivity main) {
		Fragment summary = openArticle(main, 2, 0);
		// Waits until the summary has fetched and stored the body, so Full text acts on a fetched
		// article.
		waitFor(() -> DataFactory.getArticleInfo(new String[] { "113" }).getBody().length() > 0);
		server.addMember("member", "secret");
		summary.getView().findViewById(R.id.showHtml).performClick();
		answerSignIn(main, "member", "secret");
		waitFor(() -> shown(main) instanceof ArticleHTMLFragment);
		return shown(main);
	}

	private static String numbers(ListView list) {
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			numbers.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.refNumber)).getText());
		return numbers.toString();
	}

	@Test
	public void summaryFetchesAMissingBodyStoresItAndTogglesFavourite() {
		SingleFrameActivity main = mainScreen();
		ArticleSummaryFragment summary = (ArticleSummaryFragment) openArticle(main, 2, 0);
		waitFor(() -> page(summary) != null);
		String page = page(summary);
		assertTrue(page.contains("Volume 53, No. 2, March 2025"));
		assertTrue(page.contains("<h1>Drug allergy labels in hospital patients</h1>"));
		assertTrue(page.contains("Paul Green, Sam Wong"));
		assertTrue(page.contains("Perth, WA"));
		assertTrue(page.contains("Most drug allergy labels in hospital patients were wrong."));
		// Proves the fetched body was stored locally, including its references link.
		assertTrue(DataFactory.getArticleInfo(new String[] { "113" }).getBody().contains("references?D=113"));

		// Each tap flips the flag: the first sets it and switches the icon, the second clears it.
		tap(menu(main).findItem(R.id.favourites));
		assertTrue(favourite());
		assertEquals(R.drawable.ic_action_favourite_on, shadowOf(menu(main).findItem(R.id.favourites).getIcon()).getCreatedFromResId());
		tap(menu(main).findItem(R.id.favourites));
		assertFalse(favourite());
	}

	@Test
	public void favouritesListTheMarkedArticlesWithVolumeAndIssue() {
		SingleFrameActivity main = mainScreen();
		openArticle(main, 2, 0);
		tap(menu(main).findItem(R.id.favourites));
		ListView favourites = list(main, android.R.id.list);
		// Drawer entry 1 is Favourites; the list is fetched again because the fragment was
		// replaced.
		openDrawer(main, 1);
		favourites = list(main, android.R.id.list);
		// An effectively final copy, so the lambda can capture it.
		ListView shownList = favourites;
		waitFor(() -> shownList.getAdapter().getCount() == 1);
		View row = favourites.getAdapter().getView(0, null, favourites);
		assertEquals("Drug allergy labels in hospital patients", ((TextView) row.findViewById(R.id.articleTitle)).getText().toString());
		assertEquals("Volume: 53", ((TextView) row.findViewById(R.id.articleVolume)).getText().toString());
		assertEquals("Issue: 2", ((TextView) row.findViewById(R.id.articleIssue)).getText().toString());

		click(favourites, 0);
		assertEquals(113, shown(main).getArguments().getInt("S"));
		// Unmarks the article from its summary; Back rebuilds the favourites list, which then
		// reloads to zero rows and shows the empty text.
		tap(menu(main).findItem(R.id.favourites));
		back(main);
		ListView emptied = list(main, android.R.id.list);
		waitFor(() -> emptied.getAdapter().getCount() == 0);
		TextView empty = (TextView) shown(main).getView().findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No favourites yet", empty.getText().toString());
	}

	@Test
	public void fullTextShowsBodyAndReferencesAndAReferenceLinkOpensThem() {
		SingleFrameActivity main = mainScreen();
		Fragment html = fullText(main);
		String page = page(html);
		assertTrue(page.contains("<div id=\"docBody\"><p>Nine in ten penicillin labels"));
		assertTrue(page.contains("<li>Green P. Penicillin allergy labels. Hosp Med 2021;30:200-206.</li>"));
		// Five list items give six pieces when split on "<li>", hence the minus one.
		assertEquals(5, page.split("<li>").length - 1);

		WebView body = (WebView) html.getView().findViewById(R.id.body);
		// An outside link returns false so the WebView loads it itself; the references URL returns
		// true and opens ReferencesFragment with R passed as "F".
		assertFalse(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://www.example.org/"));
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "about:blank/references?D=113&R=1-3,5"));
		Fragment references = shown(main);
		assertTrue(references instanceof ReferencesFragment);
		assertEquals("1-3,5", references.getArguments().getString("F"));
	}

	@Test
	public void referencesListTheCitedOnesAndTheFilterTogglesToAll() {
		SingleFrameActivity main = mainScreen();
		WebView body = (WebView) fullText(main).getView().findViewById(R.id.body);
		// R=1-3,5 covers refs 1, 2, 3 and 5: four rows while the filter is on.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "about:blank/references?D=113&R=1-3,5");
		ListView list = list(main, android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("1.2.3.5.", numbers(list));
		assertEquals(R.drawable.ic_filter_on, shadowOf(menu(main).findItem(R.id.filter).getIcon()).getCreatedFromResId());

		// Filter off shows all five references; a second tap restores the four cited ones.
		tap(menu(main).findItem(R.id.filter));
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("1.2.3.4.5.", numbers(list));
		assertEquals(R.drawable.ic_filter_off, shadowOf(menu(main).findItem(R.id.filter).getIcon()).getCreatedFromResId());
		tap(menu(main).findItem(R.id.filter));
		waitFor(() -> list.getAdapter().getCount() == 4);
	}
}
