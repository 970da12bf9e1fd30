/*
 * Handles choosing a sender number from a list dialog. The chosen number's E.164 form is stored in
 * the activity's newNumber. If it differs from the sender input, the choice either falls back to
 * the no-sender path or is checked against the list, saved to preferences and shown in the input.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.data.model.PhoneNumber2;
import app.data.model.PhoneNumberList2;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;

class SenderChoiceListener implements DialogInterface.OnClickListener {
final SettingsActivityBase activity;
final PhoneNumberList2 numbers;

SenderChoiceListener (SettingsActivityBase activity, PhoneNumberList2 numbers) {
	this.activity = activity;
	this.numbers = numbers;
}

@Override
public void onClick(DialogInterface dialog, int which) {
	activity.newNumber = numbers.get(which).getE164Format();
	// Choosing the number already in the input only closes dialog 2.
	if (!activity.newNumber.equals(activity.senderInput.getText().toString())) {
		// The default-provider value is compared ignoring case. It means continuing without a
		// sender.
		if (activity.newNumber.equalsIgnoreCase(AbstractContactResolver.defaultProvider)) {
			AppLogger.logVerbose("SettingsLibActivity", "continue without sender");
			activity.dismissDialog(2);
			activity.showNoSenderAdvice();
		} else {
			boolean found = false;
			// This scan compares each list entry with the newNumber string. Only a match is saved.
			for (PhoneNumber2 number : numbers) {
				if (number.equals(activity.newNumber)) {
					found = true;
					break;
				}
			}
			if (found) {
				activity.senderInput.setText(activity.newNumber);
				// The number is written under "senderNumber" in the "preferences" file. commit
				// writes it synchronously.
				SharedPreferences.Editor editor = activity.getSharedPreferences("preferences", 0).edit();
				editor.putString("senderNumber", activity.newNumber);
				editor.commit();
				activity.dismissDialog(2);
			} else {
				// When no entry matches, dialog 5 is shown and getCapabilitiesText is called; the
				// input and preferences stay unchanged.
				activity.showFreshDialog(5);
				activity.getCapabilitiesText();
			}
		}
	} else {
		activity.dismissDialog(2);
	}
}
}
