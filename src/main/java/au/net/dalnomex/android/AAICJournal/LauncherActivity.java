/*
 * Splash-screen entry activity that starts push registration and then either prepares the local
 * database on the first launch or schedules an update check. In both cases it then hands over to
 * SingleFrameActivity and finishes. Update checks run at most once per day through the saved
 * next-update time, and the update service is started only when it is not already running.
 */
package au.net.dalnomex.android.AAICJournal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import au.net.dalnomex.android.AAICJournal.data.AAICDataHelper;

import java.util.Date;

public class LauncherActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_screen);
		
		//Register with Google Cloud Message
		new GCMRegistrationUtility().execute();
		
		SharedPreferences prefs = getSharedPreferences(AAICJournal.APP_SETTINGS, 0);
		boolean isFirstRun = prefs.getBoolean(AAICJournal.APP_SETTINGS_FIRST_RUN, true);
		
		// The first-run flag is cleared before the database task starts, so only the first launch
		// takes this branch.
		if (isFirstRun) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(AAICJournal.APP_SETTINGS_FIRST_RUN, false);
			editor.commit();
			
			InitialiseDataTask task = new InitialiseDataTask();
			task.execute();
		} else {
			CheckForUpdates();
			
			Intent intent = new Intent(this, SingleFrameActivity.class);
			startActivity(intent);
	        finish();
		}
	}
	
	/**
	 * A missing next-update time reads as 0, so the first online check always passes. After a
	 * check at time T, the next one is allowed from T + 86,400,000 ms. The time is advanced even
	 * when a running update meant no new service was started.
	 */
	private void CheckForUpdates() {
		if (AAICJournal.isOnline())	{
			SharedPreferences prefs = getSharedPreferences(AAICJournal.APP_SETTINGS, 0);
			long next = prefs.getLong(AAICJournal.APP_SETTINGS_NEXT_UPDATE, 0);
			if (next < new Date().getTime()) {
				SharedPreferences.Editor editor = prefs.edit();
				if (!JournalUpdateService.isRunning()) {
	            	Intent mServiceIntent = new Intent(this, JournalUpdateService.class);
	            	startService(mServiceIntent);
	            }
				
				editor.putLong(AAICJournal.APP_SETTINGS_NEXT_UPDATE, new Date().getTime() + AAICJournal.ONE_DAY);
				editor.commit();
			}
		}

	}

	private class InitialiseDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void...arg0) {
			// Opens the database on a background thread before the first screen needs it;
			// onPostExecute then continues the same way as a later launch.
			AAICDataHelper helper = new AAICDataHelper(AAICJournal.getContext());
			helper.getReadableDatabase();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			CheckForUpdates();
			Intent intent = new Intent(LauncherActivity.this, SingleFrameActivity.class);
			startActivity(intent);
	        finish();
		}
	}
	
}
