/*
 * Forwards each received broadcast to the SMS service as sender and lets the broadcast continue.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.Context;
import android.content.Intent;

public class PrivilegedSmsReceiver  extends AbstractSmsReceiver {
	
	private static final Object monitor = new Object( );
    	
	public void onReceive(Context context, Intent intent) {
		onSmsReceived(context, intent, true, false);
	}
}
