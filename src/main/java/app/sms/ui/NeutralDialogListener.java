/*
 * Dialog button listener that does nothing when the button is pressed, whichever button is passed
 * in.
 */
package app.sms.ui;

import android.content.DialogInterface;

class NeutralDialogListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;

    NeutralDialogListener(final MessageThreadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int button) {
        // intentionally empty
    }
}
