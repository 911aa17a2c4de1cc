/*
 * Holds the search criteria (keyword, title, authors, volume, issue and page), fixed at
 * construction and read back through getters; being Serializable, it can be written out as a
 * whole.
 */
package au.net.dalnomex.android.AAICJournal.data;

import java.io.Serializable;

/**
 * Filter for the search process
 *
 */
public class SearchFilter implements Serializable {

	private static final long serialVersionUID = 8040028945531194356L;
	
	/**
	 * The only constructor overwrites these defaults, so "Any" and 0 remain only when the caller
	 * passes them in.
	 */
	private String keyword = "Any";
	private String title = "Any";
	private String authors = "Any";
	private int volume = 0;
	private int issue = 0;
	private int page = 0;

	/**
	 * Creates a filter with the given search criteria
	 */
	public SearchFilter(String keyword, String title, String authors, int volume, int issue, int page) {
		this.keyword = keyword;
		this.title = title;
		this.authors = authors;
		this.volume = volume;
		this.issue = issue;
		this.page = page;
	}
	
	public String getKeyword() {
		return keyword;
	}
	public String getTitle() {
		return title;
	}
	public String getAuthors() {
		return authors;
	}
	public int getVolume() {
		return volume;
	}
	public int getIssue() {
		return issue;
	}
	public int getPage() {
		return page;
	}
}
