package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Button, der Eingaben verarbeiten kann
 */
public class TouchAwareButton extends Button {

	/** Touch-Listener */
	private OnTouchListener touchListener;

	/**
	 * Creates a new TouchAwareButton
	 * 
	 * @param context
	 */
	public TouchAwareButton(Context context) {
		super(context);
	}

	/**
	 * Creates a new TouchAwareButton
	 * 
	 * @param context
	 * @param attrs
	 */
	public TouchAwareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new TouchAwareButton
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TouchAwareButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The listener sees each event before the button does; returning true consumes it, so no
		// press state or click follows.
		if (touchListener != null && touchListener.onTouch(this, event))
			return true;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// Clicks are refused when the button is not clickable or is disabled, even when
		// performClick is called from code.
		if (!isClickable() || !isEnabled())
			return false;
		else
			return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		if (!isLongClickable() || !isEnabled())
			return false;
		else
			return super.performLongClick();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Not registered with super, so the listener is called once per event, from
		// dispatchTouchEvent only.
		super.setOnTouchListener(null);
		// null entfernt den Listener
		touchListener = l != null ? new TouchListenerWrapper(this, l) : null;
	}
}
