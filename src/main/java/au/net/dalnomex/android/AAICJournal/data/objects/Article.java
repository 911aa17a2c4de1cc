/*
 * Holds the listing fields of one journal article. Instances come only from two static factories,
 * one reading a JSON object and one reading a cursor row, because the constructor is private, and
 * the getters return the stored values unchanged.
 */
package au.net.dalnomex.android.AAICJournal.data.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {
	private int submission;
	private int volume;
	private int issue;
	private String title;
	private String authors;
	private int pageFirst;
	private int pageLast;

	
	/**
	 * A key is read only when it is present, so a missing key keeps its 0 or empty default, and a
	 * null object gives an article made entirely of defaults. A JSONException stops reading at the
	 * failing key: earlier values stay, later ones keep their defaults, and an article is still
	 * returned.
	 */
	public static Article fromJSON(JSONObject json)
	{
		int submission = 0;
		int volume = 0;
		int issue = 0;
		String title = "";
		String authors = "";
		int pageFirst = 0;
		int pageLast = 0;
		if (json != null) {
			try {
				if (json.has("_id")) {
					submission = json.getInt("_id");
				}
				if (json.has("Volume")) {
					volume = json.getInt("Volume");
				}
				if (json.has("Issue")) {
					issue = json.getInt("Issue");
				}
				if (json.has("DocumentTitle")) {
					title = json.getString("DocumentTitle");
				}
				if (json.has("AuthorsComplete")) {
					authors = json.getString("AuthorsComplete");
				}
				if (json.has("PageFirst")) {
					pageFirst = json.getInt("PageFirst");
				}
				if (json.has("PageLast")) {
					pageLast = json.getInt("PageLast");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return new Article(submission, volume, issue, title, authors, pageFirst, pageLast);
	}
	
	
	public static Article fromCursor(Cursor cursor)
	{
		// The columns must arrive as 0 submission, 1 title, 2 authors, 3 first page, 4 last page,
		// 5 volume, 6 issue, and the cursor must already sit on a row.
		return new Article(cursor.getInt(0), cursor.getInt(5), cursor.getInt(6), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4));
	}

	
	private Article(int submission, int volume, int issue, String title, String authors, int pageFirst, int pageLast)
	{
		this.submission = submission;
		this.volume = volume;
		this.issue = issue;
		this.title = title;
		this.authors = authors;
		this.pageFirst = pageFirst;
		this.pageLast = pageLast;
	}
	
	public int getSubmission()
	{
		return this.submission;
	}
	
	public int getVolume()
	{
		return this.volume;
	}
	
	public int getIssue()
	{
		return this.issue;
	}
	
	public String getTitle()
	{
		return this.title;		
	}
	
	public String getAuthors()
	{
		return this.authors;		
	}
	
	public int getPageFirst()
	{
		return this.pageFirst;
	}
	
	public int getPageLast()
	{
		return this.pageLast;
	}
	

}
