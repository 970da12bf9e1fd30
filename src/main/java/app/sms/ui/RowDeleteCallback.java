/*
 * Completion callback for deleting a thread row. It ignores the Void result and posts a
 * DeleteFinishedRunnable carrying this row id to the owner's handler3.
 */
package app.sms.ui;

import app.messaging.notify.Callback;

class RowDeleteCallback implements Callback<Void> {
    final MessageThreadActivity owner;
    final long rowId;

    RowDeleteCallback(MessageThreadActivity owner, long rowId) {
        this.owner = owner;
        this.rowId = rowId;
    }

    @Override
    public void onResult(Void input) {
        this.owner.handler3.post(new DeleteFinishedRunnable(this));
    }
}
