package app.sms.client.core.base;

import de.sydevia.mobile.android.smslib.R;

/**
 * Colour resource ids.
 */
public final class ColorIds
{
	public static final int	error_red = R.color.error_red;
	public static final int	text_grey = R.color.text_grey;
}
