/*
 * Robolectric tests of navigation: each drawer entry's label, the screen it opens and the
 * action-bar title, the sign-in dialog from the last entry, and leaving an issue's contents by Up
 * and by Back. A second test checks the contact screen's e-mail and web lines carry URL spans.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.fragments.ContactUsFragment;
import au.net.dalnomex.android.AAICJournal.fragments.FavouritesFragment;
import au.net.dalnomex.android.AAICJournal.fragments.IssuesFragment;
import au.net.dalnomex.android.AAICJournal.fragments.SearchFragment;
import au.net.dalnomex.android.AAICJournal.fragments.SettingsFragment;
import au.net.dalnomex.android.AAICJournal.fragments.TOCFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class NavigationTest extends AppTestBase {

	@Test
	public void drawerOpensEachScreenAndUpAndBackReturn() {
		SingleFrameActivity main = mainScreen();
		ListAdapter entries = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
		// Labels and screens share indices; Sign In, the sixth label, opens a dialog, so screens
		// has one entry fewer.
		String[] labels = { "Issues", "Favourites", "Search", "Contact Us", "Settings", "Sign In" };
		Class<?>[] screens = { IssuesFragment.class, FavouritesFragment.class, SearchFragment.class, ContactUsFragment.class, SettingsFragment.class };
		// Walking from last to first ends by opening Issues, the screen the rest of the test
		// starts from.
		for (int i = labels.length - 1; i >= 0; i--) {
			assertEquals(labels[i], entries.getItem(i));
			if (i < screens.length) {
				assertEquals(screens[i], openDrawer(main, i).getClass());
				assertEquals(labels[i], main.getActionBar().getTitle());
			}
		}
		openDrawer(main, 5);
		DialogFragment signIn = (DialogFragment) main.getFragmentManager().findFragmentByTag("signin");
		assertNotNull(signIn);
		signIn.dismiss();

		click(list(main, R.id.list), 0);
		assertTrue(shown(main) instanceof TOCFragment);
		// A menu item with android.R.id.home stands for the action-bar Up button.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(shown(main) instanceof IssuesFragment);
		click(list(main, R.id.list), 0);
		back(main);
		assertTrue(shown(main) instanceof IssuesFragment);
	}

	@Test
	public void contactUsShowsTheOfficeDetailsWithLinks() {
		SingleFrameActivity main = mainScreen();
		ViewGroup details = (ViewGroup) openDrawer(main, 3).getView();
		// Children 3 and 4 of the details layout are the e-mail and web lines; getUrls returns the
		// URL spans on their text.
		TextView email = (TextView) details.getChildAt(3);
		TextView web = (TextView) details.getChildAt(4);
		assertEquals("office@example.org", email.getText().toString());
		assertEquals("mailto:office@example.org", email.getUrls()[0].getURL());
		assertEquals("https://www.example.org/journal", web.getUrls()[0].getURL());
	}
}
