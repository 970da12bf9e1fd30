package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Colour resource ids.
 */
public final class ColorResources
{
	public static final int	black = R.color.black;
	public static final int	button_disabled_textColor = R.color.button_disabled_textColor;
}
