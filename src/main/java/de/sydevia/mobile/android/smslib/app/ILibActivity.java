/*
 * Contract for activities that receive service broadcasts. They opt in, handle each broadcast, and
 * add the action names to listen for into the given list.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public interface ILibActivity {
	boolean isRegisterServiceBroadcastReceiver();
    
	void onReceiveServiceBroadcast(final Context context, final Intent intent);
	
	void getServiceBroadcastActions(List<String> actions);
}
