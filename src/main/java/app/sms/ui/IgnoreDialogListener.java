/*
 * Dialog click listener that ignores the chosen item and performs no work, so the dialog's own
 * handling alone decides what follows.
 */
package app.sms.ui;

import android.content.DialogInterface;

class IgnoreDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    IgnoreDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        // intentionally empty
    }
}
