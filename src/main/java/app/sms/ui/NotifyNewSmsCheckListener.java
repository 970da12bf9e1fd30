/*
 * Turns the new-SMS notification preference on or off from a checkbox and updates the SMS
 * notification state straight away.
 */
package app.sms.ui;

import android.widget.CompoundButton;

import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;

/**
 * Stores the new SMS notification setting and updates the notification receiver.
 */
class NotifyNewSmsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsActivityBase owner;

    NotifyNewSmsCheckListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Only stages the value in the owner's shared editor; this listener doesn't commit it.
        owner.prefsEditor.putBoolean("notifyNewSms", isChecked);
        if (isChecked) {
            SMSNotificationReceiver.notifyIfPreferenceEnabled(owner);
        } else {
            SMSNotificationReceiver.notifyAsync(owner);
        }
    }
}
