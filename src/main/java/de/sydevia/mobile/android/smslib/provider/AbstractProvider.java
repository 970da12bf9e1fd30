package de.sydevia.mobile.android.smslib.provider;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.sydevia.mobile.android.smslib.util.DatabaseHelper;

/**
 * A general ContentProvider
 */
public abstract class AbstractProvider extends ContentProvider
{
	/**
	 * Base ContentProvider. Subclasses register ONE_ITEM and MANY_ITEMS codes in
	 * onPrepareUriMatcher.
	 */
	protected static final String TAG = "AbstractProvider";

	/** URI ends with an ID (like 23) so it matches to just a single item */
	protected static final int ONE_ITEM = 2;

	/** URI matches to many items */
	protected static final int MANY_ITEMS = 1;

	protected SQLiteDatabase database;

	private DatabaseHelper dbHelper;

	/**
	 * Matches codes for 'ONE_ITEM' and 'MANY_ITEMS'
	 */
	private UriMatcher uriMatcher;

	@Override
	public boolean onCreate()
	{
		dbHelper = new DatabaseHelper(getContext());

		// If a subclass overrides getUriMatcher to return its own matcher, onPrepareUriMatcher is
		// never called.
		if (getUriMatcher() == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

			onPrepareUriMatcher(uriMatcher);
		}

		return true;
	}

	/**
	 * Makes the Helper ready reduce code in derived classes and makes life
	 * simpler
	 */
	protected final void makeDatabaseWriteable()
	{
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Makes the Helper ready reduce code in derived classes and makes life
	 * simpler
	 */
	protected final void makeDatabaseReadable()
	{
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * In the the class the <code>UriMatcher</code> will be prepared. Matches
	 * codes for 'ONE_ITEM' and 'MANY_ITEMS'
	 */
	protected abstract void onPrepareUriMatcher(UriMatcher uriMatcher);

	/**
	 * @return The uriMatcher for this provider
	 */
	protected UriMatcher getUriMatcher()
	{
		return uriMatcher;
	}

	protected static Uri getProviderContentUri(String authority, String table)
	{
		return Uri.parse("content://" + authority + "/" + table);
	}

}
