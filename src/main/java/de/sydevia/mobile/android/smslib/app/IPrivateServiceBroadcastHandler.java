/*
 * Handler that states which broadcast actions it handles privately and receives service
 * broadcasts.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;

public interface IPrivateServiceBroadcastHandler {
    public boolean isHandleBroadcastPrivately(String action);

    public void onReceiveServiceBroadcast(final Context context, final Intent intent);

}
