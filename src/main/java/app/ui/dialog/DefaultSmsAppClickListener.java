package app.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Asks the system to make this app the default SMS app when the positive button of a {@link DefaultSmsAppDialog} is pressed.
 */
class DefaultSmsAppClickListener implements DialogInterface.OnClickListener {

	/**
	 * The owning fragment, which starts the request and knows the package name.
	 */
	private final DefaultSmsAppDialog dialog;

	DefaultSmsAppClickListener(DefaultSmsAppDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, this.dialog.getPackageName());
		this.dialog.startActivity(intent);
	}
}
