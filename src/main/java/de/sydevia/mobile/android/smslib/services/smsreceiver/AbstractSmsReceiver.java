/*
 * Passes incoming SMS broadcasts on to SmsReceiverService while a partial wake lock is held.
 * Subclasses call onSmsReceived, which points the intent at the service and starts it through
 * beginStartingService. The service then calls finishStartingService with its start id. Both
 * static methods lock on lock around the one static wake lock.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class AbstractSmsReceiver extends BroadcastReceiver {
	static PowerManager.WakeLock wakeLock;
	static final Object lock = new Object( );

	public static void finishStartingService( Service intentService, int serviceId) {
		synchronized (lock) {
			// stopSelfResult returns true only for the newest start id, so the lock stays held
			// while a later start is still pending.
			if ( null != wakeLock && intentService.stopSelfResult( serviceId ) ) {
				wakeLock.release();
			}
		}
	}

	public static void beginStartingService( Context context, Intent updateServiceIntent ) {
		synchronized (lock) {
			if ( null == wakeLock ) {
				PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
				wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService" );
				// The lock is not reference counted, so a single release cancels every earlier
				// acquire.
				wakeLock.setReferenceCounted( false );
			}
			wakeLock.acquire();			
			context.startService( updateServiceIntent );
		}
	}

	protected void onSmsReceived( Context context, Intent intent, boolean sender, boolean broadcast ) {		
		if ( !sender && intent.getAction().equals( "android.provider.Telephony.SMS_RECEIVED" ) ) {
			// nothing to do here
			return;
		}
		if ( broadcast ) {
			abortBroadcast();
		}
		intent.setClass( context, SmsReceiverService.class );
		// Carries this receiver's current result code to the service under the extra "result".
		intent.putExtra( "result", this.getResultCode() );
		AbstractSmsReceiver.beginStartingService( context, intent );
	}
}
