package app.sms.ui;

import android.content.DialogInterface;

/**
 * Every button closes the owning activity. Which button was pressed is ignored.
 */
class CloseClickListener implements DialogInterface.OnClickListener {

    final AbstractNewMessageActivity owner;

    CloseClickListener(AbstractNewMessageActivity host) {
        this.owner = host;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        owner.finish();
    }

}
