/*
 * Applies the popup checkbox: it stores the choice, enables or disables BackgroundSMSReceiver to
 * match, and leaves the wake-up option usable only while popups are on.
 */
package de.alritor.mobile.android.sms.activities;

import android.util.Log;
import android.widget.CompoundButton;

import app.messaging.notify.SmsUtils;

import de.alritor.mobile.android.sms.services.BackgroundSMSReceiver;

class SmsPopupEnabledListener implements CompoundButton.OnCheckedChangeListener {

	
	final Settings settings;
	
	SmsPopupEnabledListener(Settings aActivity)
	{
		settings=aActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		settings.preferencesEditor.putBoolean("smsPopupEnabled", arg1);
		settings.preferencesEditor.commit();
		if (arg1) {
			Log.d("SettingsLibActivity", "enabling " + "BackgroundSMSReceiver(APP)");
			SmsUtils.enableReceiver(settings.getApplicationContext(), BackgroundSMSReceiver.class);
		} else {
			Log.d("SettingsLibActivity", "disabling " + "BackgroundSMSReceiver(APP)");
			SmsUtils.disableReceiver(settings.getApplicationContext(), BackgroundSMSReceiver.class);
			// Turning popups off also clears the wake-and-unlock preference and its box.
			// setChecked(false) then fires WakeAndUnlockListener, which commits the same false
			// value again.
			settings.preferencesEditor.putBoolean("smsPopupWakeAndUnlock", false);
			settings.preferencesEditor.commit();
			settings.smsPopupWakeupCheckBox.setChecked(false);
		}
		// This runs in both branches, so the wake-up box is greyed out exactly when popups are
		// off.
		settings.smsPopupWakeupCheckBox.setEnabled(arg1);
	}

	
}
