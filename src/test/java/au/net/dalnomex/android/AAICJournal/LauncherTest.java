/*
 * Robolectric tests of launch: the first-run database build, the daily update service and its
 * notifications, push registration once per app version, and the settings switch that unregisters
 * and registers again. What a run stores lives in shared preferences (first-run flag, next update
 * time, last issue ref, registration id and version), so tests read those back. An update is run
 * by taking the service intent the launcher started and passing it to runUpdate, and the test
 * server can drop a chosen path to make a run fail.
 */
package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.Switch;

import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.fragments.SettingsFragment;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

	private static SharedPreferences prefs(String name) {
		// Opens a named preferences file with mode 0, the private mode, through the app's context.
		return AAICJournal.getContext().getSharedPreferences(name, 0);
	}

	@Test
	public void firstRunBuildsTheDatabaseAndLaterRunsSkipIt() {
		LauncherActivity first = launcher();
		// The launcher hands over to SingleFrameActivity at once.
		assertEquals(SingleFrameActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// The bundled data ends at issue ref 5, and article 113 has five references.
		assertEquals(5, DataFactory.getCurrentLastIssueRef());
		Cursor refs = DataFactory.getReferences(new String[] { "113" });
		assertEquals(5, refs.getCount());
		refs.close();
		// A missing flag would read as the default true, so false shows the first run stored it.
		assertFalse(prefs(AAICJournal.APP_SETTINGS).getBoolean(AAICJournal.APP_SETTINGS_FIRST_RUN, true));

		// A favourite set after the first run is still there after a second launch, so the later
		// launch keeps the existing data.
		DataFactory.setFavoirite(113, true);
		LauncherActivity later = launcher();
		assertNotNull(shadowOf(later).getNextStartedActivity());
		assertTrue(DataFactory.getArticleInfo(new String[] { "113" }).getIsFavourite());
	}

	@Test
	public void dailyUpdateMergesTheNewerIssueAndStoresItsRef() {
		long before = System.currentTimeMillis();
		LauncherActivity launcher = launcher();
		long next = prefs(AAICJournal.APP_SETTINGS).getLong(AAICJournal.APP_SETTINGS_NEXT_UPDATE, 0);
		// The next check is set at least one day after the launch began.
		assertTrue(next >= before + AAICJournal.ONE_DAY);
		Intent update = shadowOf(launcher).getNextStartedService();
		NotificationManager nm = (NotificationManager) AAICJournal.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// the articles are lost on the way: the old ref stays, so the next run fetches again
		server.drop("/AAICJournalData/getArticles/");
		runUpdate(update);
		assertEquals(5, prefs(AAICJournal.APP_SETTINGS).getInt(AAICJournal.APP_SETTINGS_LAST_ISSUE_REF, 0));
		// The message is read from the android.text extra, where Notification.Builder keeps the
		// content text; index 0 is the newest notification here.
		assertEquals("Update failed", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
		// With no path given, nothing is dropped any more, so the same intent runs again and
		// succeeds.
		server.drop();
		runUpdate(update);

		// Ref 6 is volume 53 number 3, with three article types, two references for article 116
		// and one article under type code OA.
		assertEquals(6, DataFactory.getCurrentLastIssueRef());
		assertEquals(6, prefs(AAICJournal.APP_SETTINGS).getInt(AAICJournal.APP_SETTINGS_LAST_ISSUE_REF, 0));
		assertEquals(53, DataFactory.getLastIssue().getVolume());
		assertEquals(3, DataFactory.getLastIssue().getNumber());
		Cursor types = DataFactory.getTOC(new String[] { "6" });
		assertEquals(3, types.getCount());
		types.close();
		Cursor refs = DataFactory.getReferences(new String[] { "116" });
		assertEquals(2, refs.getCount());
		refs.close();
		assertEquals(1, DataFactory.getArticles(new String[] { "6", "OA" }).getCount());
		assertEquals("Update complete", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

		// a later launch the same day does not check again
		assertNull(shadowOf(launcher()).getNextStartedService());
	}

	@Test
	public void updateChangesNothingWithoutANewerIssueOrOffline() {
		LauncherActivity launcher = launcher();
		// With 6 already stored, the server's newest issue counts as known, so the run leaves the
		// data at ref 5 and posts no notification.
		prefs(AAICJournal.APP_SETTINGS).edit().putInt(AAICJournal.APP_SETTINGS_LAST_ISSUE_REF, 6).commit();
		runUpdate(shadowOf(launcher).getNextStartedService());
		assertEquals(5, DataFactory.getCurrentLastIssueRef());
		NotificationManager nm = (NotificationManager) AAICJournal.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// Removing the next-update time makes a check due, so only the missing network keeps the
		// service from starting.
		prefs(AAICJournal.APP_SETTINGS).edit().remove(AAICJournal.APP_SETTINGS_NEXT_UPDATE).commit();
		ConnectivityManager cm = (ConnectivityManager) AAICJournal.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(shadowOf(launcher()).getNextStartedService());
	}

	@Test
	public void pushRegistrationHappensOncePerVersion() {
		// The count is taken before the first launch; after two launches only one more post means
		// the second launch, on the same version, did not register again.
		int posts = server.requests("/mailBANKRegistration/push.ashx");
		launcher();
		waitForQueuedTasks();
		String id = prefs(AAICJournal.GCM_SETTINGS).getString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, "");
		assertTrue(server.devices().contains(id));
		// Version 1 is stored alongside the id.
		assertEquals(1, prefs(AAICJournal.GCM_SETTINGS).getInt(AAICJournal.GCM_SETTINGS_APP_VERSION, 0));

		launcher();
		waitForQueuedTasks();
		assertEquals(posts + 1, server.requests("/mailBANKRegistration/push.ashx"));
	}

	@Test
	public void settingsSwitchUnregistersAndRegistersAgain() {
		SingleFrameActivity main = mainScreen();
		waitForQueuedTasks();
		String id = prefs(AAICJournal.GCM_SETTINGS).getString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, "");
		// Drawer entry 4 is Settings.
		SettingsFragment settings = (SettingsFragment) openDrawer(main, 4);
		assertEquals("Settings", main.getActionBar().getTitle());
		Switch notifications = (Switch) settings.getView().findViewById(R.id.notifications);
		assertTrue(notifications.isChecked());

		// Switching off removes the id from the server's devices and the registration id key from
		// preferences; switching on again gets the same id, because the push client keeps one id
		// per install.
		notifications.performClick();
		waitFor(() -> !server.devices().contains(id));
		waitFor(() -> !prefs(AAICJournal.GCM_SETTINGS).contains(AAICJournal.GCM_SETTINGS_REGISTRATION_ID));

		notifications.performClick();
		waitFor(() -> server.devices().contains(id));
		waitFor(() -> id.equals(prefs(AAICJournal.GCM_SETTINGS).getString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, "")));
	}
}
