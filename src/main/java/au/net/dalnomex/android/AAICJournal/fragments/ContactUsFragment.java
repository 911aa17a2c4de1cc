/*
 * Shows a static contact layout and sets the action bar title once the activity exists. On each
 * resume it tells SingleFrameActivity that this is a top-level screen and turns the drawer
 * indicator on.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;

/**
 * The journal office's contact details.
 */
public class ContactUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_us, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Contact Us");
	}

	/**
	 * Runs every time the fragment comes back into view, so the top-screen flag and the drawer
	 * indicator are set again after other screens have changed them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity) getActivity()).setHasTopFragment(true);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);
	}
}
