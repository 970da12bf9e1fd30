/*
 * Tells the list view that a focusable view, itself, is now available.
 */
package app.sms.ui;

class FocusNotifier implements Runnable {
	final ListBaseActivity owner;

	FocusNotifier(ListBaseActivity listbaseactivity) {
		owner = listbaseactivity;
	}

	@Override
	public void run() {
		owner.listView.focusableViewAvailable(owner.listView);
	}

}
