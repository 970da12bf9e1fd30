package app.sms.ui;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Options of a sent or received SMS: forward or copy.
 */
class DialogButtonListener implements DialogInterface.OnClickListener {
	final MessageThreadActivity dialogOwner;
	final Bundle arguments;

	DialogButtonListener(final MessageThreadActivity owner, final Bundle bundle) {
		dialogOwner = owner;
		arguments = bundle;
	}

	public void onClick(DialogInterface dialog, int position) {
		switch (position) {
		case 0:
			dialogOwner.forwardMessage2(arguments.getString("message"));
			break;
		case 1:
			dialogOwner.copyToClipboard(arguments.getString("message"));
			break;
		}
		dialogOwner.removeDialog(9);
	}
}
