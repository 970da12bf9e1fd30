package app.sender.wizard;

import android.content.DialogInterface;

/**
 * sender number delete confirmation listener
 *
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    DeleteConfirmListener(AbstractSenderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before the request so onNumberDeleted treats the response as a user deletion.
        wizard.deleteConfirmed = true;
        // The dialog is built again for the next number chosen.
        wizard.removeDialog(AbstractSenderWizard.DIALOG_CONFIRM_DELETE);
        wizard.applyActionBarSettings();
    }
}
