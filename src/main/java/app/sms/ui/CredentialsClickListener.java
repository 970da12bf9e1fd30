/*
 * Handles confirmation of the username and password dialog on the settings screen. If either field
 * is empty, a toast is shown. Otherwise, with a network available, it posts SyncSettingsRunnable
 * to the owner's handler and starts the authentication action. Without a network, it shows the
 * owner's no-network dialog.
 */
package app.sms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import app.resources2.StringResources;

import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

class CredentialsClickListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase owner;
    final EditText usernameField;
    final EditText passwordField;

    CredentialsClickListener(SettingsActivityBase owner, EditText usernameField, EditText passwordField) {
        this.owner = owner;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.usernameField.getText().length() == 0 || this.passwordField.getText().length() == 0) {
            // 1 is Toast.LENGTH_LONG; nothing is stored when either field is empty.
            Toast.makeText(this.owner, this.owner.getString(StringResources.settings_missing_credentials_message), 1).show();
        } else if (this.owner.isNetworkAvailable()) {
            // The credentials are stored by the posted runnable, not in this method.
            this.owner.handler.post(new SyncSettingsRunnable(this));
            this.owner.startService(new Intent(SmsSendService.authenticationAction));
        } else {
            this.owner.showNoNetworkDialog();
        }
    }
}
