/*
 * Builds a sign-in dialog whose name field starts with the stored member name. Pressing Sign in
 * copies both fields into this fragment, where getUsername and getPassword can read them, and
 * hands them to a MembershipValidator. The validator's callback forwards the outcome to the
 * listener that was set before the press. If no listener is set, the outcome is dropped.
 */
package au.net.dalnomex.android.AAICJournal.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.net.dalnomex.android.AAICJournal.AAICJournal;
import au.net.dalnomex.android.AAICJournal.R;
import au.net.dalnomex.android.AAICJournal.async.MembershipValidator;

/**
 * Asks for a member name and password and checks them with the server. The listener gets 1 when
 * they are valid and 0 when they are refused; Cancel reports nothing.
 */
public class SignInDialogFragment extends DialogFragment {

	public interface SigningInResultListener {
		void onDialogResult(SignInDialogFragment dialog, int result);
	}

	/**
	 * Null until setSignInResultListener is called; the callback checks for it, so a dialog with
	 * no listener still validates but reports nothing.
	 */
	private SigningInResultListener listener = null;
	/**
	 * Both stay empty until Sign in is pressed, so the getters return "" before that.
	 */
	private String username = "";
	private String password = "";

	public void setSignInResultListener(SigningInResultListener listener) {
		this.listener = listener;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.sign_in_dialog, null);
		final EditText usernameText = (EditText) view.findViewById(R.id.username);
		final EditText passwordText = (EditText) view.findViewById(R.id.password);
		// A refused sign-in stores the name, so it is offered again
		usernameText.setText(AAICJournal.getContext().getSharedPreferences(AAICJournal.MEMERSHIP_SETTINGS, 0)
				.getString(AAICJournal.MEMERSHIP_SETTINGS_USERNAME, ""));

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sign_in)
				.setView(view)
				.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read at click time, so the getters give exactly what was submitted, even
						// after the dialog has closed.
						username = usernameText.getText().toString();
						password = passwordText.getText().toString();
						MembershipValidator validator = new MembershipValidator();
						// The listener is attached before Validate is called, so an outcome that
						// arrives at once is not missed.
						validator.setOnValidatedListener(new MembershipValidator.OnValidatedListener() {
							@Override
							public void OnValidated(boolean isValid) {
								// Read when the outcome arrives, not when the button was pressed,
								// so a listener set in between still gets it.
								if (listener != null)
									listener.onDialogResult(SignInDialogFragment.this, isValid ? 1 : 0);
							}
						});
						validator.Validate(username, password);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
