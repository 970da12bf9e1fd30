/*
 * Reads the verification field. Empty input reopens the sender dialog; otherwise the text is
 * stored as verificationNumber, dialog 5 is shown and the number is submitted.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.messaging.notify.AppLogger;
import app.resources2.ViewIds;

class VerifyNumberClickListener implements DialogInterface.OnClickListener {
	final SettingsActivityBase host;
	final View view;

	VerifyNumberClickListener(SettingsActivityBase activity, View view1) {
		host = activity;
		view = view1;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		EditText edittext = (EditText) view.findViewById(ViewIds.verify_number);

		if (edittext.getText().length() == 0) {
			host.showSenderDialog();
		} else {
			// Logs only the input length between asterisks, not the digits.
			AppLogger.logInfo("SettingsLibActivity", (new StringBuilder("**")).append(edittext.getText().length()).append("**").toString());
			host.verificationNumber = edittext.getText().toString();
			host.showFreshDialog(5);
			host.submitNewNumber();
		}
	}
}
