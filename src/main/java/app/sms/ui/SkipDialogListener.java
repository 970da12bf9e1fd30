/*
 * Dialog click listener that performs no action for any selection, so choosing it leaves the
 * thread activity untouched.
 */
package app.sms.ui;

import android.content.DialogInterface;

class SkipDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    SkipDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        // intentionally empty
    }
}
