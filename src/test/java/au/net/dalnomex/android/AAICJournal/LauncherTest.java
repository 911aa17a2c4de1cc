package au.net.dalnomex.android.AAICJournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.net.dalnomex.android.AAICJournal.data.DataFactory;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

	@Test
	public void firstRunBuildsTheDatabaseThenOpensTheMainScreen() {
		SingleFrameActivity main = mainScreen();
		assertEquals(5, DataFactory.getCurrentLastIssueRef());
		assertEquals("Issues", main.getActionBar().getTitle());
	}
}
