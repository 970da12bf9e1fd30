package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Drawable resource ids.
 */
public final class Drawables
{
	public static final int	transparent = R.drawable.transparent;
}
