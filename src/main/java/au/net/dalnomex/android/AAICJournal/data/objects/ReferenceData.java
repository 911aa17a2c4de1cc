/*
 * Holds one reference's number and text. They are read from the Number and Text keys of a JSON
 * object, with defaults 0 and an empty string, or from a cursor row.
 */
package au.net.dalnomex.android.AAICJournal.data.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceData {
	private int number;
	private String text;

	public static ReferenceData fromJSON(JSONObject json)
	{	
		int number = 0;
		String text = "";
		
		if(json != null) {
			try{
				if(json.has("Number"))
					number = json.getInt("Number");
				if(json.has("Text"))
					text = json.getString("Text");
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return new ReferenceData(number, text);
	}
	
	public static ReferenceData fromCursor(Cursor cursor) {
		// Column 0 is skipped; the number comes from column 1 and the text from column 2.
		return new ReferenceData(cursor.getInt(1), cursor.getString(2));
	}

	private ReferenceData(int number, String text) {
		this.number = number;
		this.text = text;
	}
	
	public int getNumber() {
		return this.number;
	}

	public String getText() {
		return this.text;
	}
	
}
