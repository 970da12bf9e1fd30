/*
 * Once the dialog is shown and its positive button exists, it gives that button
 * NumberInputClickListener. A click handler set directly on the button replaces AlertDialog's
 * auto-dismiss, so the dialog can stay open on invalid input.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class DialogShowListener implements DialogInterface.OnShowListener {
	final SettingsActivityBase host;

	DialogShowListener(SettingsActivityBase activity) {
		host = activity;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		AlertDialog alertdialog = (AlertDialog) dialogInterface;
		Button button = alertdialog.getButton(-1);
		button.setOnClickListener(new NumberInputClickListener(this, alertdialog));
	}

}
