/*
 * Describes an app-update notice as a dialog fragment. The factory methods store status, message
 * and title in the arguments, and onCreate turns status 2 into the forced mode. onCreateDialog
 * uses the supplied texts or the built-in ones, and for any status but 3 it adds an update button
 * that opens the market page. Closing a forced dialog ends the hosting LibActivity. Closing any
 * other dialog sets "appUpdateNotified" in the "update" preferences.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.LibActivity;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * A dialog that notifies the user of a new availability of the application.
 * 
 */
public class UpdateAppDialogFragment extends LibDialogFragment
{
	/**
	 * Serves both as the fragment tag in show(FragmentManager) and as the log tag.
	 */
	public static final String TAG = "UpdateAppDialogFragment";
	
	private static final String ARG_STATUS = "status";
	private static final String ARG_MSG = "message";
	private static final String ARG_TITLE = "title";
	
	private boolean force = false;
	
	/**
	 * Missing keys give empty strings, which onCreateDialog replaces with built-in texts; with
	 * status 3 they make the three-argument factory throw instead.
	 */
	public static UpdateAppDialogFragment newInstance(SharedPreferences config, int status) throws IllegalArgumentException {
		
		String msg = config.getString("appUpdateMessage", "");
		String title = config.getString("appUpdateTitle", "");
		
		return UpdateAppDialogFragment.newInstance(status, msg, title);
	}
	
	/**
	 * Passes null message and title, so status 3 always throws here and other statuses show the
	 * default texts.
	 */
	public static UpdateAppDialogFragment newInstance(int status) throws IllegalArgumentException {
		return UpdateAppDialogFragment.newInstance(status, null, null);
	}
	
	public static UpdateAppDialogFragment newInstance(int status, String msg, String title) throws IllegalArgumentException {
		
		// status 3 = incident
		if(status == 3 && (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)))
			throw new IllegalArgumentException("If this is an incident, title+message must be supplied!");
		
		// Values go into the arguments bundle so onCreate and onCreateDialog can read them again
		// when the fragment is recreated.
		UpdateAppDialogFragment diag = new UpdateAppDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_STATUS, status);
		args.putString(ARG_MSG, msg);
		args.putString(ARG_TITLE, title);
		diag.setArguments(args);
		return diag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		// Example: status 2 sets force, so the dialog uses the "_force" titles, messages and close
		// label, and closing it finishes the activity.
		int status = getArguments().getInt(ARG_STATUS);
		
		// Service says app update must be performed (status 2), dialog could not be closed
		force = (status == 2);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getLibActivity() in onCreateDialog and the LibActivity casts in onDismiss and onCancel
		// depend on this check.
		if ( !(activity instanceof LibActivity) )
			throw new IllegalStateException(UpdateAppDialogFragment.class.getSimpleName() + " can only be attached to a  " + LibActivity.class.getSimpleName());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder diag = new AlertDialog.Builder(this.getLibActivity().getThemedDialogContext());

		// A non-empty supplied title wins; otherwise force chooses between the two resource
		// titles. The message below follows the same rule.
		if(!TextUtils.isEmpty(getArguments().getString(ARG_TITLE)))
			diag.setTitle(getArguments().getString(ARG_TITLE));
		else
			diag.setTitle(force ? R.string.appupdate_title_force : R.string.appupdate_title);
		
		if(!TextUtils.isEmpty(getArguments().getString(ARG_MSG)))
			diag.setMessage(getArguments().getString(ARG_MSG));
		else
			diag.setMessage(force ? R.string.appupdate_message_force : R.string.appupdate_message);

		
		// status = incident
		if (getArguments().getInt(ARG_STATUS) == 3){
			
			// An incident gets only an OK button with no listener, which just closes the dialog.
			diag.setPositiveButton(android.R.string.ok, null);
		}
		else {
			// The close button has no listener; it only dismisses, and onDismiss then applies the
			// forced or notified handling.
			diag.setNegativeButton(force ? R.string.appupdate_button_close_force : R.string.appupdate_button_close, null);
			diag.setPositiveButton(R.string.appupdate_button_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					// NO_HISTORY keeps the market page out of the back stack once the user leaves
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.setData( ApplicationConstants.getInstance().getAppMarketPage() );
					startActivity( intent );
					
				}
			});
		}
		return diag.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Each button and a cancel end up here, so a forced update ends the activity however the
		// dialog closes. commit() writes the flag synchronously.
		if (force){
			((LibActivity) getActivity()).finishAfterForceUpdate();
		} else {
			// avoid that the dialog will again be activated
			PreferencesHelper.get(getActivity(), "update").edit()
					.putBoolean("appUpdateNotified", true).commit();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Handles closing by back key or outside touch, with the same forced-mode check as
		// onDismiss.
		if (force){
			((LibActivity) getActivity()).finishAfterForceUpdate();
		} else {
			// avoid that the dialog will again be activated
			PreferencesHelper.get(getActivity(), "update").edit()
					.putBoolean("appUpdateNotified", true);
		}
	}
	
	public void show(FragmentManager fm) {
		
		// Stops this instance from being added a second time under TAG while its dialog is still
		// visible.
		if(getDialog() != null && getDialog().isShowing())
			Log.d(TAG, "Update dialog already visible");
		else
			super.show(fm, TAG);
	}
}
