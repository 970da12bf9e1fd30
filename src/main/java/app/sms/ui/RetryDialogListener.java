/*
 * Dialog button that shows a fresh dialog 7.
 */
package app.sms.ui;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {
final SettingsActivityBase activity;

RetryDialogListener (SettingsActivityBase activity) {
	this.activity = activity;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	activity.showFreshDialog(7);
}
}
