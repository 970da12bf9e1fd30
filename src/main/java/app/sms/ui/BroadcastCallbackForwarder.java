/*
 * Adapter that hands each action received through the ActionReceiver interface straight to
 * BaseActivity.handleServiceBroadcast, passing the same context and intent.
 */
package app.sms.ui;

import android.content.Context;
import android.content.Intent;

class BroadcastCallbackForwarder implements ActionReceiver {
    final BaseActivity outer;

    BroadcastCallbackForwarder(BaseActivity outer) {
        this.outer = outer;
    }


    @Override
    public void onAction(Context context, Intent intent) {
        outer.handleServiceBroadcast(context, intent);
    }
}
