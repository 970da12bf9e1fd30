/*
 * Dialog click listener that ignores which button was pressed and takes no action, leaving any
 * closing to the dialog itself.
 */
package app.sms.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    CancelDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int button) {
        // intentionally empty
    }
}
