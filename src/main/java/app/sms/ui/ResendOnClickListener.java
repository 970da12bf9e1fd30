package app.sms.ui;

import android.content.DialogInterface;

/**
 * Shows the transmittal dialog (5) again and calls getCapabilitiesText, whichever button was
 * pressed.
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
