/*
 * Forwards clicks on the set-default button to the wizard's openDefaultSmsSettings.
 */
package app.sender.wizard;

import android.view.View;

class DefaultSmsClickListener implements View.OnClickListener {
    final DefaultSmsWizard activity;
    DefaultSmsClickListener(final DefaultSmsWizard activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View e) {
        activity.openDefaultSmsSettings();
    }
}
