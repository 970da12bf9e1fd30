/*
 * On any button of a dialog, asks the sender wizard it holds to show dialog id 3.
 */
package app.sender.wizard;

import android.content.DialogInterface;

class ShowDialogClickListener implements DialogInterface.OnClickListener {
    final AbstractSenderWizard activity;

    ShowDialogClickListener(final AbstractSenderWizard activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(3);
    }
}
