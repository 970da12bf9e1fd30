package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Dimension resource ids.
 */
public final class DimenIds
{
	public static final int	dialog_horizontal_margin = R.dimen.dialog_horizontal_margin;
	public static final int	dialog_min_width = R.dimen.dialog_min_width;
}
