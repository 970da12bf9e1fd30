/*
 * Saves the credentials entered in the dialog and then refreshes the settings screen. It clears
 * the sender input and the verified numbers, copies the fields into the owner and passes them to
 * CredentialLocker. It then reloads them, puts the encrypted username into the username field and
 * shows dialog 5.
 */
package app.sms.ui;

import android.widget.EditText;

import app.messaging.notify.CipherHolder;
import app.messaging.notify.CredentialLocker;

import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

class SyncSettingsRunnable implements Runnable {
    final CredentialsClickListener owner;

    SyncSettingsRunnable(CredentialsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.senderInput.getText().clear();
        VerifiedNumbers.clearVerifiedNumbers(this.owner.owner);
        this.owner.owner.email = this.owner.usernameField.getText().toString();
        this.owner.owner.password = this.owner.passwordField.getText().toString();
        CipherHolder.Cipher2 cipher = CipherHolder.getCipher();
        EditText editText = this.owner.usernameField;
        String str = this.owner.owner.email;
        // The field shows the encrypted username, while the owner keeps the value decrypted from
        // that same string.
        str = cipher.encrypt(str);
        editText.setText(str);
        this.owner.owner.email = cipher.decrypt(str);
        CredentialLocker.storeCredentials(this.owner.owner, this.owner.owner.email, this.owner.owner.password);
        // After reloading, the owner's email is set to whatever CredentialLocker returns.
        CredentialLocker.loadCredentials(this.owner.owner);
        this.owner.owner.email = CredentialLocker.getUsername();
        cipher.encrypt(this.owner.owner.email);
        // The username field ends up holding the encrypted form of the stored username.
        String username = CredentialLocker.getUsername();
        username = cipher.encrypt(username);
        this.owner.usernameField.setText(username);
        this.owner.owner.showFreshDialog(5);
    }
}
