/*
 * Handles every touch before normal dispatch: a listener passed to setOnTouchListener is wrapped
 * and kept privately instead of being registered with the superclass, and dispatchTouchEvent
 * offers each event to it first. Click and long click run only when the view is enabled and
 * clickable or long-clickable.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * <p>A subclass of Button that tries to always be touchable even if the click listener set is not clickable.</p>
 */
public class ButtonAlwaysTouchable extends Button {

	private OnTouchListener mOnTouchListener;
	
	public ButtonAlwaysTouchable(Context context) {
		super(context);
	}
	
	public ButtonAlwaysTouchable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ButtonAlwaysTouchable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setOnTouchListener(final OnTouchListener listener) {
		// Clears any listener held by the superclass, so only the wrapped listener runs, from
		// dispatchTouchEvent.
		super.setOnTouchListener(null);
		
		/* overwrite the real listener */
		mOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return listener != null && listener.onTouch(v, event);
			}
		};
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// When the wrapped listener returns true, the event skips the normal Button dispatch; with
		// no listener set, every event falls through.
		return (mOnTouchListener != null) && mOnTouchListener.onTouch(this, event) ? true : 
			super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean performClick() {
		// Suppresses clicks while the button is disabled or not clickable, returning false so
		// callers see the click as unhandled.
		if (isClickable() && isEnabled()) {
			return super.performClick();
		} else {
			return false;
		}
	}
	
	@Override
	public boolean performLongClick() {
		if (isLongClickable() && isEnabled()) {
			return super.performLongClick();
		} else {
			return false;
		}
	}
	

}
