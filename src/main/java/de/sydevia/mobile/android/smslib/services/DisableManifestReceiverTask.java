/*
 * Disables the SMSNotificationReceiver component while holding SMSNotificationReceiver.LOCK, so it
 * cannot interleave with EnableManifestReceiverTask, which takes the same lock.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.util.Log;

import app.messaging.notify.SmsUtils;

final class DisableManifestReceiverTask implements Runnable {

	final Context context;

	DisableManifestReceiverTask(Context appContext) {
		this.context = appContext;
	}

	@Override
	public void run() {
		synchronized(SMSNotificationReceiver.LOCK) {
			Log.d("IncomingSmsReceiver", "disableManifestReceiver IncomingSmsNotificationReceiver");
			SmsUtils.disableReceiver(context, SMSNotificationReceiver.class);
		}
	}
}
