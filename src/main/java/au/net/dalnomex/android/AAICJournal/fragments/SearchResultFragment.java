/*
 * Runs the search described by the SearchFilter in argument "F". It formats the
 * AAICJournal.GET_FIND template into a request, fetches a JSON array, turns each element into an
 * Article and lists the results. The progress overlay is hidden once the fetch listener builds the
 * adapter. Tapping a row opens ArticleSummaryFragment for that article's ID, read from the row's
 * wrapper tag.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.async.JSONDataFetcher;
import au.net.dalnomex.android.AAICJournal.data.SearchFilter;
import au.net.dalnomex.android.AAICJournal.data.objects.Article;
import au.net.dalnomex.android.AAICJournal.wrapper.ArticleExtendedWrapper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultFragment extends ListFragment {
    
    private FrameLayout progress;

	public SearchResultFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.articles_list, container, false);

		final ListView listView = (ListView)v.findViewById(android.R.id.list);
		// The list shows this view when it has no rows, for example when nothing matches.
		listView.setEmptyView(v.findViewById(R.id.empty));
        progress = (FrameLayout)v.findViewById(R.id.loadingProgressContainer);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().getActionBar().setTitle("Contents");

		final Bundle bundle = this.getArguments();
		final SearchFilter filter = (SearchFilter)bundle.getSerializable("F");

		JSONDataFetcher fetcher = new JSONDataFetcher();
		fetcher.setOnFetchingJSONArrayCompleteListener(new JSONDataFetcher.OnFetchingJSONArrayCompleteListener() {
			@Override
			public void OnFetchingJSONArrayComplete(JSONArray result) {
				ArrayList<Article> list = new ArrayList<Article>();
				// An element that fails to parse is logged and skipped, so the list can be shorter
				// than the JSON array.
				for(int i = 0; i < result.length(); i++) {
					try {
						list.add(Article.fromJSON(result.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Each completed fetch builds a new adapter over the parsed list.
				ArticleListAdapter adapter = new ArticleListAdapter(SearchResultFragment.this.getActivity(), R.layout.article_line_extended, list);
				SearchResultFragment.this.setListAdapter(adapter);
				progress.setVisibility(View.GONE);
			}
		});
		// Keyword, title and author strings are URI-encoded, so spaces and reserved characters
		// survive. Volume, issue and page are formatted as numbers, with Locale.UK keeping digits
		// ASCII.
		fetcher.fetchArray(String.format(Locale.UK, AAICJournal.GET_FIND, Uri.encode(filter.getKeyword()), Uri.encode(filter.getTitle()), Uri.encode(filter.getAuthors()), filter.getVolume(), filter.getIssue(), filter.getPage()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get ID
		final int submission = ((ArticleExtendedWrapper) v.getTag()).getID();

		// Launch article
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ArticleSummaryFragment fragment = new ArticleSummaryFragment();

		Bundle b = new Bundle();
		// The chosen article's ID travels under key "S".
		b.putInt("S", submission);

		fragment.setArguments(b);

		ft.replace(R.id.fragment_placeholder, fragment);
		ft.addToBackStack(null);

		ft.commit();
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        ((SingleFrameActivity)getActivity()).setHasTopFragment(false);
        ((SingleFrameActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
    }

	/**
	 * Renders Article rows with the layout passed in, using ArticleExtendedWrapper.
	 */
	class ArticleListAdapter extends ArrayAdapter<Article> {
		private int layoutId;

		public ArticleListAdapter(Context context, int layoutId, ArrayList<Article> articles) {
			super(context, layoutId, articles);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled row is offered. A new wrapper is still built and
			// re-tagged on every call, so the tag always matches the current item.
			if (convertView == null) {
				LayoutInflater mInflater = getActivity().getLayoutInflater();
				convertView = mInflater.inflate(this.layoutId, parent, false);
			}

			Article item = getItem(position);

			ArticleExtendedWrapper wrapper = new ArticleExtendedWrapper((LinearLayout) convertView);
			wrapper.render(item);

			convertView.setTag(wrapper);

			return convertView;
		}
	}
}
