/*
 * Dialog button handler for ClassZeroActivity: it marks the prompt confirmed, sends the reply and
 * finishes the activity.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.DialogInterface;

class ConfirmOnClickListener implements DialogInterface.OnClickListener {
			
	final ClassZeroActivity activity;
	
	ConfirmOnClickListener(ClassZeroActivity activity) {
		this.activity = activity;
    }

	public void onClick(DialogInterface dialog, int which) {
		activity.confirmed = true;
		activity.sendReply();
		activity.finish();
	}			
}
