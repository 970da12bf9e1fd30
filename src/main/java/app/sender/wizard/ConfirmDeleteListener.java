/*
 * Moves from the delete-number dialog to the confirmation dialog, which shows the number that
 * SenderChoiceListener stored in selectedSender, or an empty one if none was marked.
 */
package app.sender.wizard;

import android.content.DialogInterface;

/**
 * delete button listener on delete number dialog
 *
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    ConfirmDeleteListener(AbstractSenderWizard owner) {
        wizard = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.removeDialog(AbstractSenderWizard.DIALOG_DELETE_NUMBER);
        wizard.showDialog(AbstractSenderWizard.DIALOG_CONFIRM_DELETE);
    }
}
