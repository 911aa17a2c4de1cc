package au.net.dalnomex.android.AAICJournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.data.AAICDataHelper;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;

import com.android.internal.view.menu.MenuItemImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import journalserver.JournalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

	/** Idles the main looper until the condition holds, letting background work finish. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 1000)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Taps a menu item as the action bar would. */
	public static void tap(MenuItem item) {
		((MenuItemImpl) item).invoke();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
