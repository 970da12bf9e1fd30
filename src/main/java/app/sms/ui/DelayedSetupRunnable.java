package app.sms.ui;

import android.content.Context;

import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;

/**
 * Registers the receiver first, then fetches new free messages using the receiver's outer object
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
	receiver.register(context);
	FreeMessageServiceHelper.fetchNewMessages2(receiver.outer, receiver.outer.preferences);
}
}
