/*
 * Dialog button handler that closes the owning message activity with no further step, keeping
 * whatever result was set before.
 */
package app.sms.ui;

import android.content.DialogInterface;

/**
 * Finishes the activity when clicked.
 */
class FinishClickListener implements DialogInterface.OnClickListener {
    final AbstractNewMessageActivity owner;

    FinishClickListener(AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }
}
