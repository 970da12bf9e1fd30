/*
 * Starts the contact picker with request code 0, which onActivityResult matches to reopen the
 * new-number dialog with the picked number.
 */
package app.sender.wizard;

import android.content.DialogInterface;

import app.messaging.notify.ContactsHelper;

class ContactPickListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    ContactPickListener(AbstractSenderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.startActivityForResult(ContactsHelper.createPickContactIntent(), 0);
    }
}
