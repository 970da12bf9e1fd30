/*
 * Dialog button handler that ignores which button was pressed and makes the owning message thread
 * screen navigate up.
 */
package app.sms.ui;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    final MessageThreadActivity dialogOwner;

    DialogConfirmListener(MessageThreadActivity owner) {
        this.dialogOwner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogOwner.navigateUp();
    }
}
