/*
 * Holds string constants named for a loader's URI, projection, selection, selection arguments and
 * sort order; the private constructor stops instantiation.
 */
package de.sydevia.mobile.android.smslib.util;

public class LoaderHelper {

	public static final String LOADER_DATA_URI = "loaderUri";
	public static final String LOADER_DATA_PROJECTION = "loaderProjection";
	public static final String LOADER_DATA_WHERE = "loaderWhere";
	public static final String LOADER_DATA_WHERE_ARGS = "loaderWhereArgs";
	public static final String LOADER_DATA_ORDER = "loaderOrder";

	private LoaderHelper() {

	}

}
