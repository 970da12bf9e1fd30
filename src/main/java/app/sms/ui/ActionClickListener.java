package app.sms.ui;

import android.content.DialogInterface;

/**
 * Any button of the dialog confirms the pending action on the owner.
 */
class ActionClickListener implements DialogInterface.OnClickListener {

    final AbstractNewMessageActivity owner;

    ActionClickListener(AbstractNewMessageActivity host) {
        this.owner = host;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.sendOrFinish();
    }

}
