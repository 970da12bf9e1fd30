/*
 * Forwards the positive button of a dialog to the settings activity's add-number handler.
 */
package app.sms.ui;

import android.content.DialogInterface;

class DialogPositiveListener implements DialogInterface.OnClickListener {
final SettingsActivityBase activity;

DialogPositiveListener (SettingsActivityBase activity) {
	this.activity = activity;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	activity.onAddNumberClicked();
}
}
