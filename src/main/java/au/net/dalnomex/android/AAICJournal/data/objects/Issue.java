/*
 * Holds one issue's volume, number, page range and first-page offset in final fields. It is built
 * from JSON or a cursor row through static factories that share a private constructor, and it
 * derives a year from the volume and a month name from the issue number.
 */
package au.net.dalnomex.android.AAICJournal.data.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Issue {
	
	private final int id;
	private final int volume;
	private final int number;
	private final int pageFirst;
	private final int pageLast;
	private final int firstPageOffset;
	
	/**
	 * Missing keys, a null object or a JSONException part way through leave the remaining fields
	 * at 0, and an issue is still returned.
	 */
	public static Issue fromJSON(JSONObject json)
	{
		int id = 0;
		int volume = 0;
		int number = 0;
		int pageFirst = 0;
		int pageLast = 0;
		int firstPageOffset = 0;
		
		if (json != null) {
			try {
				if (json.has("_id")) {
					id = json.getInt("_id");
				}
				if (json.has("Volume")) {
					volume = json.getInt("Volume");
				}
				if (json.has("Number")) {
					number = json.getInt("Number");
				}
				if (json.has("PageFirst")) {
					pageFirst = json.getInt("PageFirst");
				}
				if (json.has("PageLast")) {
					pageLast = json.getInt("PageLast");
				}
				if (json.has("FirstPageOffset")) {
					firstPageOffset = json.getInt("FirstPageOffset");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		return new Issue(id, volume, number, pageFirst, pageLast, firstPageOffset);
	}
	
	public static Issue fromCursor(Cursor cursor)
	{
		// Columns 0 to 5 must be id, volume, number, first page, last page and first-page offset,
		// in that order.
		return new Issue(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
	}
	
	private Issue(int id, int volumne, int number, int pageFirst, int pageLast, int firstPageOffset)
	{
		this.id = id;
		this.volume = volumne;
		this.number = number;
		this.pageFirst = pageFirst;
		this.pageLast = pageLast;
		this.firstPageOffset = firstPageOffset;
	}
	
	public int getID()
	{
		return this.id;
	}
	
	public int getVolume()
	{
		return this.volume;		
	}
	
	public int getNumber()
	{
		return this.number;
	}
	
	public int getPageFirst()
	{
		return this.pageFirst;
	}
	
	public int getPageLast()
	{
		return this.pageLast;
	}
	
	public int getFirstPageOffset()
	{
		return this.firstPageOffset;
	}
	
	public int getYear()
	{
		// Same mapping as for articles: volume 40 gives 2012.
		return this.volume + 1972;
	}
	
	public String getMonth()
	{
		String month = "";
		// Numbers 1 to 6 give every second month from January, and 7 gives lowercase "supplement".
		// Any other number gives an empty string.
		switch (number) {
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
			case 7:
				month = "supplement";
				break;
		}
		return month;
	}
}
