/*
 * Shows the contents of one issue as an expandable list. The groups are the article types from
 * DataFactory.getTOC for the issue id passed under extra I, and each group's children are that
 * issue's articles of that type from DataFactory.getArticles. Every group is expanded as it is
 * drawn. Tapping an article returns its first page number under extra P with RESULT_OK and
 * finishes. The up button finishes with no result set, which leaves the caller with
 * RESULT_CANCELED.
 */
package au.net.dalnomex.android.AAICJournal;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;
import au.net.dalnomex.android.AAICJournal.data.objects.ArticleType;
import au.net.dalnomex.android.AAICJournal.wrapper.ArticleWrapper;
import au.net.dalnomex.android.AAICJournal.wrapper.TOCWrapper;

public class PdfTocActivity extends Activity {
	private Cursor types = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toc_pdf);
		
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle("Issue");
		
		Bundle extras = getIntent().getExtras();
		int issueId = extras.getInt("I");

		types = DataFactory.getTOC(new String[]{Integer.toString(issueId)});
		
		TOCAdapter adapter = new TOCAdapter(types, this, issueId);
		ExpandableListView toc = (ExpandableListView)findViewById(R.id.toc);
		
		toc.setAdapter(adapter);
		toc.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// List ids are positions, not row ids, so the article is read from the wrapper
				// that newChildView stored on the child view.
				ArticleWrapper wrapper = (ArticleWrapper)v.getTag();
				Intent i = new Intent();
				i.putExtra("P", wrapper.getArticle().getPageFirst());
				
				setResult(Activity.RESULT_OK, i);
				finish();
				
				return true;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// This activity owns the group cursor; the adapter closes it with every article cursor it
		// opened.
		if (types != null)
			((CursorTreeAdapter) ((ExpandableListView) findViewById(R.id.toc)).getExpandableListAdapter()).changeCursor(null);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
	    // Up closes the activity without calling setResult.
	    case android.R.id.home:
	        finish();
	        break;
	    default:
	        break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Tree adapter whose group cursor lists article types. It keeps the issue id so that each
	 * child query is limited to that issue.
	 */
	private class TOCAdapter extends CursorTreeAdapter {

		private int issueId;
		
		public TOCAdapter(Cursor cursor, Context context, int issueId) {
			super(cursor, context);
			this.issueId = issueId;
		}
		
		public TOCAdapter(Cursor cursor, Context context, boolean autoRequery, int issueId) {
			super(cursor, context, autoRequery);
			this.issueId = issueId;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Keep every group expanded
			View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			ExpandableListView eLV = (ExpandableListView)parent;
			eLV.expandGroup(groupPosition);
			return v;
		}

		/**
		 * Positions serve as ids, so they stay stable only while the cursors keep their order.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		protected View newGroupView(Context context, final Cursor cursor,
				boolean isExpanded, final ViewGroup parent) {

			// The wrapper is kept in the view tag so bindGroupView can reuse it when the view is
			// recycled.
			View v = getLayoutInflater().inflate(R.layout.toc_article_type_line, parent, false);
			
			TOCWrapper wrapper = new TOCWrapper((TextView)v);
			wrapper.render(ArticleType.fromCursor(cursor));
			v.setTag(wrapper);
			
			return v;
		}

		@Override
		protected void bindGroupView(View view, Context context,
				Cursor cursor, boolean isExpanded) {
			TOCWrapper wrapper = (TOCWrapper)view.getTag();
			ArticleType issue = ArticleType.fromCursor(cursor);
			wrapper.render(issue);
		}

		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			
			View v = getLayoutInflater().inflate(R.layout.article_line, parent, false);
			
			ArticleWrapper wrapper = new ArticleWrapper((LinearLayout)v);
			wrapper.render(Article.fromCursor(cursor));
			
			v.setTag(wrapper);

			return v;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {

			ArticleWrapper wrapper = (ArticleWrapper)view.getTag();
			// A recycled child view gets the new article rendered into its existing wrapper, which
			// keeps the tag current for the click handler.
			Article article = Article.fromCursor(cursor);
			wrapper.render(article);
		}

		/**
		 * The adapter calls this for each group. The type's code plus issueId select the articles,
		 * and the adapter takes charge of the returned cursor.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			ArticleType type = ArticleType.fromCursor(groupCursor);
			Cursor c = DataFactory.getArticles(new String[]{Integer.toString(issueId), type.getCode()}); 
			return c;
		}
	}
}
