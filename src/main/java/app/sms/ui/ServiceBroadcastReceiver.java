/*
 * Receives registered service broadcasts. It gives each intent to the optional listener first,
 * logs the error details of exceptional responses, and then forwards the intent to the target's
 * onAction. For BaseActivity targets, that call is wrapped in beginServiceReceive and
 * endServiceReceive, so an onAction override that skipped super throws IllegalStateException.
 */
package app.sms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.messaging.notify.AppLogger;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceResponseParcel;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

    private final IntentSender target;
    private final ActionReceiver listener;

    public ServiceBroadcastReceiver(IntentSender target, ActionReceiver listener) {
        this.target = target;
        this.listener = listener;
    }

    /**
     * Collects the service response and propagates to any extended listeners
     * before forwarding the broadcast to the activity.
     */
    @Override
    public void onReceive(Context context, Intent service) {
        ActionReceiver listener = this.listener;
        // BaseActivity passes a null listener when it has no capabilities menu, and then only the
        // target is notified.
        if (null != listener) {
            listener.onAction(context, service);
        }

        final boolean exceptionalResponse = service.getBooleanExtra(
                AbstractService.broadcastResponseExceptionalExtra, false);
        if (exceptionalResponse) {
            final String tag = "LibActivityServiceBroadcastReceiver";
            AppLogger.logWarn(tag,
                    "onReceiveServiceBroadcast exceptional service response");
            final Parcelable responseParcel = service
                    .getParcelableExtra(AbstractService.broadcastResponseExtra);
            // Error details are logged only when the response parcel is a ServiceResponseParcel;
            // otherwise just the warning remains.
            if (responseParcel instanceof ServiceResponseParcel) {
                ServiceResponseParcel responseDetails = (ServiceResponseParcel)responseParcel;
                AppLogger.logDebugWithError(tag,
                        "onReceiveServiceBroadcast", responseDetails.getError());
            }
        }
        IntentSender sender = target;
        if (sender instanceof BaseActivity) {
            ((BaseActivity)sender).beginServiceReceive();
        }
        target.onAction(context, service);
        if (sender instanceof BaseActivity) {
            ((BaseActivity)sender).endServiceReceive();
        }
    }
}
