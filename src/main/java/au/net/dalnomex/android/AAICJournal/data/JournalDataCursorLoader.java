package au.net.dalnomex.android.AAICJournal.data;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Runs one DataFactory query, chosen by the table constant, on a background thread. It keeps the
 * last cursor so it can be delivered again.
 */
public class JournalDataCursorLoader extends AsyncTaskLoader<Cursor> {
	
	private String[] selection;
	private CharSequence extra;
	private int table;
	private Cursor myCursor;

	/**
	 * These values must match the case labels in loadInBackground. An unmatched value loads
	 * nothing.
	 */
	public static int PAST_ISSUES_YEARS = 1;
	public static int TOC = 3;
	public static int ARTICLES_LIST = 4;
	public static int FAVOURITE_LIST = 6;
	public static int REFERENCES_LIST = 7;

	public static int PAST_ISSUES_BY_YEAR = 8;

	public JournalDataCursorLoader(Context context, int tbl) {
		super(context);
		table = tbl;
	}
	
	/**
	 * Creates a new journal data Loader
	 * @param context: The calling context
	 * @param tbl: The kind of data to load
	 * @param selector: The selection arguments for the query
	 */
	public JournalDataCursorLoader(Context context, int tbl, String[] selector) {
		this(context, tbl);
		selection = selector;
	}

	/**
	 * references is passed only to the REFERENCES_LIST query, which strips it down to digits,
	 * commas and whitespace.
	 */
	public JournalDataCursorLoader(Context context, int tbl, String[] selector, CharSequence references) {
		this(context, tbl, selector);
		extra = references;
	}

	@Override
	public Cursor loadInBackground() {
		switch (table) {
			case 1:
				myCursor = DataFactory.getIssueYears();
				break;
			case 3:
				myCursor = DataFactory.getTOC(selection);
				break;
			case 4:
				myCursor = DataFactory.getArticles(selection);
				break;
			case 6:
				myCursor = DataFactory.getFavourites();
				break;
			case 7:
				myCursor = DataFactory.getReferences(selection, extra);
				break;
			case 8:
				myCursor = DataFactory.getIssues(selection);
				break;
			// An unknown table leaves myCursor as it was, so the previous cursor or null is
			// returned.
			default:
				break;
		}
		return myCursor;
	}
	
	/**
	 * Starts the load, called when Loader.startLoading() is called. Either
	 * use loadInBackground() to perform an initial load on a background thread
	 * or call forceLoad() to initiate the loadInBackground() process.
	 */
	@Override
	protected void onStartLoading(){
		// A cached cursor is shown at once, and a reload runs only if content changed or nothing
		// has loaded yet.
		if (myCursor != null) deliverResult(myCursor);
		
		// Force an asynchronous load of the dataset
		if (takeContentChanged() || myCursor == null){
			forceLoad();
		}
	}
	
	/**
	 * Stops the load, called when Loader.stopLoading() is called. Most
	 * implementations will simply call cancelLoad() to cancel an in-progress
	 * asynchronous load.
	 */
	@Override 
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible
		cancelLoad();
	}
	
	/**
	 * When the Loader has been cancelled it should make certain to release any
	 * resources it was using.
	 */
	@Override
	public void onCanceled(Cursor cursor) {
		// A cancelled result is never delivered, so it must be closed here, and is no longer kept
		// for the next start, which then loads again.
		if (cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		if (cursor == myCursor) myCursor = null;
	}
	
	/**
	 * Called when Loader.reset() is called and the Loader is to be reset to its initial state. 
	 * This is where any resources the Loader uses can be released.  You should call onStopLoading() 
	 * here, and depending on the Loader in question, likely other resources as well.
	 */
	@Override
	protected void onReset(){
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
		if (myCursor != null && !myCursor.isClosed()){
			myCursor.close();
		}
		myCursor = null;
	}
}
