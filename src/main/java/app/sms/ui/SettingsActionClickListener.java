/*
 * Dialog button handler that opens the sender dialog through the owner's showSenderDialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

/**
 * Shows the sender dialog when clicked.
 */
class SettingsActionClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    SettingsActionClickListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.showSenderDialog();
    }
}
