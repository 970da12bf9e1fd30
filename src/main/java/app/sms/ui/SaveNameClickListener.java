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
            owner.enteredName = nameField.getText().toString();
            owner.enteredPhone = phoneField.getText().toString();
            CipherHolder.TextCipher mm = CipherHolder.getCipher();
            String name = owner.enteredName;
            mm.encrypt(name);
            nameField.setText(name);
            owner.enteredName = mm.decrypt(owner.enteredName);
            // The name and phone are stored before the owner is notified through
            // onCredentialsSaved.
            CredentialLocker.storeCredentials(owner, owner.enteredName, owner.enteredPhone);
            owner.onCredentialsSaved();
        } else {
            owner.finish();
        }
    }
}
