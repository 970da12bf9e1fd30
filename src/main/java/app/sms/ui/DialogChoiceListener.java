/*
 * Handles a choice in a list dialog: keeps the chosen number's text as the number to delete, then
 * shows dialog 8.
 */
package app.sms.ui;

import android.content.DialogInterface;

import app.data.model.PhoneNumberList2;

class DialogChoiceListener implements DialogInterface.OnClickListener {
final SettingsActivityBase activity;
final PhoneNumberList2 numbers;

DialogChoiceListener (SettingsActivityBase activity, PhoneNumberList2 numbers) {
	this.activity = activity;
	this.numbers = numbers;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	// This is stored before dialog 8 is shown. The index "which" selects the entry in the list the
	// dialog was built from.
	activity.numberToDelete = numbers.get(which).toString();
	activity.showFreshDialog(8);
}
}
