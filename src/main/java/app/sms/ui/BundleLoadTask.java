/*
 * Restarts loader 0 of the contact picker with the selection bundle built in query, posted to the
 * UI thread; a running load is replaced.
 */
package app.sms.ui;

import android.os.Bundle;

class BundleLoadTask implements Runnable {
	final ContactSelectionActivity owner;

	BundleLoadTask(ContactSelectionActivity contactselectionactivity, Bundle bundle) {
		owner = contactselectionactivity;
		args = bundle;
	}

	final Bundle args;

	@Override
	public void run() {
		owner.getSupportLoaderManager().restartLoader(0, args, owner.cursorCallbacks);
	}

}
