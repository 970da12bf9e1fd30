/*
 * Records the vibration checkbox in the owner's shared preferences editor under "vibration"; the
 * value is only staged there, because this listener doesn't commit it.
 */
package app.sms.ui;

import android.widget.CompoundButton;

/**
 * Change vibration notification setting.
 */
class VibrationCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsActivityBase owner;

    VibrationCheckListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        owner.prefsEditor.putBoolean("vibration", isChecked);
    }
}
