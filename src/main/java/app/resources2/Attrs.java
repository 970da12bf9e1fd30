package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Attribute resource ids.
 */
public final class Attrs
{
	public static final int	popupMenuStyle = R.attr.popupMenuStyle;
}
