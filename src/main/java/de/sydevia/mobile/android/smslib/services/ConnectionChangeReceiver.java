/*
 * Once a connectivity broadcast reports a connected network, the receiver resends outbox messages
 * only if a pending-request counter in default preferences is positive, then resets that counter
 * and disables itself. Failover and no-connectivity events are ignored.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.messaging.notify.AppLogger;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.services.freemessage2.ConnectivityUtil;

/**
 * Listens for connectivity changes. Once a connection is available, pending
 * outbox messages are sent and the receiver disables itself.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Matches only connectivity-change broadcasts.
	 */
	public final IntentFilter intentFilter;

	public ConnectionChangeReceiver() {
		intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	public void onReceive(final Context context, final Intent event) {
		AppLogger.logVerbose(ConnectionChangeReceiver.class.getSimpleName(),
		    "connectivity change");

		// Both extras default to false, so an intent that lacks them is still processed.
		if (!(event.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false) ||
		    event.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))) {
			final NetworkInfo info = (NetworkInfo) event.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			AppLogger.logVerbose(ConnectionChangeReceiver.class.getSimpleName(), " " + info);
			if (ConnectivityUtil.isConnected(info)) {
				SharedPreferences prefs = PrefsUtil.defaultPrefs(context);
				int count = prefs.getInt("outboxMessageSendRequestCount", 0);
				// A zero count skips the resend, but the receiver is still disabled below once
				// connected.
				if (count > 0) {
					// resend all outbox messages on new connection
					context.getApplicationContext().startService(new Intent(BackgroundActivityService.sendOutboxAction));
					// reset count
					prefs.edit().putInt("outboxMessageSendRequestCount", 0).commit();
				}
				// Runs on every connected event, whether or not anything was resent.
				SmsUtils.disableReceiver(context, ConnectionChangeReceiver.class);
			}
		}
	}
}
