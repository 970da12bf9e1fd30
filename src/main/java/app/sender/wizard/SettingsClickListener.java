/*
 * Handles the permission wizard's settings button by passing the wizard to
 * SmsUtils.minimizeActivity, without changing the permission mode.
 */
package app.sender.wizard;

import android.view.View;

import app.messaging.notify.SmsUtils;

class SettingsClickListener implements View.OnClickListener {
    final AbstractPermissionWizard wizard;

    SettingsClickListener(AbstractPermissionWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onClick(View v) {
        SmsUtils.minimizeActivity(wizard);
    }
}
