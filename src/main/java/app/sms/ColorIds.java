package app.sms;

import de.sydevia.mobile.android.smslib.R;

/**
 * Colour resource ids.
 */
public final class ColorIds
{
	public static final int	text_background_number_sms = R.color.text_background_number_sms;
	public static final int	text_input_error = R.color.text_input_error;
	public static final int	text_lightGrey_halftrans = R.color.text_lightGrey_halftrans;
}
