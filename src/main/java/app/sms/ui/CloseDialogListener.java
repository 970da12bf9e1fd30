/*
 * Dialog click listener whose click takes no action for any selection, so pressing it changes
 * nothing in the thread activity.
 */
package app.sms.ui;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    CloseDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        // intentionally empty
    }
}
