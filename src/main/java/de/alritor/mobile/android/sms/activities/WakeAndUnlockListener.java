/*
 * Saves the wake-and-unlock checkbox state through the editor that Settings shares with
 * SmsPopupEnabledListener, committing on each change.
 */
package de.alritor.mobile.android.sms.activities;

import android.widget.CompoundButton;

class WakeAndUnlockListener implements CompoundButton.OnCheckedChangeListener {

	
	final Settings settings;
	
	WakeAndUnlockListener(Settings aActivity)
	{
		settings = aActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		settings.preferencesEditor.putBoolean("smsPopupWakeAndUnlock", arg1);
		settings.preferencesEditor.commit();
	}

	
}
