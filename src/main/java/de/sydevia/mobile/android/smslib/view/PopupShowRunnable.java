package de.sydevia.mobile.android.smslib.view;

/**
 * Wrapper für onClick-Methode
 */
class PopupShowRunnable implements Runnable {

	final CapabilitiesActionView popup;

	/**
	 * Creates a new PopupShowRunnable
	 * 
	 * @param popupActionView
	 */
	PopupShowRunnable(CapabilitiesActionView popupActionView) {
		this.popup = popupActionView;
	}

	@Override
	public void run() {
		// onClick toggles the popup, so this opens it only if it is not showing yet and the view
		// has a window.
		popup.onClick(popup.view);
	}
}
