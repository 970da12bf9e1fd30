/*
 * Handles a pick in a message dialog list. Items 0, 1 and 2 copy, forward or resend the "message"
 * string from the bundle through the owning activity.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.os.Bundle;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
	final MessageThreadActivity dialogOwner;
	final Bundle arguments;

	ConfirmDialogListener(final MessageThreadActivity owner, final Bundle bundle) {
		dialogOwner = owner;
		arguments = bundle;
	}

	public void onClick(DialogInterface dialog, int position) {
		// position is the index of the chosen list item
		switch (position) {
		case 0:
			dialogOwner.copyToClipboard(arguments.getString("message"));
			break;
		case 1:
			dialogOwner.forwardMessage2(arguments.getString("message"));
			break;
		case 2:
			dialogOwner.sendFreemessageOrSms(arguments.getString("message"));
			break;
		}
		// Runs for every position, including ones outside 0 to 2, so Android discards dialog 9 and
		// builds it anew next time.
		dialogOwner.removeDialog(9);
	}
}
