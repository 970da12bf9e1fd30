package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import app.messaging.notify.PrefsUtil;
import app.resources2.StringResources;
import app.sms.ui.BaseActivity;

public class UpdateAppDialog extends BaseDialogFragment {

	private boolean forceUpdate = false;

	/**
	 * Creates a new instance of this dialog.
	 * 
	 * 
	 * @param status the status of the update
	 * @param message the message to display
	 * @param title the title of the update dialog
	 * @return the instance
	 */
	public static UpdateAppDialog newInstance(int status, String message, String title) {

		// Status 3 is an incident and needs both a non-empty title and message. Other statuses
		// fall back to resource texts when these are empty.
		if (status == 3 && (TextUtils.isEmpty(title) || TextUtils.isEmpty(message))) {
			throw new IllegalArgumentException("If this is an incident, title+message must be supplied!");
		}

		UpdateAppDialog fragment = new UpdateAppDialog();
		Bundle b = new Bundle();
		b.putInt("status", status);
		b.putString("message", message);
		b.putString("title", title);
		fragment.setArguments(b);

		return fragment;
	}

	/**
	 * Creates an instance of the app update dialog with properties set from the preferences
	 * @param prefs
	 * @param status
	 *
	 * @return the instance
	 */
	public static UpdateAppDialog newInstanceFromPreferences(SharedPreferences prefs, int status) {
		// Missing preferences give "", which makes status 3 throw in newInstance.
		String message = prefs.getString("appUpdateMessage", "");
		String title = prefs.getString("appUpdateTitle", "");

		return newInstance(status, message, title);
	}

	public static UpdateAppDialog newInstanceWithStatus(int status) {
		// Fails for status 3, which needs a title and message.
		return newInstance(status, (String) null, (String) null);
	}

	// Called when the fragment is attached to the activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// getHost and the cancel and dismiss handlers cast the host to BaseActivity, so any other
		// host is rejected here.
		if (!(activity instanceof BaseActivity)) {
			throw new IllegalStateException(UpdateAppDialog.class.getSimpleName() + " can only be attached to a  " + BaseActivity.class.getSimpleName());
		}
	}

	/**
	 * Safely show if not visible yet
	 * @param fragmentManager
	 */
	public void showIfNotVisible(FragmentManager fragmentManager) {

		// Returns early when already showing, so the same dialog is not shown twice under this
		// tag.
		if (getDialog()!=null && getDialog().isShowing()) {
			Log.d("UpdateAppDialogFragment", "Update dialog already visible");
			return;
		}

		super.show(fragmentManager, "UpdateAppDialogFragment");
	}

	// Reads whether the update is forced
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Status 2 means a forced update. It is read once here and drives the title, message,
		// close button text and the cancel and dismiss behaviour.
		forceUpdate = getArguments().getInt("status") == 2;
	}

	// Creates the dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int message;
		int negativeButton;

		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity().getDialogContext());

		// Texts supplied in the arguments win when non-empty; otherwise the forced or normal
		// resource text is used.
		if(!TextUtils.isEmpty(getArguments().getString("title"))) {
			builder.setTitle(getArguments().getString("title"));
		} else {
			builder.setTitle(forceUpdate ? StringResources.appupdate_title_force : StringResources.appupdate_title);
		}

		if(!TextUtils.isEmpty(getArguments().getString("message"))) {
			builder.setMessage(getArguments().getString("message"));
		} else {
			message = forceUpdate ? StringResources.appupdate_message_force : StringResources.appupdate_message;
			builder.setMessage(message);
		}

		// An incident shows only OK and offers no update link.
		if(getArguments().getInt("status")==3) {
			builder.setPositiveButton(android.R.string.ok, null);
		} else {
			// normal update or force update
			negativeButton = forceUpdate ? StringResources.appupdate_button_close_force : StringResources.appupdate_button_close;
			builder.setNegativeButton(negativeButton, null);
			// The positive button opens the market link through OpenLinkClickListener.
			builder.setPositiveButton(StringResources.appupdate_button_update, new OpenLinkClickListener(this));
		}

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		if (forceUpdate) {
			((BaseActivity) getActivity()).dismissAndFinish();
		} else {
			PrefsUtil.namedPrefs(getActivity(), "update").edit().putBoolean("appUpdateNotified", true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// In a forced update the host's dismissAndFinish is called and the notified flag is never
		// stored.
		if (forceUpdate) {
			((BaseActivity) getActivity()).dismissAndFinish();
		} else {
			// remember that the user was notified about the update
			PrefsUtil.namedPrefs(getActivity(), "update").edit().putBoolean("appUpdateNotified", true).commit();
		}
	}

}
