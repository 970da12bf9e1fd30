/*
 * Result callback for a free-message unregister that logs the outcome and clears the
 * force_unregister_freemessage preference.
 */
package app.sms.ui;

import app.messaging.notify.AppLogger;
import app.messaging.notify.Callback;

class UnregisterCallback implements Callback<Boolean> {
	final SplashLibActivity activity;

	UnregisterCallback(final SplashLibActivity activity) {
		this.activity = activity;
	}

	public void onResult(final Boolean success) {
		AppLogger.logVerbose("SplashscreenLibActivity", "unregister finish: " + success);
		// Cleared whether success is true, false or null; commit writes synchronously.
		activity.preferences.edit().putBoolean("force_unregister_freemessage", false).commit();
	}
}
