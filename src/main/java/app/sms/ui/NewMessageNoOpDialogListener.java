/*
 * A dialog button handler for the new-message screen whose empty body leaves the click to the
 * dialog's own dismissal.
 */
package app.sms.ui;

import android.content.DialogInterface;

class NewMessageNoOpDialogListener implements DialogInterface.OnClickListener
{
    final AbstractNewMessageActivity owner;

    NewMessageNoOpDialogListener(AbstractNewMessageActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
