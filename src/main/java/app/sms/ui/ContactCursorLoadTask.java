/*
 * Restarts loader 0 with no arguments, so contacts reload unfiltered; posted from the picker's
 * onResume.
 */
package app.sms.ui;

class ContactCursorLoadTask implements Runnable {
	final ContactSelectionActivity owner;

	ContactCursorLoadTask(ContactSelectionActivity contactselectionactivity) {
		owner = contactselectionactivity;
	}

	@Override
	public void run() {
		owner.getSupportLoaderManager().restartLoader(0, null, owner.cursorCallbacks);
	}

}
