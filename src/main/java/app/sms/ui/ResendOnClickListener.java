package app.sms.ui;

import android.content.DialogInterface;

/**
 * Sets step 5 and calls getCapabilitiesText, whichever button was pressed.
 */
class ResendOnClickListener implements DialogInterface.OnClickListener {
	final SettingsActivityBase owner;

	ResendOnClickListener(SettingsActivityBase activity) {
		owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		owner.showFreshDialog(5);
		owner.getCapabilitiesText();
	}
}
