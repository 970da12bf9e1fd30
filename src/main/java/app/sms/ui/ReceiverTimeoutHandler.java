/*
 * Handler callback for thread-activity messages. Message 2 means the receiver check timed out, so
 * the activity checks receivers locally.
 */
package app.sms.ui;

import android.os.Handler;
import android.os.Message;

import app.messaging.notify.AppLogger;

class ReceiverTimeoutHandler implements Handler.Callback {
final MessageThreadActivity activity;

ReceiverTimeoutHandler (MessageThreadActivity activity) {
	this.activity = activity;
}

@Override
public boolean handleMessage(Message msg) {
	if (msg.what == 2) {
		activity.checkReceiversLocally();
		AppLogger.logVerbose(MessageThreadActivity.TAG, "checkReceiversForFreemessage() service response timed out");
		return true;
	}
	// Other messages return false, so the Handler's own handleMessage processes them.
	return false;
}
}
