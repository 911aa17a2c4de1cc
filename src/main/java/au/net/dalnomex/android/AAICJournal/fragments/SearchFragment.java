/*
 * Collects search criteria from three text fields and a volume and an issue spinner, packs them
 * into a SearchFilter under argument "F", and replaces the current fragment with a
 * SearchResultFragment on the back stack. Empty text fields are sent as "Any". The volume spinner
 * is filled by getVolumes, with 0 meaning any volume. The issue spinner's entries come from the
 * layout, and only its selected position is sent.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;
import au.net.dalnomex.android.AAICJournal.data.SearchFilter;

import java.util.Calendar;
import java.util.Locale;

public class SearchFragment extends Fragment {

    private TextView keywords = null;
    private TextView title = null;
    private TextView authors = null;
    private Spinner volumes = null;
    private Spinner issues = null;
    private TextView page = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.article_search, container, false);

		this.keywords = (TextView)rootView.findViewById(R.id.keyword);
		this.title = (TextView)rootView.findViewById(R.id.title);
		this.authors = (TextView)rootView.findViewById(R.id.authors);
		this.volumes = (Spinner)rootView.findViewById(R.id.volume);
		
		// ArrayAdapter shows each Volume through its toString, so the labels come from
		// Volume.toString.
		ArrayAdapter<Volume> adapterVolumes = new ArrayAdapter<Volume>(getActivity(), android.R.layout.simple_spinner_item, getVolumes());
		adapterVolumes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.volumes.setAdapter(adapterVolumes);
		
		Button searchButton = (Button)rootView.findViewById(R.id.doSearachButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch search
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                
                final SearchResultFragment fragment = new SearchResultFragment();

                Bundle b = new Bundle();
                String s, s1, s2;
                int volume, issue, page;
                
                // Empty fields are sent as the literal "Any", which SearchResultFragment then
                // URI-encodes into the request.
                s = (keywords.getText().length() > 0) ? keywords.getText().toString() : "Any";
                s1 = (title.getText().length() > 0) ? title.getText().toString() : "Any";
                s2 = (authors.getText().length() > 0) ? authors.getText().toString() : "Any";

                // Volume 0 is the "Any" entry at the top of the list.
                volume = ((Volume) volumes.getSelectedItem()).getNumber();
                // Sends the position index, not the item's text, so the order of the layout's
                // issue entries matters.
                issue = issues.getSelectedItemPosition();
                page = 0;
                
                b.putSerializable("F", new SearchFilter(s, s1, s2, volume, issue, page));
                
                fragment.setArguments(b);
                
                ft.replace(R.id.fragment_placeholder, fragment);
                // Adding to the back stack makes Back return to this search form.
                ft.addToBackStack(null);
                
                ft.commit();
			}
		});
		
		// Assigned after the click listener is installed. That is fine because a click can only
		// happen after the view is returned.
		this.issues = (Spinner)rootView.findViewById(R.id.issue);
		this.page = (TextView)rootView.findViewById(R.id.pages);
        
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getActionBar().setTitle("Search");

    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        ((SingleFrameActivity)getActivity()).setHasTopFragment(true);
        ((SingleFrameActivity)getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    /**
     * Builds the volume choices: "Any" first, then one volume per year, newest first.
     */
    private Volume[] getVolumes() {
        // Example for the year 2024: the array has 13 entries. Entry 1 gets year 2024 and number
        // 2024 − 1973 + 1 = 52. Entry 12 gets year 2013 and number 41. Each entry i holds the year
        // y + 1 − i.
        int y = Calendar.getInstance().get(Calendar.YEAR);
        Volume[] list = new Volume[y - 2011];
        list[0] = new Volume(0);
        for (int i = 1; i < list.length; i++) {
            int year = y - 1 - i + 2;
            list[i] = new Volume(year - 1973 + 1);
        }
        return list;
    }

    /**
     * Spinner item wrapping a volume number; its toString supplies the label.
     */
    class Volume {

        private int number;

        public Volume(int number) {
            this.number = number;
        }

        public int getNumber() {
            return this.number;
        }

        @Override
        public String toString() {
            // number + 1972 reverses the year − 1972 mapping from getVolumes, so volume 52 shows
            // as "Volume 52 (2024)". Locale.UK keeps the digits ASCII.
            return this.number > 0 ? String.format(Locale.UK, "Volume %d (%d)", (this.number), (this.number + 1972)) : "Any";
        }

    }

}
