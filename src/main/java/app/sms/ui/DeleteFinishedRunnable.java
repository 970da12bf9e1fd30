/*
 * Points the owning thread screen at the conversation URI for the deleted row's id and clears its
 * freemessage flag; RowDeleteCallback posts it through handler3.
 */
package app.sms.ui;

import android.content.ContentUris;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

class DeleteFinishedRunnable implements Runnable {
    final RowDeleteCallback pending;

    DeleteFinishedRunnable(RowDeleteCallback pending) {
        this.pending = pending;
    }

    @Override
    public void run() {
        pending.owner.setupForSms2(ContentUris.withAppendedId(SmsQueries.conversationUri, pending.rowId));
        pending.owner.isFreemessageThread = false;
    }
}
