/*
 * Enables the SMSNotificationReceiver component while holding SMSNotificationReceiver.LOCK, so it
 * cannot interleave with DisableManifestReceiverTask, which takes the same lock.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.util.Log;

import app.messaging.notify.SmsUtils;

final class EnableManifestReceiverTask implements Runnable {

	final Context context;

	EnableManifestReceiverTask(Context appContext) {
		this.context = appContext;
	}

	@Override
	public void run() {
		synchronized(SMSNotificationReceiver.LOCK) {
			Log.d("IncomingSmsReceiver", "enableManifestReceiver IncomingSmsNotificationReceiver");
			SmsUtils.enableReceiver(context, SMSNotificationReceiver.class);
		}
	}
}
