/*
 * Saves the sender number chosen in a dialog: it shows the number in the sender field and stores
 * it in the private "preferences" file under "senderNumber".
 */
package app.sms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Save newly selected sender number to the preferences.
 */
class SaveSenderNumberListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;

    SaveSenderNumberListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.senderInput.setText(owner.newNumber);
        SharedPreferences.Editor editor = owner.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        editor.putString("senderNumber", owner.newNumber);
        // commit writes synchronously, so the value is stored before the click returns.
        editor.commit();
    }
}
