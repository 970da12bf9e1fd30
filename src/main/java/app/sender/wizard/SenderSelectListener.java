/*
 * Applies the row picked in the choose-sender dialog to the input and the pending sender,
 * refreshes the submit button, and removes the dialog so its choices are rebuilt on the next
 * opening.
 */
package app.sender.wizard;

import android.content.DialogInterface;

/**
 * selection confirmed listener on choose sender dialog
 *
 */
class SenderSelectListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;

    SenderSelectListener(AbstractSenderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            wizard.pendingSender = wizard.senderChoices.get(which);
            wizard.setInputText(wizard.pendingSender);
        } catch (ArrayIndexOutOfBoundsException e) {
            wizard.setInputText("");
            wizard.pendingSender = null;
        }
        // Runs after either branch, so the button matches the field's new text.
        wizard.updateSubmitButton();
        wizard.removeDialog(AbstractSenderWizard.DIALOG_CHOOSE_SENDER);
    }
}
