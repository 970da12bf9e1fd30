/*
 * Deletes the conversation whose threadId is in the dialog arguments, reading 0 if the key is
 * missing, then dismisses dialog 103, the id that ChooseRecipientListener opens.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.View;

/**
 * Deletes the SMS thread given in the dialog arguments.
 */
class ThreadDeleteListener implements View.OnClickListener {
    private final HomeOverviewActivity activity;
    private final Bundle args;

    ThreadDeleteListener(final HomeOverviewActivity activity, final Bundle args) {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void onClick(final View view) {
        this.activity.deleteConversation(this.args.getLong("threadId"));
        this.activity.dismissDialogSafely(103);
    }
}
