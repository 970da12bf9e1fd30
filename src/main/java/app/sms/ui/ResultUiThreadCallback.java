/*
 * Receives a conversation result on whatever thread calls onResult, then posts a RefreshRunnable
 * for it to the activity's UI thread.
 */
package app.sms.ui;

import app.data.model.SmsConversation;

class ResultUiThreadCallback implements ResultCallback {
    final MessageThreadActivity outer;

    ResultUiThreadCallback(MessageThreadActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void onResult(SmsConversation smsConversation) {
        outer.runOnUiThread(new RefreshRunnable(this, smsConversation));
    }
}
