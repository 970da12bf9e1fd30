package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import app.resources2.Styleables;

/**
 * TextView that has two states (displaying different colors)
 */
public class TwoStateTextView extends TextView {

	/** Byte that represents the state. A = 0, B = 1, */
	private byte state;

	/** color for state A */
	private final int colorStateA;

	/** color for state B */
	private final int colorStateB;

	/**
	 * Creates a new TwoStateTextView
	 * 
	 * @param context
	 */
	public TwoStateTextView(Context context) {
		// Both colors are black and neither is applied here, so the text keeps the TextView's own
		// color until a show method is called.
		super(context);

		colorStateA = Color.BLACK;
		colorStateB = Color.BLACK;
	}

	/**
	 * Creates a new TwoStateTextView
	 * 
	 * @param context
	 * @param attrs
	 */
	public TwoStateTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates a new TwoStateTextView
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TwoStateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, Styleables.TwoStateTextView);

		// Unset attributes fall back to black, so with neither attribute set the two states look
		// the same.
		colorStateA = array.getColor(Styleables.TwoStateTextView_textColor_stateA, Color.BLACK);
		colorStateB = array.getColor(Styleables.TwoStateTextView_textColor_stateB, Color.BLACK);

		array.recycle();

		// Applied during construction, so any textColor from XML is replaced by the state A color.
		this.showPrimaryState();
	}

	/**
	 * Sets the color to color-state A
	 */
	public void showPrimaryState() {
		// The color is applied on every call, even when the view is already in state A.
		state =  0;
		setTextColor(colorStateA);
	}

	/**
	 * Sets the color to color-state B
	 */
	public void showSecondaryState() {
		state =  1;
		setTextColor(colorStateB);
	}
}
