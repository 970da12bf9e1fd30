package app.sms;

import de.sydevia.mobile.android.smslib.R;

/**
 * Drawable resource ids.
 */
public final class DrawableIds
{
	public static final int	timer_inactive = R.drawable.timer_inactive;
	public static final int	timer_set = R.drawable.timer_set;
}
