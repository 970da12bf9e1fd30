/*
 * Dialog button handler that passes the click on to the activity's sendOrFinish, so the confirming
 * choice carries on with the pending step.
 */
package app.sms.ui;

import android.content.DialogInterface;

/**
 * Performs the pending action when clicked.
 */
class ConfirmActionClickListener implements DialogInterface.OnClickListener {
    final AbstractNewMessageActivity owner;

    ConfirmActionClickListener(AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.sendOrFinish();
    }
}
