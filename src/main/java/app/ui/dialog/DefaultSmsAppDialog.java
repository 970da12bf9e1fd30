package app.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;

import app.resources2.StringResources;

/**
 * This dialog is displayed if the app is not the default sms app.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DefaultSmsAppDialog extends BaseDialogFragment {

	public static final String TAG = "b";

	/**
	 * The name of the package
	 */
	private String							packageName;

	/**
	 * Creates a new instance of this dialog.
	 * 
	 * @param msgRes
	 *            the message to show
	 * @return the instance
	 */
	public static DefaultSmsAppDialog newInstance(int msgRes) {
		DefaultSmsAppDialog fragment = new DefaultSmsAppDialog();
		Bundle b = new Bundle();
		// The key "msgRes" must match the one read when the dialog is built.
		b.putInt("msgRes", msgRes);
		fragment.setArguments(b);

		return fragment;
	}

	/**
	 * Creates a new instance of this dialog with the generic "this app is not the default app" message.
	 * 
	 * @return the instance
	 */
	public static DefaultSmsAppDialog newDefaultInstance() {
		// Any id of zero or below selects the generic app_is_not_default message.
		return newInstance(0);
	}

	// Called when the fragment is attached to the activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Captured on attach, so getPackageName returns null until the fragment is attached.
		packageName = activity.getPackageName();
	}

	public String getPackageName() {
		return packageName;
	}

	// Creates the dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int msg = getArguments().getInt("msgRes");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A message id of zero or below falls back to the generic text.
		builder.setMessage((msg <= 0 ? StringResources.app_is_not_default : msg))
		.setTitle(StringResources.default_sms_app)
		.setNegativeButton(StringResources.later, null)
		.setPositiveButton(StringResources.ok, new DefaultSmsAppClickListener(this));

		return builder.create();
	}

}
