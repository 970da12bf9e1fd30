/*
 * Handles the verify button: marks no error as shown, then has the verification activity submit
 * the typed code behind progress dialog 3.
 */
package app.sender.wizard;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {

    final AbstractVerificationActivity activity;

    SubmitClickListener(AbstractVerificationActivity activity) {this.activity = activity;}

    @Override
    public void onClick(View v) {
        activity.errorShown = false;
        activity.applyActionBarSettings();
    }
}
