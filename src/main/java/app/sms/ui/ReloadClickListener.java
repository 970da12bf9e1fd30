package app.sms.ui;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {

    final SettingsActivityBase owner;

    ReloadClickListener(SettingsActivityBase settingsActivityBase) {
        this.owner = settingsActivityBase;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Passes on the owner's current newNumber, the same action CancelListener takes on cancel.
        owner.onNumberAdded(owner.newNumber);
    }
}
