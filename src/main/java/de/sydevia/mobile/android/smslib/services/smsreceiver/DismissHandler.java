/*
 * On message what 1, marks the ClassZeroActivity prompt unconfirmed, dismisses its dialog, sends
 * the reply and finishes it. Any other message is ignored.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.os.Handler;
import android.os.Message;

class DismissHandler extends Handler {
	
	final ClassZeroActivity activity;
			
	DismissHandler(ClassZeroActivity activity) {
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.confirmed = false;
			activity.dialog.dismiss();
			activity.sendReply();
			activity.finish();
			break;
		}
	}
}
