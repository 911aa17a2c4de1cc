package au.net.dalnomex.android.AAICJournal;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.data.AAICDataHelper;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;

import com.android.internal.view.menu.MenuItemImpl;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import journalserver.JournalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Drives the app from its own start against the journal server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected JournalServer server;

	@Before
	public void startServer() throws Exception {
		server = JournalServer.start();
		// DataFactory's helper outlives a test: point it at this test's database
		Field helper = DataFactory.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, new AAICDataHelper(AAICJournal.getContext()));
	}

	/** Lets the AsyncTasks queued so far (push registration among them) finish within this test. */
	@After
	public void waitForQueuedTasks() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** Idles the main looper until the condition holds, letting background work finish. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; ; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (i > 1000)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the update service the launcher started, until it is done. */
	public static void runUpdate(Intent intent) {
		Robolectric.buildService(JournalUpdateService.class, intent).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts LauncherActivity and waits until it has done its setup and finished. */
	public static LauncherActivity launcher() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor(launcher::isFinishing);
		return launcher;
	}

	/** Starts LauncherActivity and returns the activity it opens once its setup is done. */
	public static <T extends Activity> T launch(Class<? extends Activity> start) {
		Activity launcher = Robolectric.buildActivity(start).setup().get();
		waitFor(launcher::isFinishing);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return start(next);
	}

	/** Builds and shows the activity an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The main screen after a first run. */
	public static SingleFrameActivity mainScreen() {
		return launch(LauncherActivity.class);
	}

	/** From the main screen: the latest issue, its article type in that row, then that article. */
	public static Fragment openArticle(SingleFrameActivity main, int typeRow, int articleRow) {
		click(list(main, R.id.list), 0);
		click(list(main, android.R.id.list), typeRow);
		click(list(main, android.R.id.list), articleRow);
		return shown(main);
	}

	public static Fragment shown(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.fragment_placeholder);
	}

	/** Clicks a list row as a user would, once the list has that row. */
	public static void click(ListView list, int position) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ListView list(Activity activity, int id) {
		return (ListView) shown(activity).getView().findViewById(id);
	}

	/** Opens a drawer entry: 0 Issues, 1 Favourites, 2 Search, 3 Contact Us, 4 Settings, 5 Sign In/Out. */
	public static Fragment openDrawer(SingleFrameActivity activity, int position) {
		click((ListView) activity.findViewById(R.id.left_drawer), position);
		return shown(activity);
	}

	/** The options menu as the action bar shows it. */
	public static Menu menu(Activity activity) {
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	/** Answers the sign-in dialog on screen and presses Sign in. */
	public static DialogFragment answerSignIn(Activity activity, String member, String password) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("signin");
		AlertDialog dialog = (AlertDialog) shown.getDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(member);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** Signs in from the drawer as a member the server stand-in was given by this test. */
	public void signIn(SingleFrameActivity main) {
		server.addMember("member", "secret");
		openDrawer(main, 5);
		answerSignIn(main, "member", "secret");
		waitFor(AAICJournal::isLoggedIn);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onBackPressed();
	}

	/** Presses Back: Android's own handling, which Robolectric's shadow replaces with finish(). */
	public static void back(Activity activity) {
		reflector(ActivityReflector.class, activity).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a menu item as the action bar would. */
	public static void tap(MenuItem item) {
		((MenuItemImpl) item).invoke();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
