/*
 * Cancels the new-number dialog, logs the cancel and returns to the choose-sender dialog. Removing
 * the new-number dialog discards the typed text; onPrepareDialog fills the field again on the next
 * showing.
 */
package app.sender.wizard;

import android.content.DialogInterface;

import app.messaging.notify.AppLogger;

/**
 * dialog for new number cancel button click listener
 *
 */
class CancelNewNumberListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    CancelNewNumberListener(AbstractSenderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.logInfo(AbstractSenderWizard.TAG, "cancel");
        wizard.removeDialog(AbstractSenderWizard.DIALOG_NEW_NUMBER);
        wizard.showDialog(AbstractSenderWizard.DIALOG_CHOOSE_SENDER);
    }
}
