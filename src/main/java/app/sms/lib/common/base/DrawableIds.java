package app.sms.lib.common.base;

import de.sydevia.mobile.android.smslib.R;

/**
 * Drawable resource ids.
 */
public final class DrawableIds
{
	public static final int	icon_notification = R.drawable.icon_notification;
}
