/*
 * Builds a yes/no dialog in which both buttons share one click handler. The handler turns the
 * button pressed into 1 or 0 for the listener.
 */
package au.net.dalnomex.android.AAICJournal.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import au.net.dalnomex.android.AAICJournal.R;

/**
 * Asks whether to sign out. The listener gets 1 for Sign out and 0 for Cancel.
 */
public class SignOutDialogFragment extends DialogFragment {

	public interface SigningOutResultListener {
		void onDialogResult(SignOutDialogFragment dialog, int result);
	}

	/**
	 * Null until setSignOutResultListener is called; with none set, either button closes the
	 * dialog silently.
	 */
	private SigningOutResultListener listener = null;

	public void setSignOutResultListener(SigningOutResultListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// One handler for both buttons: which tells them apart, and any value other than
		// BUTTON_POSITIVE counts as 0.
		DialogInterface.OnClickListener report = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onDialogResult(SignOutDialogFragment.this, which == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
			}
		};
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.sign_out_question)
				.setPositiveButton(R.string.sign_out, report)
				.setNegativeButton(R.string.cancel, report)
				.create();
	}
}
