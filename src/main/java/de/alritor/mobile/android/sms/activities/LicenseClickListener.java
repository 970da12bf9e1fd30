/*
 * Opens LicenseActivity from the Settings screen when the license button is clicked, building the
 * intent with the application context.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Intent;
import android.view.View;

class LicenseClickListener implements View.OnClickListener {

	final Settings settings;
	
	LicenseClickListener(Settings aActivity) {
		settings=aActivity;
	}

	@Override
	public void onClick(View arg0) {
		Intent intent = new Intent(settings.getApplicationContext(),LicenseActivity.class);
		settings.startActivity(intent);
	}

	
}
