/*
 * Lets a caller run a contacts query through its own loading mechanism and return the resulting
 * cursor, instead of querying a ContentResolver directly.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.database.Cursor;
import android.net.Uri;

public interface IUpdateLoaderQuery
{
	/**
	 * Key names, one for each query argument.
	 */
	public static final String UPDATE_LOADER_QUERY_URI = "uri";

	public static final String UPDATE_LOADER_QUERY_PROJECTION = "proj";

	public static final String UPDATE_LOADER_QUERY_SELECTION = "sel";

	public static final String UPDATE_LOADER_QUERY_SELECTION_ARGS = "selArgs";

	public static final String UPDATE_LOADER_QUERY_SORT_ORDER = "sortOrder";

	Cursor onUpdateLoaderQuery(final Uri uri, final String[] projection,
			final String selection, String[] selectionArgs, String sortOrder);
}
