/*
 * Lists the articles of one issue filtered by a document-type code, loaded through a cursor
 * loader, and opens the summary screen for a tapped row. onActivityCreated reads the "I" and
 * "Code" arguments, attaches an adapter with no cursor and starts loader 0; onCreateLoader builds
 * the ARTICLES_LIST query from those two values, onLoadFinished swaps in the cursor and hides the
 * spinner, and onLoaderReset drops it. Each row keeps an ArticleWrapper in its tag, which both
 * rebinding and the click handler read.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.JournalDataCursorLoader;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;
import au.net.dalnomex.android.AAICJournal.wrapper.ArticleWrapper;

public class ArticlesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private FrameLayout progress;
	private ArticleListAdapter adapter = null;
	private int issueId;
	private String docType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.articles_list, container, false);
		progress = (FrameLayout) rootView.findViewById(R.id.loadingProgressContainer);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Contents");
		Bundle bundle = getArguments();
		issueId = bundle.getInt("I");
		docType = bundle.getString("Code");
		// The adapter starts with no cursor; rows appear once the loader delivers one.
		adapter = new ArticleListAdapter(getActivity(), null);
		setListAdapter(adapter);
		// initLoader reuses an existing loader with id 0 if there is one, otherwise it calls
		// onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The article comes from the row's tag, set in newView and refreshed in bindView, rather
		// than from the position.
		Article article = ((ArticleWrapper) v.getTag()).getArticle();
		int submission = article.getSubmission();
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArticleSummaryFragment fragment = new ArticleSummaryFragment();
		Bundle b = new Bundle();
		b.putInt("S", submission);
		fragment.setArguments(b);
		ft.addToBackStack(null);
		ft.replace(R.id.fragment_placeholder, fragment);
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity)getActivity()).setHasTopFragment(false);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Query arguments are passed in order: issue id, then document-type code.
		return new JournalDataCursorLoader(getActivity(), JournalDataCursorLoader.ARTICLES_LIST, new String[]{Integer.toString(issueId), docType});
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so no rows read from a cursor the loader is releasing.
		adapter.swapCursor(null);
	}

	class ArticleListAdapter extends CursorAdapter {
		public ArticleListAdapter(Context context, Cursor c) {
			// Passing true asks CursorAdapter to requery when the cursor's content changes.
			super(context, c, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.article_line, parent, false);
			ArticleWrapper wrapper = new ArticleWrapper(row);
			// New rows are rendered here as well, since bindView is not relied on for a freshly
			// created row.
			wrapper.render(Article.fromCursor(cursor));
			row.setTag(wrapper);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Recycled rows reuse their wrapper and only re-render it with the current cursor row.
			ArticleWrapper wrapper = (ArticleWrapper) view.getTag();
			wrapper.render(Article.fromCursor(cursor));
		}
	}
}
