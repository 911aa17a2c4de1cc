/*
 * Serves the app's reads and writes against the journal database through static methods that share
 * one AAICDataHelper. Methods that return a Cursor hand it over open, and the caller must close
 * it. Methods that return an Issue, an ArticleInfo or an int read the first row and close their
 * own cursor, returning null or 0 when no row matches. Parameters arrive as String arrays bound to
 * the ? placeholders in order.
 */
package au.net.dalnomex.android.AAICJournal.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.data.objects.ArticleInfo;
import au.net.dalnomex.android.AAICJournal.data.objects.Issue;

public class DataFactory {

	/**
	 * Built when the class is first used, so AAICJournal.getContext() must already return a
	 * context by then.
	 */
	private static AAICDataHelper helper = new AAICDataHelper(AAICJournal.getContext());

	/**
	 * Lists each Volume that has more than one issue row, newest volume first; a volume with a
	 * single issue is left out.
	 */
	public static Cursor getIssueYears() {
		String query =
				"SELECT Volume FROM issues " +
				"GROUP BY Volume " +
				"HAVING COUNT(Number) > 1 " +
				"ORDER BY Volume DESC";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		return c;
	}

	public static Cursor getIssues() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("issues",
				new String[]{
					"_id",
					"Volume",
					"Number",
					"PageFirst",
					"PageLast",
					"FirstPageOffset"},
				null, null, null, null,
				"Volume desc, Sequence desc");
		return c;
	}

	/**
	 * selection holds one value, the volume, e.g. {"2012"} returns that volume's issues by
	 * descending Sequence.
	 */
	public static Cursor getIssues(String[] selection) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selector = "Volume = ?";
		Cursor c = db.query("issues",
				new String[]{
					"_id",
					"Volume",
					"Number",
					"PageFirst",
					"PageLast",
					"FirstPageOffset"},
					selector, selection, null, null,
					"Sequence desc");
		return c;
	}
	
	public static Issue getLastIssue() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Excludes rows whose Number is 7, sorts newest volume and sequence first, and limits to
		// one row, so the result is the latest remaining issue.
		Cursor c = db.query("issues",
				new String[]{
					"_id",
					"Volume",
					"Number",
					"PageFirst",
					"PageLast",
					"FirstPageOffset"},
				"Number <> 7", null, null, null,
				"Volume desc, Sequence desc","1");
		Issue i = null;
		if (c.moveToFirst()){
			i = Issue.fromCursor(c);
		}
		c.close();
		return i;
		}

	public static Issue getIssue(String[] selection) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selector = "_id = ?";
		Cursor c = db.query("issues",
				new String[]{
					"_id",
					"Volume",
					"Number",
					"PageFirst",
					"PageLast",
					"FirstPageOffset"},
				selector, selection, null, null, null);
		Issue i = null;
		if (c.moveToFirst()){
			i = Issue.fromCursor(c);
		}
		c.close();
		return i;
	}

	/**
	 * selection holds one issue id. The inner join keeps only toc entries with at least one
	 * article of that code in that issue. Sections are ordered by the lowest first page among
	 * their articles. Every row gets _id 0, giving cursor adapters the _id column they expect.
	 */
	public static Cursor getTOC(String[] selection) {
		String query = 
				"SELECT 0 as _id, toc.Code, toc.Title" +
				" FROM toc" + 
				" INNER JOIN articles" + 
				" ON toc.Code = articles.ArticleType " +
				"AND toc.IssueId = articles.IssueRef " +
				"WHERE toc.IssueId = ? " + 
				"GROUP BY toc.Code, toc.Title" +
				" ORDER BY MIN(PageFirst), MIN(PageLast)";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, selection);
		return c;
	}

	/**
	 * tocCode holds two values in this order: the issue id, then the article type code.
	 */
	public static Cursor getArticles(String[] tocCode) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selector = "IssueRef = ? and ArticleType = ?";
		Cursor c = db.query("articles", 
				new String[] {
					"_id",
					"DocumentTitle",
					"AuthorsComplete",
					"PageFirst",
					"PageLast",
					"0",
					"0"},
					selector, tocCode, null, null, "PageFirst, PageLast");
		return c;
	}

	/**
	 * IFNULL turns missing text into empty strings. Through the left join, IsFavourite is the
	 * article's own id when it is a favourite and 0 when it is not.
	 */
	public static ArticleInfo getArticleInfo(String[] articleId){
		String query = 
				"SELECT " + 
				"articles._id, " + 
				"Volume, " + 
				"Number, " + 
				"DocumentTitle, IFNULL(" + 
				"Abstracts,''), IFNULL(" + 
				"AuthorsComplete,''), IFNULL(" + 
				"Location,''), " + 
				"articles.PageFirst, " +
				"articles.PageLast, IFNULL(" +  
				"Body,''), IFNULL(" +
				"ArticleId, 0) as IsFavourite" + 
				" FROM issues" +
				" INNER JOIN articles" + 
				" ON issues._id = articles.IssueRef" +
				" LEFT JOIN favourites" + 
				" ON articles._id = favourites.ArticleId" +
				" WHERE articles._id = ?";
		ArticleInfo result = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, articleId);
		if (c.moveToFirst()){
			result = ArticleInfo.fromCursor(c);
		}
		c.close();
		return result;
	}
	
	public static Cursor getFavourites() {
		String query =		
				"SELECT " + 
				"articles._id, " + 
				"DocumentTitle, " + 
				"IFNULL(AuthorsComplete,''), " + 
				"articles.PageFirst, " + 
				"articles.PageLast, " +
				"Volume, " + 
				"Number" + 
				" FROM issues" +
				" INNER JOIN articles" + 
				" ON issues._id = articles.IssueRef" +
				" INNER JOIN favourites" + 
				" ON articles._id = favourites.ArticleId";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		return c;
	}

	public static Cursor getReferences(String[] selection) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// ROWID is exposed as _id because refs has no _id column of its own.
		Cursor c = db.query("refs",
				new String[]{
					"ROWID as _id",
					"[Number]",
					"[Text]"},
				"ArticleId = ?",
				selection, null, null, "[Number]");
		return c;
	}

	public static Cursor getReferences(String[] selection, CharSequence references) {
		// Only digits, commas and whitespace may reach the IN list
		String numbers = String.valueOf(references).replaceAll("[^0-9,\\s]", "");
		String query = 
				"SELECT " + 
				"ROWID as _id, " +
				"[Number], " +
				"[Text]" + 
				" FROM refs " +
				"WHERE ArticleId = ? AND " +
				"[Number] IN (" + numbers + ")";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, selection);
		return c;
	}

	
	public static int getCurrentLastIssueRef(){
		String query = "SELECT Max(_id) FROM issues";
		int issueRef = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(query, null);
		if (c.moveToFirst()){
			issueRef = c.getInt(0);
		}
		c.close();
		return issueRef;
	}
	
	public static int updateSummaryAndBody(int id, String abstracts, String body){
		ContentValues cv = new ContentValues();
		cv.put("Abstracts", abstracts);
		cv.put("Body", body);

		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns the number of rows changed, which is 0 when no article has this id.
		int count = db.update("articles", cv, "_id = ?", new String[]{Integer.toString(id)});
		return count;
	}
	
	public static void setFavoirite(int articleId, boolean fave){
		if (fave){
			// ArticleId is the primary key of favourites, so adding an id that is already present
			// fails the insert and execSQL throws.
			helper.getWritableDatabase().execSQL(
					"insert into favourites (ArticleId) values (?)",
					new String[] {Integer.toString(articleId)});
		}
		else{
			// Deleting an id that is not a favourite changes nothing.
			helper.getWritableDatabase().execSQL(
					"delete from favourites where ArticleId = ?",
					new String[] {Integer.toString(articleId)}
					);
		}
	}
}
