/*
 * Copies the recipients from a conversation snapshot into the thread screen, sets its title and
 * then reloads its data URI.
 */
package app.sms.ui;

import app.data.model.SmsConversation;

class RefreshRunnable implements Runnable {
    final ResultUiThreadCallback owner;
    final SmsConversation snapshot;

    RefreshRunnable(ResultUiThreadCallback owner, SmsConversation snapshot) {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        // Does nothing once the activity is finishing, so the views of a closing screen are left
        // alone.
        if (!owner.outer.isFinishing()) {
            // With a null snapshot the previous names and numbers stay, and the title is set again
            // from them.
            if (this.snapshot != null) {
                owner.outer.receiverNamesText = this.snapshot.getContactNamesJoined();
                owner.outer.receiverNumbers = this.snapshot.getContactNameArray();
            }
            owner.outer.setActionBarTitle(owner.outer.receiverNamesText);
            owner.outer.setupForSms2(owner.outer.dataUri);
        }
    }
}
