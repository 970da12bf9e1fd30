/*
 * Handles the add button of the choose-sender dialog. It removes that dialog, so its list is
 * rebuilt on the next opening, and then opens the new-number dialog.
 */
package app.sender.wizard;

import android.content.DialogInterface;

/**
 * add button listener on choose sender dialog
 *
 */
class AddNumberListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    AddNumberListener(AbstractSenderWizard owner) {
        this.wizard = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.removeDialog(AbstractSenderWizard.DIALOG_CHOOSE_SENDER);
        wizard.showDialog(AbstractSenderWizard.DIALOG_NEW_NUMBER);
    }
}
