package app.sms.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.messaging.notify.CipherHolder;
import app.messaging.notify.CredentialLocker;

class SaveNameClickListener implements DialogInterface.OnClickListener {

    final EditText nameField;

    final EditText phoneField;

    final AbstractNewMessageActivity owner;

    SaveNameClickListener(AbstractNewMessageActivity host, EditText e1, EditText e2) {
        this.owner = host;
        this.nameField = e1;
        this.phoneField = e2;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Both fields must be non-empty. If either is empty, the activity closes instead of
        // saving.
        if (nameField.getText().toString().length() > 0 &&
            phoneField.getText().toString().length() > 0) {
            owner.username = nameField.getText().toString();
            owner.password = phoneField.getText().toString();
            CipherHolder.Cipher2 mm = CipherHolder.getCipher();
            String name = owner.username;
            mm.encrypt(name);
            nameField.setText(name);
            owner.username = mm.decrypt(owner.username);
            // The name and phone are stored before the owner is notified through
            // onCredentialsSaved.
            CredentialLocker.storeCredentials(owner, owner.username, owner.password);
            owner.hideKeyboardAndStartSend();
        } else {
            owner.finish();
        }
    }
}
