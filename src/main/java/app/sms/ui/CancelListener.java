package app.sms.ui;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

    final SettingsActivityBase owner;

    CancelListener(SettingsActivityBase settingsActivityBase) {
        this.owner = settingsActivityBase;
    }

    /**
     * Cancelling passes on newNumber, just like ReloadClickListener's button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        owner.onNumberAdded(owner.newNumber);
    }
}
