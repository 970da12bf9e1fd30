/*
 * Opens the choose-sender dialog for taps on the number field or the sender button, after dropping
 * input focus and hiding the status message.
 */
package app.sender.wizard;

import android.view.View;

class OpenDialogListener implements View.OnClickListener {

    final AbstractSenderWizard wizard;

    OpenDialogListener(AbstractSenderWizard owner) {
        wizard = owner;
    }

    @Override
    public void onClick(View v) {
        wizard.findNumberInput().clearFocus();
        wizard.statusView.setVisibility(View.GONE);
        wizard.showDialog(AbstractSenderWizard.DIALOG_CHOOSE_SENDER);
    }

}
