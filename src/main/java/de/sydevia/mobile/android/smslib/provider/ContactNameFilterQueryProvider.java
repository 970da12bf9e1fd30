/*
 * Turns typed text into a contacts query for phone-number rows whose display name has a word
 * starting with that text. The query runs either directly through a ContentResolver or through an
 * IUpdateLoaderQuery callback. An empty constraint returns the unfiltered cursor from
 * IResetCursorFilterResult, or null when there is none.
 */
package de.sydevia.mobile.android.smslib.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import de.sydevia.mobile.android.smslib.util.ContactsHelper;

public class ContactNameFilterQueryProvider implements FilterQueryProvider
{
	public static final String[] PROJECTION = ContactsHelper.PROJECTION_CONTACT_WITH_NUMBER;

	/**
	 * Both placeholders get the upper-cased constraint: the first matches after a space, the
	 * second at the start, so MA matches MAX and ANNA MARIA but not EMMA.
	 */
	public static final String SELECTION = ContactsContract.Data.MIMETYPE
			+ "='vnd.android.cursor.item/phone_v2' AND "
			+ "(UPPER(display_name) LIKE '% '||?||'%'"
			+ " OR UPPER(display_name) LIKE ?||'%')";

	public static final String ORDERING = "display_name COLLATE LOCALIZED ASC";

	private final IUpdateLoaderQuery managedQuery;
	private final ContentResolver resolver;
	private final IResetCursorFilterResult resetFilter;

	public ContactNameFilterQueryProvider(Context context)
	{
		this(context, null);
	}

	public ContactNameFilterQueryProvider(Context context,
			IResetCursorFilterResult resetFilter)
	{
		this.resolver = context.getContentResolver();
		this.resetFilter = resetFilter;
		this.managedQuery = null;
	}

	public ContactNameFilterQueryProvider(IUpdateLoaderQuery managedQuery,
			IResetCursorFilterResult resetFilter)
	{
		this.resolver = null;
		this.resetFilter = resetFilter;
		this.managedQuery = managedQuery;
	}

	@Override
	public Cursor runQuery(CharSequence constraint)
	{
		Cursor cursor;
		if (TextUtils.isEmpty(constraint)) {
			cursor = (resetFilter != null) ? resetFilter.getUnfilteredCursor()
					: null;
		} else {
			String upperCons = constraint.toString().toUpperCase();
			String[] selArgs = new String[] { upperCons, upperCons };
			// Exactly one source must be set; with both or neither, a non-empty constraint throws.
			if (resolver != null && managedQuery == null) {
				cursor = resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION,
						SELECTION, selArgs, ORDERING);
			} else if (resolver == null && managedQuery != null) {
				cursor = managedQuery.onUpdateLoaderQuery(ContactsContract.Data.CONTENT_URI,
						PROJECTION, SELECTION, selArgs, ORDERING);
			} else {
				throw new RuntimeException(
						"Either a ContentResolver or access to a IUpdateLoaderQuery is necessary!");
			}
		}
		return cursor;
	}
}
