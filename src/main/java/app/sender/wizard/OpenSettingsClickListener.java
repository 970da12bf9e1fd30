/*
 * Minimizes the default SMS wizard through SmsUtils.minimizeActivity instead of opening the system
 * prompt.
 */
package app.sender.wizard;

import android.view.View;

import app.messaging.notify.SmsUtils;

class OpenSettingsClickListener implements View.OnClickListener {
    final DefaultSmsWizard activity;
    OpenSettingsClickListener(final DefaultSmsWizard activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View e) {
        SmsUtils.minimizeActivity(activity);
    }
}
