/*
 * Background service that brings the local journal database up to date when the server reports a
 * newer latest-issue ref than the one saved in preferences. Each run opens a writable database,
 * then refreshes references, articles, table of contents and issues in that order. For each one it
 * fills a temporary table from a downloaded JSON array and merges it into the live table with
 * INSERT OR REPLACE. A progress notification tracks the work, and the static isRunning flag lets
 * LauncherActivity avoid starting a second run while one is in progress.
 */
package au.net.dalnomex.android.AAICJournal;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import au.net.dalnomex.android.AAICJournal.data.AAICDataHelper;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.DataFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalUpdateService extends IntentService {

	/**
	 * Each staging table mirrors the columns it copies into its live table and is dropped after
	 * its step, so every step starts from an empty staging table.
	 */
	private static String DROP_ISSUES_TABLE_TEMP = "DROP TABLE IF EXISTS issues_temp";
	private static String CREATE_ISSUES_TABLE_TEMP = "CREATE TABLE IF NOT EXISTS issues_temp (_id INTEGER PRIMARY KEY NOT NULL,Volume INTEGER NOT NULL,Number INTEGER NOT NULL,Sequence INTEGER NOT NULL,PageFirst INTEGER NOT NULL,PageLast INTEGER NOT NULL, FirstPageOffset INTEGER NOT NULL);";

	private static String DROP_TOC_TABLE_TEMP = "DROP TABLE IF EXISTS toc_temp";
	private static String CREATE_TOC_TABLE_TEMP = "CREATE TABLE IF NOT EXISTS toc_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,IssueId INTEGER NOT NULL,Code TEXT NOT NULL,Title TEXT NOT NULL,Sequence INTEGER NOT NULL);";

	private static String DROP_ARTICLES_TABLE_TEMP = "DROP TABLE IF EXISTS articles_temp";
	private static String CREATE_ARTICLES_TABLE_TEMP = "CREATE TABLE IF NOT EXISTS articles_temp (_id INTEGER PRIMARY KEY  NOT NULL,IssueRef INTEGER NOT NULL,ArticleType Text NOT NULL,Abstracts Text NULL,PageFirst INTEGER,PageLast INTEGER,DocumentTitle TEXT,AuthorsComplete TEXT,Location TEXT,Body Text NULL);";

	private static String DROP_REFERENCES_TABLE_TEMP = "DROP TABLE IF EXISTS refs_temp";
	private static String CREATE_REFERENCES_TABLE_TEMP = "CREATE TABLE IF NOT EXISTS refs_temp (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,ArticleId INTEGER NOT NULL,[Number] INTEGER NOT NULL,[Text] TEXT NOT NULL);";

	/**
	 * Static so it can be read without a service instance. It is true only between the online
	 * check and the end of updateData.
	 */
	private static boolean isRunning = false;

	/**
	 * Makes the first sendNotification call build the notification manager and builder; later
	 * progress calls reuse them.
	 */
	private boolean firstNotification = true;

	/**
	 * Every notify uses this id, so each update replaces the single notification already shown.
	 */
	private final static int NOTIFICATION_ID = 2;

	private Notification.Builder mBuilder = null;
	private NotificationManager mNotificationManager = null;
	
	public JournalUpdateService() {
		super("JournalUpdateService");
	}

	/**
	 * IntentService runs this on its worker thread and handles queued intents one at a time; the
	 * helper is closed after the update returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AAICDataHelper helper = new AAICDataHelper(AAICJournal.getContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		updateData(db);
		helper.close();
	}

	private void updateData(SQLiteDatabase db) {
		// An offline run returns before touching isRunning, the preferences or the notification.
		if (!AAICJournal.isOnline())
			return;

		isRunning = true;

		int availableLatestIssue = DataFetcher.getIntegerFromWeb(AAICJournal.GET_LAST_ISSUE_REF);
		SharedPreferences prefs = getSharedPreferences(AAICJournal.APP_SETTINGS, Context.MODE_PRIVATE);

		// Without a saved ref, the comparison uses DataFactory's value. Example: saved 41 and
		// server 42 runs the update; saved 42 and server 42 does nothing.
		int currentLatestIssue = prefs.getInt(AAICJournal.APP_SETTINGS_LAST_ISSUE_REF, DataFactory.getCurrentLastIssueRef());
		if (currentLatestIssue < availableLatestIssue) {
			// There is update available...
			sendNotification("Update in progress", 0, 0, true, false);
			
			//Drop all temporary tables.
			db.execSQL(DROP_ARTICLES_TABLE_TEMP);
			db.execSQL(DROP_TOC_TABLE_TEMP);
			db.execSQL(DROP_ISSUES_TABLE_TEMP);

			//Recreate the temporary Issues table
			db.execSQL(CREATE_ISSUES_TABLE_TEMP);

			// Each table step is independent. A failure is logged and remembered, the later steps
			// still run, and finally always drops that step's temp table.
			boolean complete = true;
			try {
				/*
				 * Update references table from server.
				 */
				db.execSQL(CREATE_REFERENCES_TABLE_TEMP);

				// Rows are staged first, so the live table is written only once the download and
				// inserts have finished. A null array throws from populateWithData, which skips
				// the merge.
				JSONArray references = DataFetcher.getJSONArrayFromWeb(AAICJournal.GET_REFERENCES);
				populateWithData(db, references, "refs_temp", new String[] { "ArticleId", "Number", "Text" }, "Updating references...");

				// The temp _id is not copied, so refs assigns its own keys and a row is replaced
				// only where another constraint of refs matches. The brackets quote the Number and
				// Text column names.
				String sql = "INSERT OR REPLACE INTO refs (ArticleId, [Number], [Text]) " +
						"SELECT refs_temp.ArticleId, refs_temp.Number, refs_temp.Text FROM refs_temp";
				db.execSQL(sql);
			} catch (Exception ex) {
				ex.printStackTrace();
				complete = false;
			} finally {
				db.execSQL(DROP_REFERENCES_TABLE_TEMP);
			}

			/*
			 * Update articles table from server.
			 */
			try {
				db.execSQL(CREATE_ARTICLES_TABLE_TEMP);
				
				JSONArray articles = DataFetcher.getJSONArrayFromWeb(AAICJournal.GET_ARTICLES);
				populateWithData(db, articles, "articles_temp", new String[] { "_id", "IssueRef", "ArticleType", "PageFirst", "PageLast", "DocumentTitle", "AuthorsComplete", "Location" }, "Updating articles...");
				// Articles keep the server's _id, so an article already stored under that id is
				// replaced rather than added again. INSERT OR REPLACE deletes the matching row and
				// inserts a new one, so any live columns not listed here return to their defaults.
				String sql = "INSERT OR REPLACE INTO articles (_id, IssueRef, ArticleType, PageFirst, PageLast, DocumentTitle, AuthorsComplete, Location) " +
						"SELECT articles_temp._id, articles_temp.IssueRef, articles_temp.ArticleType, articles_temp.PageFirst, articles_temp.PageLast, articles_temp.DocumentTitle, articles_temp.AuthorsComplete, articles_temp.Location " +
						"FROM articles_temp";
				db.execSQL(sql);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				complete = false;
			} finally {
				db.execSQL(DROP_ARTICLES_TABLE_TEMP);
			}
			
			/*
			 * Update toc table from server.
			 */
			try {
				db.execSQL(CREATE_TOC_TABLE_TEMP);
				
				JSONArray toc = DataFetcher.getJSONArrayFromWeb(AAICJournal.GET_TOC);
				populateWithData(db, toc, "toc_temp", new String[] { "IssueId", "Code", "Title", "Sequence" }, "Updating table of content...");
				// As with refs, _id is not copied, so whether a row replaces an existing one
				// depends on the constraints of the toc table.
				String sql = "INSERT OR REPLACE INTO toc (IssueId, Code, Title, Sequence) " +
						"SELECT toc_temp.IssueId, toc_temp.Code, toc_temp.Title, toc_temp.Sequence " +
						"FROM toc_temp";
				db.execSQL(sql);

			} catch (Exception ex) {
				ex.printStackTrace();
				complete = false;
			} finally {
				db.execSQL(DROP_TOC_TABLE_TEMP);
			}

			/*
			 * Update issues table from server.
			 */
			try {
				db.execSQL(CREATE_ISSUES_TABLE_TEMP);
				
				JSONArray issues = DataFetcher.getJSONArrayFromWeb(AAICJournal.GET_ISSUES);
				populateWithData(db, issues, "issues_temp", new String[] { "_id", "Volume", "Number", "Sequence", "PageFirst", "PageLast", "FirstPageOffset" }, "Updating issues...");
				// Issues are merged last, after the articles and contents that refer to them, and
				// they keep the server's _id.
				String sql = "INSERT OR REPLACE INTO issues (_id, Volume, Number, Sequence, PageFirst, PageLast, FirstPageOffset) " +
						"SELECT issues_temp._id, issues_temp.Volume, issues_temp.Number, issues_temp.Sequence, issues_temp.PageFirst, issues_temp.PageLast, issues_temp.FirstPageOffset " +
						"FROM issues_temp ";
				db.execSQL(sql);
				db.execSQL(DROP_ARTICLES_TABLE_TEMP);
			} catch (Exception ex) {
				ex.printStackTrace();
				complete = false;
			} finally {
				db.execSQL(DROP_ISSUES_TABLE_TEMP);
			}
			
			// The new ref is stored only when every table step succeeded; otherwise the old ref is
			// kept, so the next run fetches the data again.
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously, so the stored ref is on disk before the final
			// notification is posted.
			editor.putInt(AAICJournal.APP_SETTINGS_LAST_ISSUE_REF, complete ? availableLatestIssue : currentLatestIssue);
			editor.commit();

			// Passing max 0, progress 0 and indeterminate false removes the progress bar from the
			// finished notification.
			sendNotification(complete ? "Update complete" : "Update failed", 0, 0, false, true);
		}

		isRunning = false;
	}

	/**
	 * Inserts one row per JSON object into tableName, copying only those listed fields that the
	 * object actually has, and posts progress after each row.
	 */
	private void populateWithData(SQLiteDatabase db, JSONArray objectArray,
			String tableName, String[] fields, String message) {

		// A null array means the download failed: the step fails and the merge adds no rows.
		if (objectArray == null) 
			throw new IllegalStateException("No data for " + tableName);

		// Progress runs from 0 to max−1: for 500 references, the last row reports 499 of 500.
		int max = objectArray.length();
		for (int i = 0; i < objectArray.length(); i++) {
			try {
				ContentValues cv = new ContentValues();
				JSONObject obj = objectArray.getJSONObject(i);
				for (int f = 0; f < fields.length; f++) {
					if (obj.has(fields[f]))
						cv.put(String.format("[%s]", fields[f]), obj.getString(fields[f]));
				}

				// fields[0] is the null-column hack, used only if cv is empty.
				// SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a
				// constraint, so such a row is dropped without failing the step.
				db.insert(tableName, fields[0], cv);
				sendNotification(message, max, i, false, false);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void sendNotification(	String message, 
									int max,
									int progress,
									boolean indeterminate, 
									boolean isComplete) {
		// The builder is rebuilt on the first call and on completion. On completion,
		// setOnlyAlertOnce(false) lets the final message alert even though the progress updates
		// stayed silent, and setOngoing(false) lets it be swiped away.
		if (firstNotification || isComplete) {
			mNotificationManager =
			        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new Notification.Builder(this);
			mBuilder.setOnlyAlertOnce(!isComplete)
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setContentTitle("AAIC Journal Update");
			
			firstNotification = false;
		}

		mBuilder.setContentText(message)
				.setProgress(max, progress, indeterminate)
				.setOngoing(!isComplete);
		
		// The icon switches to the finished-download one only on completion; earlier calls keep
		// the downloading icon.
		if (isComplete) {
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		}
			
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
	}
	
	/**
	 * LauncherActivity reads this before starting the service. The flag is static, so it holds for
	 * the whole process.
	 */
	public static boolean isRunning() {
		return isRunning;
	}
}
