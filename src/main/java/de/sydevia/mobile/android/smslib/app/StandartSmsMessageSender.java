/*
 * Sends an outgoing message by one of two routes: a message to be saved first is marked as outbox,
 * announced by a broadcast under the app's broadcast permission and left to the outbox service;
 * any other is marked as sending and handed whole to the send service.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.model.SMSMultiRecipients;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.Log;

public class StandartSmsMessageSender implements ISmsMessageSender {

    private static final String TAG = "StandartSmsMessageSender";

    public void sendSmsMessage(Context context, SMSMultiRecipients sms) {
        Log.v(TAG, "sending "+sms.toString());
        
        // The message's own flag picks the route, and only the outbox route sends the broadcast.
        if (sms.isSaveBeforeSend()) {
            // set status
            sms.updateStatus(context, SMS.SMSType.OUTBOX);
            // send broadcast
            Intent sendingBroadcast = new Intent (ApplicationConstants.getInstance().getSmsMessageSendingBroadcast());
            context.sendBroadcast(sendingBroadcast, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));

            // No message is attached here; the service is only told to send what the outbox holds.
            context.startService(new Intent(BackgroundActivityService.ACTION_SEND_MESSAGES_FROM_OUTBOX));
        } else {
            // set status
            sms.updateStatus(context, SMS.SMSType.SENDING);
            
            // send sms with service
            Intent sendservice = new Intent(SMSSendService.ACTION_SEND_SMS);
            sendservice.putExtra(SMSSendService.EXTRA_SEND_SMS, sms);
            context.startService(sendservice);
        }
    }
}
