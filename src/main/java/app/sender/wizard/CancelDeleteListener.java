/*
 * Cancels the delete-number dialog and returns to the choose-sender dialog, removing the delete
 * dialog so its list is rebuilt from the current numbers.
 */
package app.sender.wizard;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    CancelDeleteListener(AbstractSenderWizard owner) {
        wizard = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.removeDialog(AbstractSenderWizard.DIALOG_DELETE_NUMBER);
        wizard.showDialog(AbstractSenderWizard.DIALOG_CHOOSE_SENDER);

    }
}
