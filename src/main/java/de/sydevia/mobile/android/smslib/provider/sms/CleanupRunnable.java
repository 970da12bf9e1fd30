/*
 * Runs a thread sync on whichever thread executes it, then reports completion by passing null to
 * the stored callback.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Context;

import app.messaging.notify.Callback;

final class CleanupRunnable implements Runnable {
	final Context context;
	final Callback callback;
	
	CleanupRunnable(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		SmsQueries.syncThreads(context);
		callback.onResult(null);
	}
}
