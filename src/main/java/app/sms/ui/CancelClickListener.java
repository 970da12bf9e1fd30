package app.sms.ui;

import android.content.DialogInterface;

/**
 * Cancels the current step and shows the activity's dialog 2 again.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final SettingsActivity owner;

    CancelClickListener(SettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.showFreshDialog(this.owner, 2);
    }
}
