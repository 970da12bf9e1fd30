package app.sms.ui;

import android.content.Context;

import app.sms.ui.HomeOverviewActivity.NewMessagesReceiver;

import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;

/**
 * Plays the receiver's sound first, then fetches new free messages using the receiver's outer object
 * and its preferences.
 */
class DelayedSetupRunnable implements Runnable {
final NewMessagesReceiver receiver;
final Context context;

DelayedSetupRunnable (NewMessagesReceiver newMessagesReceiver, Context context) {
	receiver = newMessagesReceiver;
	this.context = context;
}

@Override
public void run() {
	receiver.refreshDefaultSms(context);
	FreeMessageServiceHelper.fetchNewMessages2(receiver.outer, receiver.outer.preferences);
}
}
