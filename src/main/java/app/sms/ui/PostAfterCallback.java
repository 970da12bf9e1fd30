/*
 * When the result arrives, posts DeleteFreeMessageRunnable to the activity's handler3, so the
 * thread setup runs on that handler's thread.
 */
package app.sms.ui;

import app.messaging.notify.Callback;

class PostAfterCallback implements Callback<Void> {
final MessageThreadActivity activity;
final long id;

PostAfterCallback (MessageThreadActivity activity, long id) {
	this.activity = activity;
	this.id = id;
}

@Override
public void onResult(Void result) {
	activity.handler3.post(new DeleteFreeMessageRunnable(this));
}
}
