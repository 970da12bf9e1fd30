/*
 * Forwards clicks on the submit button to the login wizard's submitLogin, starting a login.
 */
package app.sender.wizard;

import android.view.View;

class LoginSubmitClickListener implements View.OnClickListener {
    final AbstractLoginWizard activity;

    LoginSubmitClickListener(final AbstractLoginWizard activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.submitLogin();
    }
}
