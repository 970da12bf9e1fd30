package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.resources2.Drawables;
import app.resources2.Styleables;

/**
 * A button that has two different drawables
 */
public class TwoDrawablesButton extends TouchAwareButton {

	/** The ID of the a-drawable */
	private final int drawableA;

	/** The ID of the b-drawable */
	private final int drawableB;

	/** state: A = 16, B = 17 */
	private byte state = 0;

	/**
	 * Creates a new TwoDrawablesButton
	 * 
	 * @param context
	 */
	public TwoDrawablesButton(Context context) {
		// Both drawables are transparent and no show method runs, so state stays 0 and no
		// background is set until one is called.
		super(context);
        drawableA = Drawables.transparent;
		drawableB = drawableA;
	}

	/**
	 * Creates a new TwoDrawablesButton
	 * 
	 * @param context
	 * @param attrs
	 */
	public TwoDrawablesButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new TwoDrawablesButton
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TwoDrawablesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, Styleables.TwoDrawablesButton);

		// A missing attribute falls back to the transparent drawable.
		drawableA = array.getResourceId(Styleables.TwoDrawablesButton_src_A, Drawables.transparent);
		drawableB = array.getResourceId(Styleables.TwoDrawablesButton_src_B, Drawables.transparent);

		array.recycle();

		// state starts at 0, so this first call always sets the background.
		this.showFirstDrawable();
	}

	public void showFirstDrawable() {
		// 16 and 17 serve only as markers; the check skips re-setting a background that is already
		// shown.
		if (state != 16) {
			state = 16;
			setBackgroundResource(drawableA);
		}
	}

	public void showSecondDrawable() {
		if (state != 17) {
			state = 17;
			setBackgroundResource(drawableB);
		}
	}

}
