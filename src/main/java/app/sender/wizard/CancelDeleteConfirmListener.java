/*
 * Backs out of the delete confirmation to the delete-number dialog; removing the confirmation lets
 * its message be rebuilt for the next number marked.
 */
package app.sender.wizard;

import android.content.DialogInterface;

/**
 * sender number delete cancel listener
 *
 */
class CancelDeleteConfirmListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    CancelDeleteConfirmListener(AbstractSenderWizard owner) {
        wizard = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.removeDialog(AbstractSenderWizard.DIALOG_CONFIRM_DELETE);
        wizard.showDialog(AbstractSenderWizard.DIALOG_DELETE_NUMBER);
    }
}
