package au.net.dalnomex.android.AAICJournal.data.objects;

import android.database.Cursor;

/**
 * Article type of an issue's table of contents: its code and its title.
 */
public class ArticleType {
	private String code;
	private String text;

	/**
	 * Column 0 is skipped. Column 1 is the type code and column 2 its title, as DataFactory.getTOC
	 * returns them.
	 */
	public static ArticleType fromCursor(Cursor cursor)
	{
		return new ArticleType(cursor.getString(1), cursor.getString(2));
	}

	private ArticleType(String code, String text)
	{
		this.code = code;
		this.text = text;
	}

	public String getCode()
	{
		return this.code;
	}

	public String getText()
	{
		return this.text;
	}

}
