/*
 * Dialog button handler that makes the owning settings screen show dialog 2 again through
 * showFreshDialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    CancelClickListener(SettingsActivityBase owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.showFreshDialog(2);
    }
}
