/*
 * Lists the journal's volumes, one row per volume rendered by IssueYearWrapper, under a header
 * tile for the latest issue. The header's cover comes from a bundled drawable, an already
 * downloaded file, or a new download, and tapping the header opens TOCFragment for that issue. A
 * filter submenu built from the same volume list can narrow the rows to one volume, to the latest
 * issue only, or back to all. Its filter replaces the adapter's contents, shows or hides the
 * header, and switches the filter icon through isFilterted. The volume list is read once in
 * onCreate and serves as the master copy for both the menu and the filter.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.async.FileDownloader;
import au.net.dalnomex.android.AAICJournal.data.DataFactory;
import au.net.dalnomex.android.AAICJournal.data.objects.Issue;
import au.net.dalnomex.android.AAICJournal.wrapper.IssueYearWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class IssuesFragment extends Fragment {
    /**
     * Volume numbers in the order the cursor returns them. The adapter works on a copy of this
     * list.
     */
    private final ArrayList<Integer> volumes = new ArrayList<>();
    private ListView list = null;
    private IssueListAdapter adapter;
    /**
     * True while any filter other than Clear is applied. It selects the filter icon in
     * onPrepareOptionsMenu.
     */
    private boolean isFilterted = false;
    private FrameLayout latestIssue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get list of volumes
        Cursor c = DataFactory.getIssueYears();

        // Each row's first column is read as a volume number.
        while (c.moveToNext()) {
            volumes.add(c.getInt(0));
        }
        c.close();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.issues_list, container, false);
        list = (ListView) rootView.findViewById(R.id.list);

        //Add header
        LayoutInflater header = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes a list header, which is why the InflateParams
        // warning is suppressed.
        latestIssue = (FrameLayout) header.inflate(R.layout.issue_latest, null, false);
        final TextView tile = (TextView) latestIssue.findViewById(R.id.tile);

        Issue lastIssue = DataFactory.getLastIssue();

        if(lastIssue != null) {
            // The issue ID stored here is read back by the click listener. With no latest issue
            // the tag stays unset and clicks do nothing.
            latestIssue.setTag(lastIssue.getID());
            // The month is cut to its first three letters, so it must be at least three characters
            // long. For example, volume 40, number 2, pages 1 to 64 gives "Vol.40, No.2:1-64"
            // followed by the short month and the year.
            tile.setText(String.format(Locale.ENGLISH, "Vol.%d, No.%d:%d-%d\n%s %d",
                    lastIssue.getVolume(),
                    lastIssue.getNumber(),
                    lastIssue.getPageFirst(),
                    lastIssue.getPageLast(),
                    lastIssue.getMonth().substring(0, 3),
                    lastIssue.getYear()));

            //Check if image exists in resource folder
            String coverFile = "cover_" + lastIssue.getVolume() + "_" + lastIssue.getNumber();
            int coverResource = AAICJournal.getContext().getResources().
                    getIdentifier(coverFile, "drawable", AAICJournal.getContext().getPackageName());

            // getIdentifier returns 0 when no drawable has that name.
            if(coverResource == 0) {
                //Check if cover has been downloaded
                final File file = new File(AAICJournal.getContext().getFilesDir().getPath(), coverFile + ".jpg");

                if(!file.exists()) {
                    final int volume = lastIssue.getVolume();
                    final int number = lastIssue.getNumber();

                    //Download latest cover
                    FileDownloader downloader = new FileDownloader();
                    downloader.setOnDownloadCompleteListener(new FileDownloader.OnDownloadCompleteListener() {
                        @Override
                        public void OnDownloadComplete(File file) {
                            // The cover is placed above the tile's text once the download
                            // finishes. If the file cannot be decoded, no image is set.
                            tile.setCompoundDrawablesWithIntrinsicBounds(null,
                                    getDrawableFromFile(file), null, null);
                        }
                    });

                    // GET_COVER is filled with the volume and issue number to form the download
                    // address.
                    downloader.download(String.format(Locale.ENGLISH, AAICJournal.GET_COVER, volume, number), coverFile + ".jpg");

                } else {
                    tile.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableFromFile(file), null, null);
                }

            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), coverResource);
                // Marking the bitmap as high density makes BitmapDrawable scale it as a
                // high-density source, the same as for downloaded covers.
                bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
                tile.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
            }
        }

        list.addHeaderView(latestIssue);
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle("Issues");

        //Display list
        adapter = new IssueListAdapter(getActivity(), R.layout.issues_child_grid, (ArrayList<Integer>) volumes.clone());
        list.setAdapter(adapter);

        //Add click listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // addHeaderView puts the latest-issue header at position 0. Only that row opens an
                // issue here, using the ID stored in its tag in onCreateView, which has none when
                // there is no issue.
                if(position == 0 && v.getTag() != null) {
                    int issueId = (Integer) v.getTag();

                    //Swap fragment
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // The issue ID is passed under "I". Adding to the back stack lets the back
                    // button return to this list.
                    TOCFragment fragment = new TOCFragment();
                    Bundle b = new Bundle();
                    b.putInt("I", issueId);
                    fragment.setArguments(b);

                    ft.replace(R.id.fragment_placeholder, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((SingleFrameActivity) getActivity()).setHasTopFragment(true);
        ((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.issues_filter_menu, menu);

        // The first menu item from issues_filter_menu must have a submenu. "-1" keeps only volumes
        // equal to -1, so the volume rows drop out unless such a volume exists, and the header
        // stays shown.
        menu.getItem(0).getSubMenu().add("Latest issue").setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item) {
                        adapter.getFilter().filter("-1");
                        latestIssue.findViewById(R.id.latestIssue).setVisibility(View.VISIBLE);
                        isFilterted = true;

                        //Update menu
                        getActivity().invalidateOptionsMenu();

                        return true;
                    }
                });

        //Add volumes to menu list
        for(int i = 0; i < volumes.size(); i++) {
            final int volume = volumes.get(i);

            // The label adds 1972 to the volume number, so volume 10 reads "Past issues: 1982".
            menu.getItem(0).getSubMenu().add(String.format(Locale.ENGLISH, "Past issues: %d",  volume + 1972))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item) {
                        // Filters down to this one volume and hides the header.
                        adapter.getFilter().filter(Integer.toString(volume));
                        latestIssue.findViewById(R.id.latestIssue).setVisibility(View.GONE);
                        isFilterted = true;

                        //Update menu
                        getActivity().invalidateOptionsMenu();

                        return true;
                    }
            });
        }

        //Add clear option
        menu.getItem(0).getSubMenu().add("Clear")
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item) {
                        // An empty constraint restores every volume and shows the header again.
                        adapter.getFilter().filter("");
                        latestIssue.findViewById(R.id.latestIssue).setVisibility(View.VISIBLE);
                        isFilterted = false;

                        //Update menu
                        getActivity().invalidateOptionsMenu();

                        return true;
                    }
                });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(isFilterted) {
            menu.findItem(R.id.filter).setIcon(R.drawable.ic_filter_on);
        } else {
            menu.findItem(R.id.filter).setIcon(R.drawable.ic_filter_off);
        }
    }

    /**
     * An adapter over volume numbers in which each row is drawn by an IssueYearWrapper that is
     * given this fragment.
     */
    class IssueListAdapter extends ArrayAdapter<Integer> {
        private int resource;
        private IssuesFilter filter;

        public IssueListAdapter(Context context, int resource, ArrayList<Integer> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int volume = getItem(position);
            // Recycled rows are reused, but a new wrapper renders each one on every call.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            }

            IssueYearWrapper wrapper = new IssueYearWrapper((LinearLayout) convertView, IssuesFragment.this);
            wrapper.render(volume);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter is created on first use and reused after that.
            if(filter == null){
                filter = new IssuesFilter();
            }

            return filter;
        }

        class IssuesFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                // Android's Filter runs this off the main thread. A non-empty constraint must
                // parse as an integer, or parseInt throws. Matching volumes are kept in list
                // order, including duplicates.
                if(constraint != null && constraint.length() > 0){
                    ArrayList<Integer> filtered = new ArrayList<>();

                    for(int i = 0; i < volumes.size(); i++){
                        if(volumes.get(i) == Integer.parseInt(constraint.toString())) {
                            filtered.add(volumes.get(i));
                        }
                    }

                    result.count = filtered.size();
                    result.values = filtered;
                } else {
                    // With no constraint, the master list itself is returned, not a copy.
                    synchronized(this) {
                        result.values = volumes;
                        result.count = volumes.size();
                    }
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs on the main thread. The adapter is cleared and refilled one item at a
                // time from the result, then invalidated so the list redraws.
                ArrayList<Integer> filtered = (ArrayList<Integer>) results.values;
                notifyDataSetChanged();

                clear();
                int l = filtered.size();

                for(int i = 0; i < l; i++){
                    add(filtered.get(i));
                }

                notifyDataSetInvalidated();
            }
        }
    }

    private BitmapDrawable getDrawableFromFile(File file) {
        // decodeFile returns null when the file is missing or is not an image it can read.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        // A failed download leaves no image: no cover is shown
        if (bmp == null) return null;
        bmp.setDensity(DisplayMetrics.DENSITY_HIGH);

        return new BitmapDrawable(AAICJournal.getContext().getResources(), bmp);
    }
}
