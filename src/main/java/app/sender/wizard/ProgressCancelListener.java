/*
 * Cancelling the login progress dialog ends the attempt through cancelLogin, which reloads the
 * stored fields.
 */
package app.sender.wizard;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final AbstractLoginWizard activity;

    ProgressCancelListener(final AbstractLoginWizard activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.cancelLogin();
    }
}
