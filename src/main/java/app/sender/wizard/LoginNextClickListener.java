/*
 * Wired to the help button; each click calls the login wizard's onHelpClick.
 */
package app.sender.wizard;

import android.view.View;

class LoginNextClickListener implements View.OnClickListener {
    final AbstractLoginWizard activity;

    LoginNextClickListener(final AbstractLoginWizard activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.onHelpClick();
    }
}
