/*
 * Dialog button handler that calls the settings screen's applyActionBarSettings, whichever button
 * was pressed.
 */
package app.sms.ui;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    RetryClickListener(SettingsActivityBase owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.applyActionBarSettings();
    }
}
