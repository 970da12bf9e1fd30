/*
 * Replaces the click handling of the positive button once the new-number dialog is shown, because
 * the button exists only then; the new handler validates the input and keeps the dialog open on
 * errors.
 */
package app.sender.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * show listener for new number dialog
 *
 */
class NewNumberShowListener implements DialogInterface.OnShowListener {

    final AbstractSenderWizard wizard;

    NewNumberShowListener(AbstractSenderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new NumberValidateListener(this, dialog));
    }

}
