/*
 * Wraps a touch listener for TouchAwareButton, keeping the button alongside it and forwarding each
 * event unchanged.
 */
package de.sydevia.mobile.android.smslib.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Wrapper für Touch-Listener
 */
class TouchListenerWrapper implements View.OnTouchListener {

	final TouchAwareButton button;
	final View.OnTouchListener listener;

	/**
	 * Creates a new TouchListenerWrapper
	 * 
	 * @param button
	 * @param listener
	 */
	TouchListenerWrapper(final TouchAwareButton button, final View.OnTouchListener listener) {
		this.button = button;
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The result decides whether TouchAwareButton treats the event as consumed.
		return this.listener.onTouch(v, event);
	}

}
