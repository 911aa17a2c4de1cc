package au.net.dalnomex.android.AAICJournal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import journalserver.JournalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as its users run it, under Robolectric (not a test): `mvn -q test -Dtest=StartApp`.
 * It starts the journal server stand-in on this machine, launches LauncherActivity on a first run,
 * lets its setup, update service and push registration finish, opens the main screen and prints
 * what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		JournalServer.start();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		AppTestBase.waitFor(launcher::isFinishing);
		Intent update = shadowOf(launcher).getNextStartedService();
		if (update != null)
			AppTestBase.runUpdate(update);
		AppTestBase.waitFor(() -> AAICJournal.getContext().getSharedPreferences(AAICJournal.GCM_SETTINGS, 0)
				.contains(AAICJournal.GCM_SETTINGS_REGISTRATION_ID));
		SingleFrameActivity main = AppTestBase.start(shadowOf(launcher).getNextStartedActivity());
		AppTestBase.waitFor(() -> true);

		System.out.println("== " + main.getActionBar().getTitle());
		ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
		for (int i = 0; i < drawer.getCount(); i++)
			System.out.println("drawer: " + drawer.getItem(i));
		System.out.println("latest issue: " + ((TextView) main.findViewById(R.id.tile)).getText().toString().replace('\n', ' '));
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.child_grid_header)).getText());
			GridView grid = (GridView) row.findViewById(R.id.child_grid);
			for (int j = 0; j < grid.getAdapter().getCount(); j++)
				System.out.println("  " + ((TextView) grid.getAdapter().getView(j, null, grid)).getText().toString().replace('\n', ' '));
		}
	}
}
