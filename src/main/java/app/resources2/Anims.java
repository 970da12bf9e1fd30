package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Animation resource ids.
 */
public final class Anims
{
	public static final int	rotate_ccw = R.anim.rotate_ccw;
}
