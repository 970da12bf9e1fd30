package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class ClearSenderClickListener implements DialogInterface.OnClickListener {

    final AbstractNewMessageActivity owner;

    ClearSenderClickListener(AbstractNewMessageActivity host) {
        this.owner = host;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // commit writes synchronously, so the sender number is already removed when the settings
        // screen starts.
        final Intent intent = new Intent(owner, SettingsActivityBase.class);
        SharedPreferences.Editor settings = owner.preferences.edit();
        settings.remove("senderNumber");
        settings.commit();
        owner.startActivity(intent);
    }
}
