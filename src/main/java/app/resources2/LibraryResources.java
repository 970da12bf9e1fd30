package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Resource ids of the library: the action bar logo.
 */
public final class LibraryResources
{
	public static final int	placeholder_library = R.drawable.placeholder_library;
}
