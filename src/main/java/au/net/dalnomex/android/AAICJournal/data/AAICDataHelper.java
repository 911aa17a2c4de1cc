/*
 * Creates and upgrades the app's SQLite database, and fills it on creation from JSON arrays stored
 * as raw resources. onCreate builds five tables, then loads issues, toc, articles and refs in that
 * order. Each load sits in its own try block, so a failed load leaves that table empty without
 * stopping the others. Loading reads a whole resource into a JSONArray with getJSONArray, then
 * populateWithData inserts one row per JSON object. onUpgrade drops every table except favourites
 * and runs onCreate again, so favourites survive a schema change while the rest is reloaded.
 */
package au.net.dalnomex.android.AAICJournal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AAICDataHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "AAICJournal.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * rebuilds and reloads the content tables.
	 */
	private static int SCHEMA_VERSION = 4;
	
	private static String DROP_ISSUES_TABLE = "DROP TABLE IF EXISTS issues";
	private static String CREATE_ISSUES_TABLE = "CREATE TABLE IF NOT EXISTS issues " +
			"(_id INTEGER PRIMARY KEY NOT NULL," + 
			"Volume INTEGER NOT NULL," +
			"Number INTEGER NOT NULL," +
			"Sequence INTEGER NOT NULL," +
			"PageFirst INTEGER NOT NULL," +
			"PageLast INTEGER NOT NULL," +
			"FirstPageOffset INTEGER NOT NULL);";
	
	
	private static String DROP_TOC_TABLE = "DROP TABLE IF EXISTS toc";
	private static String CREATE_TOC_TABLE = "CREATE TABLE IF NOT EXISTS toc " + 
			"(IssueId INTEGER NOT NULL," +
			"Code TEXT NOT NULL," + 
			"Title TEXT NOT NULL," + 
			"Sequence INTEGER NOT NULL," + 
			"PRIMARY KEY ( IssueId, Code));";
	
	private static String DROP_ARTICLES_TABLE = "DROP TABLE IF EXISTS articles";
	/**
	 * Abstracts and Body are not in the field list that onCreate loads, so they start NULL until
	 * DataFactory.updateSummaryAndBody fills them.
	 */
	private static String CREATE_ARTICLES_TABLE = "CREATE TABLE IF NOT EXISTS articles " +
			"(_id INTEGER PRIMARY KEY  NOT NULL," + 
			"IssueRef INTEGER NOT NULL," +
			"ArticleType Text NOT NULL," +
			"Abstracts Text NULL," +
			"PageFirst INTEGER," + 
			"PageLast INTEGER," + 
			"DocumentTitle TEXT," + 
			"AuthorsComplete TEXT," + 
			"Location TEXT," + 
			"Body Text NULL);";

	private static String CREATE_FAV_TABLE = "CREATE TABLE IF NOT EXISTS favourites " +
			"(ArticleId INTEGER PRIMARY KEY NOT NULL);";
	
	private static String DROP_REFERENCES_TABLE = "DROP TABLE IF EXISTS refs";
	/**
	 * Number and Text are bracket-quoted here and wherever they are queried, so SQLite reads them
	 * as plain column names.
	 */
	private static String CREATE_REFERENCES_TABLE = "CREATE TABLE IF NOT EXISTS refs " + 
			"(ArticleId INTEGER NOT NULL," + 
			"[Number] INTEGER NOT NULL," + 
			"[Text] TEXT NOT NULL," + 
			"PRIMARY KEY ( ArticleId, [Number]));";
	
	public AAICDataHelper(Context context) {
		super(context, DB_NAME, null, SCHEMA_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create empty tables
		db.execSQL(CREATE_ISSUES_TABLE);
		db.execSQL(CREATE_TOC_TABLE);
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_FAV_TABLE);
		db.execSQL(CREATE_REFERENCES_TABLE);
		

		// Prepopulate tables from JSON files
		try {
			populateWithData(db, getJSONArray(R.raw.issues), "issues", 
					new String[]{
					"_id",
					"Volume",
					"Number",
					"Sequence",
					"PageFirst",
					"PageLast",
					"FirstPageOffset"
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			populateWithData(db, getJSONArray(R.raw.toc), "toc", 
					new String[]{
					"IssueId",
					"Code",
					"Title",
					"Sequence"
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			populateWithData(db, getJSONArray(R.raw.articles), "articles", 
					new String[]{
					"_id",
					"IssueRef",
					"ArticleType",
					"PageFirst",
					"PageLast",
					"DocumentTitle",
					"AuthorsComplete",
					"Location"
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			populateWithData(db, getJSONArray(R.raw.references), "refs", 
					new String[]{
					"ArticleId",
					"Number",
					"Text"
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// favourites is not dropped, and because its CREATE uses IF NOT EXISTS, onCreate keeps the
		// existing table and its rows.
		db.execSQL(DROP_REFERENCES_TABLE);
		db.execSQL(DROP_ARTICLES_TABLE);
		db.execSQL(DROP_TOC_TABLE);
		db.execSQL(DROP_ISSUES_TABLE);
		onCreate(db);
	}

	@Override
	public synchronized void close() {
		super.close();
	}
	
	/**
	 * Keys missing from a JSON object are left out of its row. A NOT NULL column left out that way
	 * makes insert fail and return -1, and the loop goes on. A JSONException on one element skips
	 * only that element, and a null array inserts nothing.
	 */
	private void populateWithData(SQLiteDatabase db, JSONArray data, String table, String[] fields) throws Exception {
		if (data != null){
			for (int i = 0; i < data.length(); i++) {
				try {
					ContentValues cv = new ContentValues();
					JSONObject obj = data.getJSONObject(i);
					for (int f = 0; f < fields.length; f++) {
						if (obj.has(fields[f])) {
							// getString turns numbers into text, e.g. 12 into "12", and SQLite's
							// INTEGER affinity stores that back as an integer.
							cv.put("[" + fields[f] + "]", obj.getString(fields[f]));
						}
					}
					// fields[0] is the null-column hack, used only when no field was found, so an
					// empty JSON object still leads to an insert attempt.
					db.insert(table, fields[0], cv);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null when the resource cannot be read or parsed, which populateWithData treats as no
	 * data.
	 */
	private JSONArray getJSONArray(int resourceId){
		JSONArray jListings = null;
		InputStream is = AAICJournal.getContext().getResources().openRawResource(resourceId);
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(1000);
			int current = 0;
			// Reads one byte at a time into a buffer that starts at 1000 bytes and grows as
			// needed.
			while ((current = bis.read()) != -1) {
				baf.append((byte)current);
			}
			// Decodes the bytes with the platform's default charset.
			String result = new String(baf.toByteArray());
			jListings = new JSONArray(result);
		} catch (IOException e) {
			// Do nothing
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on every path, so the raw stream is closed whether or not reading
				// succeeded.
				is.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		return jListings;
	}
}
