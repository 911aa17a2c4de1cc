/*
 * Lists favourite articles through a loader. onActivityCreated installs an empty CursorAdapter and
 * restarts loader 0 on JournalDataCursorLoader's FAVOURITE_LIST. onLoadFinished swaps the
 * resulting cursor in and hides the progress overlay. Each row keeps an ArticleExtendedWrapper as
 * its tag. A click reads the article id from that tag and opens ArticleSummaryFragment in the
 * placeholder, on the back stack.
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
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.JournalDataCursorLoader;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;
import au.net.dalnomex.android.AAICJournal.wrapper.ArticleExtendedWrapper;

public class FavouritesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loading overlay from the layout; it is hidden on each finished load and nothing here shows
	 * it again.
	 */
	private FrameLayout progress;
	/**
	 * Null until onActivityCreated; the loader callbacks use it, so the loader must not be started
	 * before the adapter exists.
	 */
	private FavouritesListAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.articles_list, container, false);
		progress = (FrameLayout) rootView.findViewById(R.id.loadingProgressContainer);
		TextView empty = (TextView) rootView.findViewById(R.id.empty);
		empty.setText(R.string.no_favourites);
		((ListView) rootView.findViewById(android.R.id.list)).setEmptyView(empty);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Favourites");
		adapter = new FavouritesListAdapter(getActivity(), null);
		setListAdapter(adapter);
		// Favourites change on the summary screens, so the list is read again each time it shows
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id comes from the wrapper that newView and bindView last rendered for this row, not
		// from position or id.
		int submission = ((ArticleExtendedWrapper) v.getTag()).getID();
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArticleSummaryFragment fragment = new ArticleSummaryFragment();
		Bundle b = new Bundle();
		// The submission id goes under key "S"; ArticleTest reads it back from the new fragment's
		// arguments.
		b.putInt("S", submission);
		fragment.setArguments(b);
		ft.replace(R.id.fragment_placeholder, fragment);
		// Back returns to this list, whose view is rebuilt and reloaded.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity) getActivity()).setHasTopFragment(true);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new JournalDataCursorLoader(getActivity(), JournalDataCursorLoader.FAVOURITE_LIST);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open; the loader owns its cursors and closes them
		// itself.
		adapter.swapCursor(data);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor, so the list never
		// reads a closed cursor.
		adapter.swapCursor(null);
	}

	class FavouritesListAdapter extends CursorAdapter {
		public FavouritesListAdapter(Context context, Cursor c) {
			// true asks CursorAdapter to requery when the cursor reports a content change.
			super(context, c, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.article_line_extended, parent, false);
			ArticleExtendedWrapper wrapper = new ArticleExtendedWrapper(row);
			wrapper.render(Article.fromCursor(cursor));
			// The wrapper is stored as the row's tag so bindView can re-render the row without
			// another findViewById, and so the click handler can read the article id.
			row.setTag(wrapper);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ArticleExtendedWrapper wrapper = (ArticleExtendedWrapper) view.getTag();
			wrapper.render(Article.fromCursor(cursor));
		}
	}
}
