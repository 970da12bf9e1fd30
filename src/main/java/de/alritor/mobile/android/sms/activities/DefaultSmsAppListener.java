/*
 * Asks the system to make this package the default SMS app when the Settings checkbox is ticked.
 */
package de.alritor.mobile.android.sms.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.CompoundButton;

class DefaultSmsAppListener implements CompoundButton.OnCheckedChangeListener {

	final Settings settings;
	
	DefaultSmsAppListener(Settings aActivity)
	{
		settings = aActivity;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Only a tick acts; unticking sends no request.
		if(arg1) {
			Intent intent =
					new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, settings.getPackageName());
			// Request code 1 makes Settings.onActivityResult lay out the default-SMS and MMS
			// sections again once the system dialog returns.
			settings.startActivityForResult(intent, 1);
		}
	}
}
