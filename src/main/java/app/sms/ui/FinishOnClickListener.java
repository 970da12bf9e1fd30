/*
 * Finishes the owning message activity, whichever dialog button was pressed.
 */
package app.sms.ui;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	final AbstractNewMessageActivity owner;

	FinishOnClickListener(AbstractNewMessageActivity abstractnewmessageactivity) {
		owner = abstractnewmessageactivity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		owner.finish();
	}
}
