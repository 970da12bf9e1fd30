/*
 * Updates the stored state of sent SMS when the send service broadcasts a result. A sending
 * broadcast is ignored. For a response broadcast, each listed SMS id is loaded, marked SENT if the
 * response type matches the OK response's name and FAILED otherwise, and written back.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;

/**
 * Receives broadcasts from "send"-Service and processes them. 
 */
public class BackgroundActivityReceiver extends BroadcastReceiver {
	private static final String TAG = "1u1 "+BackgroundActivityReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        Log.d(TAG, "receive "+action);
    	
    	if ( SMSSendService.BROADCAST_MESSAGE_SENDING.equals(action)) {
    		//NOOP
    	} else if ( SMSSendService.BROADCAST_SERVICE_RESPONSE.equals(action)) { 
    		long[] smsIds = intent.getLongArrayExtra("sentSmsId");
    		// A response broadcast without the id array changes nothing.
    		if (smsIds!=null) {
    			for (long smsId : smsIds) {
    				// The response type is read once per id but comes from the same extra, so
    				// every id in one broadcast gets the same state.
    				String respType = intent.getStringExtra("responseType");
    		  		SMS sms = new SMS(smsId);
    		  		// The object is filled from stored data before its type changes, so
    		  		// insertOrUpdateSelf writes back the loaded fields with only the type
    		  		// replaced.
    		  		sms.populateSelf(context);
    		  		if (GMXResponseHandler.Response.OK.getResponseType().name().equals(respType)) {
    		  			sms.setType(SMS.SMSType.SENT);
    		  		} else {
    		  			sms.setType(SMS.SMSType.FAILED);
    		  		}
    	            sms.insertOrUpdateSelf(context);
    			}
    	  	}
    	}
	}
}
