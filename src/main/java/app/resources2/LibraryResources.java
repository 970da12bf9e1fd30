package app.resources2;

import de.sydevia.mobile.android.smslib.R;

/**
 * Layout resource ids of the library.
 */
public final class LibraryResources
{
	public static final int	placeholder_library = R.layout.placeholder_library;
}
