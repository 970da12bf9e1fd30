/*
 * Dialog click listener that takes no action for any selection, leaving the dialog's own behaviour
 * unchanged.
 */
package app.sms.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    DismissDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        // intentionally empty
    }
}
