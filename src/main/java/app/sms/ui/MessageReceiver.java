/*
 * Callback contract for receiving a multi-recipient SMS together with its Context.
 */
package app.sms.ui;

import android.content.Context;

import app.data.model.SmsMultiRecipients;

public interface MessageReceiver {
    void onMessage(Context context, SmsMultiRecipients smsMultiRecipients);
}
