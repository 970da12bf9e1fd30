/*
 * Receives a single SmsConversation result.
 */
package app.sms.ui;

import app.data.model.SmsConversation;

public interface ResultCallback {
void onResult(SmsConversation conversation);
}
