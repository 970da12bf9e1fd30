/*
 * Dialog button handler that only finishes the ClassZeroActivity, without setting confirmed or
 * sending a reply.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	final ClassZeroActivity activity;
	
	FinishOnClickListener(ClassZeroActivity activity) {
		this.activity = activity;
    }

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
