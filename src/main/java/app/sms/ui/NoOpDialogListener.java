/*
 * Dialog button listener that does nothing. Clicking still closes the dialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
final SettingsActivityBase activity;

NoOpDialogListener (SettingsActivityBase activity) {
	this.activity = activity;
}

@Override
public void onClick(DialogInterface dialog, int which) {
}
}
