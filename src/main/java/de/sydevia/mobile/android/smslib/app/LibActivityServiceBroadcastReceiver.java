/*
 * Relays service broadcasts to an ILibActivity. Each broadcast goes first to the optional private
 * handler. If it is marked exceptional, the wrapped exception is logged. Then the activity handles
 * it, between pre and post hooks when the activity is a LibActivity.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceResponseParcelWrapper;
import de.sydevia.mobile.android.smslib.util.Log;

public class LibActivityServiceBroadcastReceiver extends BroadcastReceiver {
    // property variables //////////////////////////////////////////////////////
    // private ///////////////////////////////////////////////////////////
    private final ILibActivity activity;
    private final IPrivateServiceBroadcastHandler privateHandler;

    // static variables ////////////////////////////////////////////////////////
    private final static String TAG = "LibActivityServiceBroadcastReceiver";

    // constructors ////////////////////////////////////////////////////////////
    public LibActivityServiceBroadcastReceiver(final ILibActivity activity) {
        this(activity, null);
    }

    public LibActivityServiceBroadcastReceiver(final ILibActivity activity, final IPrivateServiceBroadcastHandler privateHandler) {
        this.activity = activity;
        this.privateHandler = privateHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The private handler sees every broadcast before the activity. Its
        // isHandleBroadcastPrivately is not consulted here.
        if (privateHandler != null) {
            privateHandler.onReceiveServiceBroadcast(context, intent);
        }
        
        // The error is only logged. The broadcast still reaches the activity below.
        if (intent.getBooleanExtra(AbstractService.BROADCAST_EXTRA_SERVICE_RESPONSE_EXCEPTIONAL, false)) {
            Log.w(TAG, "onReceiveServiceBroadcast exceptional service response");
            Parcelable parcelable = intent.getParcelableExtra(AbstractService.BROADCAST_EXTRA_SERVICE_RESPONSE);
            if (parcelable instanceof ServiceResponseParcelWrapper) {
                ServiceResponseParcelWrapper wrapper = (ServiceResponseParcelWrapper) parcelable;
                Log.e(TAG, "onReceiveServiceBroadcast", wrapper.getException());
            }
        }
        
        // The pre and post hooks bracket the activity's handler, and only LibActivity instances
        // get them.
        if (activity instanceof LibActivity) {
            ((LibActivity) activity).onPreReceiveServiceBroadcast();
        }
        
        activity.onReceiveServiceBroadcast(context, intent);
        
        if (activity instanceof LibActivity) {
            ((LibActivity) activity).onPostReceiveServiceBroadcast();
        }
    }

}
