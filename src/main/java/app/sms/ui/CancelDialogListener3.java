/*
 * When the dialog is cancelled, for example with back, it reopens the host's sender dialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

class CancelDialogListener3 implements DialogInterface.OnCancelListener {
	final SettingsActivityBase host;

	CancelDialogListener3(SettingsActivityBase activity) {
		host = activity;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		host.showSenderDialog();
	}
}
