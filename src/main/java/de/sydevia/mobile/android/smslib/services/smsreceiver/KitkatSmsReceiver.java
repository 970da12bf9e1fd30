/*
 * Forwards each received broadcast to the SMS service as sender, aborting the broadcast first.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.Context;
import android.content.Intent;

public class KitkatSmsReceiver extends AbstractSmsReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		onSmsReceived(context, intent, true, true);
	}
    	
}
