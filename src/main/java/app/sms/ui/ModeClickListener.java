package app.sms.ui;

import android.content.DialogInterface;

/**
 * Shows dialog 0 of the settings activity when clicked.
 */
class ModeClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    ModeClickListener(SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.showFreshDialog(0);
    }
}
