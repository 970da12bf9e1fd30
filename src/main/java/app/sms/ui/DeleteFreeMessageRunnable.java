package app.sms.ui;

import android.content.ContentUris;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;

/**
 * Sets the activity up for the free-message thread with the callback's id, then clears isSmsThread.
 */
class DeleteFreeMessageRunnable implements Runnable {
final PostAfterCallback callback;

DeleteFreeMessageRunnable (PostAfterCallback postAfterCallback) {
	callback = postAfterCallback;
}

@Override
public void run() {
	callback.activity.setupForFreemessage2(ContentUris.withAppendedId(FreeMessageProvider.threadUri, callback.id));
	callback.activity.isSmsThread = false;
}
}
