/*
 * Holds the full detail of one article, including summary, body and a favourite flag. It is built
 * from JSON or a cursor row through factories that share a private constructor. Beyond the
 * getters, it derives a year from the volume and a month name from the issue number, and toString
 * combines them into a citation line.
 */
package au.net.dalnomex.android.AAICJournal.data.objects;

import android.database.Cursor;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleInfo {
	private int submission;
	private int volume;
	private int issue;
	private String title;
	private String summary;
	private String authors;
	private String location;
	private int pageFirst;
	private int pageLast;
	private String body;
	private boolean isFavourite;
	
	public static ArticleInfo fromJSON(JSONObject json)
	{
		int submission = 0;
		int volume = 0;
		int issue = 0;
		String title = "";
		String authors = "";
		String location = "";
		int pageFirst = 0;
		int pageLast = 0;
		String summary = "";
		String body = "";		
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
				if (json.has("AuthorsLocation")) {
					location = json.getString("AuthorsLocation");
				}
				if (json.has("PageFirst")) {
					pageFirst = json.getInt("PageFirst");
				}
				if (json.has("PageLast")) {
					pageLast = json.getInt("PageLast");
				}
				if (json.has("Summary")) {
					summary = json.getString("Summary");
				}
				if (json.has("Body")) {
					body = json.getString("Body");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}		
		// JSON carries no favourite value, so 0 is passed and every article built here starts as
		// not favourite.
		return new ArticleInfo(submission, volume, issue, title, summary, authors, location, pageFirst, pageLast, body, 0);
	}

	public static ArticleInfo fromCursor(Cursor cursor)
	{
		// Columns 0 to 10 must follow the constructor's parameter order, with column 10 holding
		// the favourite flag as an integer.
		return new ArticleInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), 
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getInt(10));		
	}
	private ArticleInfo(int submission, int volume, int issue, String title, String summary, String authors, String locaiton, int pageFirst, int pageLast, String body, int isFavourite)
	{
		this.submission = submission;
		this.volume = volume;
		this.issue = issue;
		this.title = title;
		this.summary = summary;
		this.authors = authors;
		this.location = locaiton;
		this.pageFirst = pageFirst;
		this.pageLast = pageLast;		
		this.body = body;
		// Any value above zero counts as favourite; 0 and negative values do not.
		this.isFavourite = isFavourite > 0;
	}

	public int getVolume()
	{
		return this.volume;
	}
	
	public int getIssue()
	{
		return this.issue;
	}
	
	public int getSubmission()
	{
		return this.submission;
	}
	
	public String getTitle()
	{
		return this.title;		
	}
	
	public String getSummary()
	{
		return this.summary;
	}
	public String getAuthors()
	{
		return this.authors;		
	}
	
	public String getLocation()
	{
		return this.location;
	}
	
	public int getPageFirst()
	{
		return this.pageFirst;
	}
	
	public int getPageLast()
	{
		return this.pageLast;
	}

	public String getBody()
	{
		return this.body;
	}
	
	public int getYear()
	{
		// Volume 1 maps to 1973, so volume 40 gives 2012.
		return this.volume + 1972;
	}
	
	public boolean getIsFavourite()
	{
		return this.isFavourite;
	}
	
	public String getMonth()
	{
		String month = "";
		// Issues 1 to 6 map to every second month from January. Any other number, including the
		// supplement issue 7, returns an empty string.
		switch (issue) {
			case 1:
				month = "January";
				break;
			case 2:
				month = "March";
				break;
			case 3:
				month = "May";
				break;
			case 4:
				month = "July";
				break;
			case 5:
				month = "September";
				break;
			case 6:
				month = "November";
				break;
		}
		return month;
	}
	
	@Override
	public String toString()
	{
		String toString = "";
		// Issue 7 gets no month from getMonth, so it is written as the July supplement: volume 40,
		// issue 7 gives "Volume 40, Supplement, July 2012", while issue 3 gives "Volume 40, No. 3,
		// May 2012". Locale.ENGLISH keeps the digits in Western form whatever the device locale.
		if (issue == 7)
		{
			toString = String.format(Locale.ENGLISH, "Volume %d, %s, %s %d", this.getVolume(), "Supplement", "July", this.getYear());
		}
		else
		{
			toString = String.format(Locale.ENGLISH, "Volume %d, No. %d, %s %d", this.getVolume(), this.getIssue(), this.getMonth(), this.getYear());
		}
		return toString;
	}
	
}
