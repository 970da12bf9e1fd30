/*
 * Preference listener that writes false back whenever freemessage_mode changes to true. That write
 * fires the listener again, but the value is then false, so nothing happens and it does not loop.
 */
package app.sms.ui;

import android.content.SharedPreferences;

import app.messaging.notify.AppLogger;

/**
 * Turns the free message mode back off whenever it gets enabled.
 */
class FreeMessageModeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SmsApplication owner;

    FreeMessageModeListener(final SmsApplication owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        if ("freemessage_mode".equals(key) && prefs.getBoolean(key, false)) {
            AppLogger.logWarn("SmsLibApplication", "Someone turned on FREE_MESSAGE, will turn it off");
            prefs.edit().putBoolean("freemessage_mode", false).commit();
        }
    }
}
