/*
 * Starts the notifications switch from the stored registration id. Each toggle runs
 * GCMRegistrationUtility.register or unregister on AsyncTask's serial executor. The switch is not
 * reset from preferences when a call fails; it shows stored state again only when the view is
 * created anew.
 */
package au.net.dalnomex.android.AAICJournal.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.GCMRegistrationUtility;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.SingleFrameActivity;

/**
 * New-issue notifications on or off: on while a registration id is stored.
 */
public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings, container, false);
		Switch notifications = (Switch) rootView.findViewById(R.id.notifications);
		String regId = AAICJournal.getContext().getSharedPreferences(AAICJournal.GCM_SETTINGS, Context.MODE_PRIVATE)
				.getString(AAICJournal.GCM_SETTINGS_REGISTRATION_ID, "");
		// Set before the listener is attached, so showing the current state does not itself
		// trigger a register or unregister.
		notifications.setChecked(regId.length() > 0);
		// isChecked is final so the background Runnable can capture the value at toggle time.
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// Both talk to the server, so they run off the main thread
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						if (isChecked) GCMRegistrationUtility.register(AAICJournal.getContext());
						else GCMRegistrationUtility.unregister(AAICJournal.getContext());
					}
				});
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle("Settings");
	}

	@Override
	public void onResume() {
		super.onResume();
		((SingleFrameActivity) getActivity()).setHasTopFragment(true);
		((SingleFrameActivity) getActivity()).getDrawerToggle().setDrawerIndicatorEnabled(true);
	}
}
