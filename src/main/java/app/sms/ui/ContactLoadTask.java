/*
 * Restarts loader 0 without arguments when getCursor is asked; the cursor arrives later through
 * cursorCallbacks.
 */
package app.sms.ui;

class ContactLoadTask implements Runnable {
	final ContactSelectionActivity owner;

	ContactLoadTask(ContactSelectionActivity contactselectionactivity) {
		owner = contactselectionactivity;
	}

	@Override
	public void run() {
		owner.getSupportLoaderManager().restartLoader(0, null, owner.cursorCallbacks);
	}

}
