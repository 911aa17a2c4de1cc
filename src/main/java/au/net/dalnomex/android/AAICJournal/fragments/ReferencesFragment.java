/*
 * Shows the references of one submission in a loader-backed list and lets an action-bar item
 * switch between all references and a chosen subset. onActivityCreated reads the submission number
 * and a range string from the arguments, expands the range into a comma list and builds the
 * adapter with a filter query provider. It then starts the loader, whose first query already
 * applies that list. The menu item re-runs the adapter's filter with an empty or non-empty
 * constraint. The adapter's changeCursor closes each cursor the filter replaces, except the one
 * the loader delivered.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.JournalDataCursorLoader;
import au.net.dalnomex.android.AAICJournal.data.objects.ReferenceData;
import au.net.dalnomex.android.AAICJournal.wrapper.ReferenceWrapper;

/**
 * Fragment that renders reference list
 */
public class ReferencesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * Submission number from argument "S"; every query gets it as its single selection argument.
     */
    private int submission;
    /**
     * Expanded reference numbers from argument "F", for example "1,3,4,5". Both the loader query
     * and the filtered query use it.
     */
    private CharSequence filter;
    
    private ReferenceListAdapter adapter = null;
    /** The cursor the loader delivered and owns; the adapter never closes it. */
    private Cursor loaderCursor;
    private ListView list;
    private FrameLayout progress;
    
    /**
     * Starts true because onCreateLoader's first query already applies the filter.
     * onOptionsItemSelected flips it and onPrepareOptionsMenu reads it to pick the icon.
     */
    private boolean isFilterted = true;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's menu callbacks are never called, so the filter item would
        // not appear.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.articles_list, container, false);
        
        list = (ListView)rootView.findViewById(android.R.id.list);
        progress = (FrameLayout)rootView.findViewById(R.id.loadingProgressContainer);
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("Article");
        
        Bundle bundle = getArguments();
        
        submission = bundle.getInt("S");
        filter = getRefFilter(bundle.getString("F"));

        // Starts with no cursor; onLoadFinished supplies the first one.
        adapter = new ReferenceListAdapter(getActivity(), null);
        
        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            // Runs on the filter's worker thread. The constraint text is only tested for
            // emptiness, and the filtered branch always passes the stored filter field.
            // CursorAdapter hands the returned cursor to changeCursor.
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // do search on the filter
                if (constraint.length() > 0)
                    return DataFactory.getReferences(new String[] { Integer.toString(submission) }, filter);
                else
                    return DataFactory.getReferences(new String[] { Integer.toString(submission) });
            }
            
        });
        
        setListAdapter(adapter);
        
        // Must come after submission and filter are set, because onCreateLoader reads both fields.
        getLoaderManager().initLoader(0, null, this);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ((SingleFrameActivity)getActivity()).setHasTopFragment(false);
        ((SingleFrameActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(false);
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.references_filter_menu, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Shows the filter icon matching the current filter state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The icon reflects the state the list is currently in, so it is refreshed through
        // invalidateOptionsMenu after each toggle.
        if (isFilterted)
            menu.findItem(R.id.filter).setIcon(R.drawable.ic_filter_on);
        else
            menu.findItem(R.id.filter).setIcon(R.drawable.ic_filter_off);
                
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue;
        switch (item.getItemId()) {
        // Filtered now: the empty constraint makes runQuery return every reference. Unfiltered
        // now: the non-empty filter makes it return only the listed ones. The query runs
        // asynchronously, so the flag flips before the new rows arrive.
        case R.id.filter:
            
            // toggle the filter
            if (isFilterted)
                adapter.getFilter().filter("", list);
            else
                adapter.getFilter().filter(filter, list);
            
            isFilterted = !isFilterted;
            
            returnValue = true;
            
            break;
            
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
            
        }

        // force redraw of the ActionBar menu
        getActivity().invalidateOptionsMenu();
        
        return returnValue;
    }

    /**
     * Required by the LoaderCallbacks interface
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 0 always queries with the filter, which is why isFilterted starts true.
        return new JournalDataCursorLoader(getActivity(), JournalDataCursorLoader.REFERENCES_LIST, new String[] { Integer.toString(submission) }, filter);
    }

    /**
     * Required by the LoaderCallbacks interface
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so it is swapped in and kept as loaderCursor, which the
        // adapter never closes. Progress hides once the first data arrives.
        loaderCursor = data;
        adapter.swapCursor(data);
        progress.setVisibility(View.GONE);
    }

    /**
     * Required by the LoaderCallbacks interface
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor: the loader releases its own, a filter's cursor is closed.
        adapter.changeCursor(null);
    }
    
    /**
     * Rows keep their ReferenceWrapper as the view tag, so bindView can re-render a recycled row
     * without looking its children up again.
     */
    class ReferenceListAdapter extends CursorAdapter {

        public ReferenceListAdapter(Context context, Cursor c) {
            // The third argument turns on auto-requery for the cursor.
            super(context, c, true);
        }

        /** The filter hands its cursors here: the one replaced is closed unless the loader owns it. */
        @Override
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            // Reference comparison with loaderCursor leaves the loader's cursor open, because the
            // loader releases it itself; only cursors from runQuery are closed here.
            if (old != null && old != loaderCursor)
                old.close();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.reference_line, parent, false);
            
            ReferenceWrapper wrapper = new ReferenceWrapper(row);
            // newView fills the new row at once; rows that are later reused are refreshed by
            // bindView.
            wrapper.render(ReferenceData.fromCursor(cursor));
            
            row.setTag(wrapper);
            
            return row;
            
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            
            // Relies on the tag set in newView; a row not created by this adapter would fail the
            // cast.
            ReferenceWrapper wrapper = (ReferenceWrapper) view.getTag();
            wrapper.render(ReferenceData.fromCursor(cursor));
            
        }
        
    }
    
    /**
     * Expands a list like "1,3-5" into "1,3,4,5".
     */
    private CharSequence getRefFilter(String values) {
        
        // Example: "1,3-5" splits on commas into "1" and "3-5". "1" has no dash, so first = last =
        // 1; "3-5" gives 3 to 5. Result: "1,3,4,5".
        CharSequence refs = "";
        
        String[] firstSplit = values.split(",");
        for (int s=0; s<firstSplit.length; s++) {
            // Accepts a hyphen, an en dash or U+FFFD as the range separator. A part without one
            // yields a single number.
            String[] secondSplit = firstSplit[s].split("-|\u2013|\\ufffd");
            // Items must be bare integers: spaces or other text make parseInt throw. A range with
            // first greater than last adds nothing, and duplicates are kept.
            int first = Integer.parseInt(secondSplit[0]);
            int last = Integer.parseInt(secondSplit[secondSplit.length-1]);
            for (int i = first; i<=last; i++) {
                // Puts a comma only between numbers, never in front of the first one.
                if (refs.length()>0)
                    refs = refs + ",";
                refs = refs + Integer.toString(i);
            }
        }
        
        return refs;
        
    }

}
