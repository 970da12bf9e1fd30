/*
 * Sends an SMS message to the recipients held in an SMSMultiRecipients.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;

import de.sydevia.mobile.android.smslib.model.SMSMultiRecipients;

public interface ISmsMessageSender {
    void sendSmsMessage(Context context, SMSMultiRecipients receiver);
}
