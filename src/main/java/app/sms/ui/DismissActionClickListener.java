/*
 * Dialog button handler that, like ConfirmActionClickListener, sends the click on to the
 * activity's sendOrFinish.
 */
package app.sms.ui;

import android.content.DialogInterface;

/**
 * Performs the pending action when clicked.
 */
class DismissActionClickListener implements DialogInterface.OnClickListener {
    final AbstractNewMessageActivity owner;

    DismissActionClickListener(AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.sendOrFinish();
    }
}
