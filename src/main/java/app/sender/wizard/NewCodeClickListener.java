/*
 * Handles the new-code button: clears any shown code error, shows progress dialog 0 and has the
 * activity request a fresh code, whose SUBMIT_NUMBER response later removes the dialog.
 */
package app.sender.wizard;

import android.view.View;

import app.messaging.notify.AppLogger;

class NewCodeClickListener implements View.OnClickListener {
    
    final AbstractVerificationActivity activity;

    NewCodeClickListener(AbstractVerificationActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        activity.errorShown = false;
        activity.codeInput.setError(null);
        AppLogger.logInfo("AbstractLoginWizardVerification", "getNewCode");
        activity.showDialog(0);
        activity.requestNewCode();
    }
}
