/*
 * Records the number marked in the delete-number dialog as the wizard's selectedSender, indexing
 * the same array the dialog lists; the confirmation and the delete request use it.
 */
package app.sender.wizard;

import android.content.DialogInterface;

/**
 * sender number choice listener for delete dialog
 *
 */
class SenderChoiceListener implements DialogInterface.OnClickListener {

    final AbstractSenderWizard wizard;
    final String[] choices;

    SenderChoiceListener(AbstractSenderWizard wizard, String[] choices) {
        this.wizard = wizard;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        wizard.selectedSender = choices[which];
    }
}
