/*
 * Forwards clicks on the cancel button to the login wizard's onCancelClick.
 */
package app.sender.wizard;

import android.view.View;

class LoginCancelClickListener implements View.OnClickListener {
    final AbstractLoginWizard activity;

    LoginCancelClickListener(final AbstractLoginWizard activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.onCancelClick();
    }
}
