/*
 * Robolectric tests of membership sign-in: a refused pair reopens the dialog with the user name
 * kept, a member signs in and out while the drawer label changes, stored credentials the server
 * refuses are cleared at start, and full text, article PDFs and the issue PDF ask a guest to sign
 * in. Credentials are kept in the membership preferences, and dialogs are found by their fragment
 * tags, signin and signout.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.fragments.ArticleSummaryFragment;
import au.net.dalnomex.android.AAICJournal.fragments.TOCFragment;

import org.junit.Test;

public class SignInTest extends AppTestBase {

	private static SharedPreferences membership() {
		return AAICJournal.getContext().getSharedPreferences(AAICJournal.MEMERSHIP_SETTINGS, 0);
	}

	private static Object drawerEntry(SingleFrameActivity main) {
		// Drawer entry 5 is the one whose label switches between Sign In and Sign Out.
		return ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getItem(5);
	}

	/**
	 * Calls shown(main) and then looks the dialog fragment up by tag; findFragmentByTag gives null
	 * when none with that tag is added.
	 */
	private static DialogFragment dialog(SingleFrameActivity main, String tag) {
		shown(main);
		return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void aRefusedPairAsksAgainAndAMemberSignsInAndOut() {
		SingleFrameActivity main = mainScreen();
		openDrawer(main, 5);
		DialogFragment refused = answerSignIn(main, "someone", "wrong");
		// Waits for a signin dialog other than the refused one, which shows a new dialog opened
		// after the refusal.
		waitFor(() -> dialog(main, "signin") != null && dialog(main, "signin") != refused);
		assertEquals("someone", membership().getString(AAICJournal.MEMERSHIP_SETTINGS_USERNAME, ""));
		assertFalse(AAICJournal.isLoggedIn());
		AlertDialog again = (AlertDialog) dialog(main, "signin").getDialog();
		assertEquals("someone", ((EditText) again.findViewById(R.id.username)).getText().toString());

		// Adding the pair to the test server lets the next answer succeed.
		server.addMember("member", "secret");
		DialogFragment accepted = answerSignIn(main, "member", "secret");
		waitFor(AAICJournal::isLoggedIn);
		assertNotSame(refused, accepted);
		assertEquals("Sign Out", drawerEntry(main));

		openDrawer(main, 5);
		((AlertDialog) dialog(main, "signout").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !AAICJournal.isLoggedIn());
		// Sign-out leaves the password as an empty string but keeps the user name.
		assertEquals("", membership().getString(AAICJournal.MEMERSHIP_SETTINGS_PASSWORD, null));
		assertEquals("member", membership().getString(AAICJournal.MEMERSHIP_SETTINGS_USERNAME, ""));
		assertEquals("Sign In", drawerEntry(main));
	}

	@Test
	public void storedCredentialsTheServerRefusesAreClearedAtStart() {
		// commit writes at once, so both values are stored before the screen starts and checks
		// them.
		membership().edit().putString(AAICJournal.MEMERSHIP_SETTINGS_USERNAME, "former")
				.putString(AAICJournal.MEMERSHIP_SETTINGS_PASSWORD, "expired").commit();
		SingleFrameActivity main = mainScreen();
		waitFor(() -> !AAICJournal.isLoggedIn());
		assertEquals("Sign In", drawerEntry(main));
	}

	@Test
	public void fullTextAndPdfsAskToSignInFirst() {
		SingleFrameActivity main = mainScreen();
		Fragment summary = openArticle(main, 2, 0);
		// Each button leaves the summary shown and opens the dialog, which is dismissed before the
		// next button.
		for (int button : new int[] { R.id.showHtml, R.id.showPDF }) {
			summary.getView().findViewById(button).performClick();
			assertNotNull(dialog(main, "signin"));
			assertTrue(shown(main) instanceof ArticleSummaryFragment);
			dialog(main, "signin").dismiss();
		}
		// Two Back presses return to the issue contents, where the full-issue button also asks to
		// sign in.
		back(main);
		back(main);
		shown(main).getView().findViewById(R.id.showFullIssue).performClick();
		assertNotNull(dialog(main, "signin"));
		assertTrue(shown(main) instanceof TOCFragment);
	}
}
