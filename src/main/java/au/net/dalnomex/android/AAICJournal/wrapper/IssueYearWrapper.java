/*
 * Fills one year row of the issues list. render takes a volume number, sets a header year from it,
 * loads that volume's issues from DataFactory while leaving out the latest issue, and shows them
 * as tiles in a grid. IssueGridAdapter builds each tile with an IssuesGridWrapper and stores the
 * issue id as the tile's tag. The grid's click listener reads that tag back and opens a
 * TOCFragment for the issue. The Fragment passed to the constructor supplies the activity whose
 * FragmentManager performs the switch.
 */
package au.net.dalnomex.android.AAICJournal.wrapper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.objects.Issue;
import au.net.dalnomex.android.AAICJournal.fragments.TOCFragment;
import au.net.dalnomex.android.AAICJournal.widget.GridViewEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IssueYearWrapper{
    private TextView header = null;
    private GridViewEx grid = null;

    private IssueGridAdapter adapter;

    private Fragment fragment;

    private int volume;

    public IssueYearWrapper(LinearLayout row, Fragment f){

        fragment = f;
        //view references
        header = (TextView)row.findViewById(R.id.child_grid_header);
        grid = (GridViewEx)row.findViewById(R.id.child_grid);
    }

    public void render(int vol){

        //store volume
        volume = vol;

        // The year is the volume plus 1972, so volume 40 gives "Past issues - 2012".
        header.setText(String.format(Locale.ENGLISH, "Past issues - %d", (1972 + volume)));

        Issue lastIssue = DataFactory.getLastIssue();

        //get issues of the volume, excluding the latest issue
        ArrayList<Issue> displayList = new ArrayList<>();
        Cursor childCursor = DataFactory.getIssues(new String[]{Integer.toString(volume)});
        while (childCursor.moveToNext()){
            Issue issue = Issue.fromCursor(childCursor);
            // Issues whose id matches the latest issue are skipped, so that issue is not repeated
            // among the past ones; every other cursor row becomes one tile.
            if(issue.getID() != lastIssue.getID()){
                displayList.add(Issue.fromCursor(childCursor));
            }
        }
        childCursor.close();

        //adapter
        adapter = new IssueGridAdapter(AAICJournal.getContext(), R.layout.issue_tile, displayList);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                //retrieve issue id
                int issueId = (int)(view.getTag());
                //create fragment
                FragmentManager fm = IssueYearWrapper.this.fragment.getActivity().getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                TOCFragment fragment = new TOCFragment();
                //pass data in a bundle
                Bundle b = new Bundle();
                b.putInt("I", issueId);
                fragment.setArguments(b);
                //replace the fragment and add transaction to backstack
                ft.replace(R.id.fragment_placeholder, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    class IssueGridAdapter extends ArrayAdapter <Issue> {

        private int resource;

        public IssueGridAdapter(Context context, int res, List<Issue> objects) {
            super(context, res, objects);
            resource = res;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //get data
            Issue issue = getItem(position);

            // A recycled view is reused as it is; otherwise a new one is inflated from the layout
            // resource given to the constructor.
            if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

            //wrapper
            IssuesGridWrapper wrap = new IssuesGridWrapper((TextView)convertView);
            //populate
            wrap.render(issue);
            //store in tag
            convertView.setTag(wrap.getId());

            return convertView;
        }
    }
}
