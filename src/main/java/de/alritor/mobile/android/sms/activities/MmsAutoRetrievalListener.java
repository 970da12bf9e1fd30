/*
 * Writes the MMS auto-retrieval checkbox state into the preferences held by the Settings activity.
 */
package de.alritor.mobile.android.sms.activities;

import android.annotation.SuppressLint;
import android.widget.CompoundButton;

class MmsAutoRetrievalListener implements CompoundButton.OnCheckedChangeListener {

	
	final Settings settings;
	
	MmsAutoRetrievalListener(Settings aActivity)
	{
		settings=aActivity;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// commit() writes synchronously; Settings reads this key with a default of true.
		settings.preferences.edit().putBoolean("mmsAutoRetrieval", arg1).commit();
	}
	
}
