/*
 * Handler callback for the home screen. Message 1 fetches new free messages with the activity's
 * preferences. Message 2 posts the conversation refresher to the UI thread.
 */
package app.sms.ui;

import android.os.Handler;
import android.os.Message;

import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;

class HomeMessageCallback implements Handler.Callback {
	final HomeOverviewActivity activity;

	HomeMessageCallback(HomeOverviewActivity activity) {
		this.activity = activity;
	}

	public boolean handleMessage(Message message) {
		switch (message.what) {
		case 1:
			FreeMessageServiceHelper.fetchNewMessages2(activity, activity.preferences);
			return true;
		case 2:
			// Without a provider nothing is refreshed, and the method returns false so the
			// Handler's own handleMessage runs instead.
			if (activity.smsProvider != null) {
				activity.runOnUiThread(activity.conversationsRefresher);
				AppLogger.logVerbose("HomeOverviewLibActivity", "updated messageSmsAdapter");
				return true;
			}
			break;
		}
		return false;
	}
}
