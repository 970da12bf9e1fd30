package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.messaging.notify.NotificationHelper;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.WakeLockHelper;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentClasses;
import app.sms.ui.SmsApplication;

/**
 * IncomingSmsReceiver
 * 
 * Receives the notifications for new incoming SMS and MMS messages
 * 
 */
public class SMSNotificationReceiver extends BroadcastReceiver {

	static final Object LOCK = new Object();


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("IncomingSmsReceiver", "received SMS notification");

		// just continue if the current app is the default sms app
		if (!SmsUtils.isDefaultSmsApp(context.getApplicationContext())) {
			return;
		}

		// The finally block releases the wake lock on every return below, including the early
		// ones.
		WakeLockHelper.acquire(context);
		try {
			// check if the user want's to be notified
			boolean enabled = PrefsUtil.defaultPrefs(context).getBoolean("notifyNewSms", true);
			if (!enabled) {
				return;
			}

			// check the content from the intent
			Bundle bundle = intent.getExtras();

			// Without extras nothing is notified, even for an SMS, which does not read them.
			if (bundle == null) {
                return;
            }
			
			// get the ComponentClasses-Instance of the app
			ComponentClasses componentClasses = SmsApplication.getInstance().getComponentClasses();

			// handle incoming sms
			if (intent.getAction().equals(AppConstants.getInstance().getSmsReceivedAction())) {
				NotificationHelper.notifyNewMessages(context, componentClasses.getWidgetClass(), componentClasses.getAlarmClass());
			}
			// handle incoming MMS
			else if (intent.getAction().equals(AppConstants.getInstance().getMmsReceivedAction())) {
				Log.d("IncomingSmsReceiver", "MMS NOTIFICATION!!!!!!!!!!!!!!! ");
				// A missing thread_id reads as 0.
				long threadId = bundle.getLong("thread_id");
				NotificationHelper.notifyNewMms(context, threadId, componentClasses.getWidgetClass(), componentClasses.getAlarmClass());
			}
			// non of this ...
			else {
				// OK, give message
				Log.e("IncomingSmsReceiver", "unknown action: " + intent.getAction());
			}

		}
		finally {
			WakeLockHelper.release();
		}
	}

	/**
	 * Does nothing unless analytics is enabled. The receiver change runs on a new thread so the
	 * caller is not blocked.
	 */
	public static void notifyAsync(final Context context) {
		if (AppConstants.getInstance().isAnalyticsEnabled()) {
			new Thread(new DisableManifestReceiverTask(context)).start();
		}
	}

	public static void notifyIfPreferenceEnabled(final Context context) {
		if (AppConstants.getInstance().isAnalyticsEnabled()) {

			// Re-enabling needs both analytics and notifyNewSms, which defaults to true.
			final boolean enabled = PrefsUtil.defaultPrefs(context).getBoolean("notifyNewSms", true);

			if (enabled) {
				new Thread(new EnableManifestReceiverTask(context)).start();
			}
		}
	}

}
