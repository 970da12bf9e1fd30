package de.sydevia.mobile.android.smslib.provider.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sms.ui.AppConstants;
import de.alritor.mobile.android.sms.SmsAppConstants;

/**
 * The local blacklist: entries go in and come back with their ids, an entry fetched again from the
 * server stays one row, and a delete by id removes that entry only.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistProviderTest
{
	private static final String URI_A = "https://blacklist.example/entries/1";
	private static final String URI_B = "https://blacklist.example/entries/2";

	private ContentResolver resolver;

	@Before
	public void registerProvider()
	{
		// As the application does: constants first, then the URIs, then the provider under its
		// authority.
		AppConstants.inject(new SmsAppConstants.Creator());
		BlacklistProvider.initUris();
		Robolectric.buildContentProvider(BlacklistProvider.class).create(BlacklistProvider.authority);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static ContentValues entry(String number, String uri)
	{
		ContentValues values = new ContentValues();
		values.put("phonenumber", number);
		values.put("uri", uri);
		return values;
	}

	private Cursor queryAll()
	{
		return resolver.query(BlacklistProvider.CONTENT_URI, null, null, null, null);
	}

	@Test
	public void insertedEntriesAreListedWithTheirIds()
	{
		Uri a = resolver.insert(BlacklistProvider.CONTENT_URI, entry("+4917012345", URI_A));
		resolver.bulkInsert(BlacklistProvider.CONTENT_URI, new ContentValues[] { entry("+4917099999", URI_B) });

		Cursor all = queryAll();
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals(ContentUris.parseId(a), all.getLong(all.getColumnIndexOrThrow("_id")));
		assertEquals("+4917012345", all.getString(all.getColumnIndexOrThrow("phonenumber")));
		assertEquals(URI_A, all.getString(all.getColumnIndexOrThrow("uri")));
		all.close();

		Cursor one = resolver.query(a, null, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals(URI_A, one.getString(one.getColumnIndexOrThrow("uri")));
		one.close();
	}

	@Test
	public void anEntryFetchedAgainStaysOneRow()
	{
		Uri a = resolver.insert(BlacklistProvider.CONTENT_URI, entry("+4917012345", URI_A));

		assertNull(resolver.insert(BlacklistProvider.CONTENT_URI, entry("+4917012345", URI_A)));
		resolver.bulkInsert(BlacklistProvider.CONTENT_URI,
				new ContentValues[] { entry("+4917012345", URI_A), entry("+4917099999", URI_B) });

		Cursor all = queryAll();
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals(ContentUris.parseId(a), all.getLong(all.getColumnIndexOrThrow("_id")));
		all.close();
	}

	@Test
	public void deleteByIdRemovesOnlyThatEntry()
	{
		Uri a = resolver.insert(BlacklistProvider.CONTENT_URI, entry("+4917012345", URI_A));
		resolver.insert(BlacklistProvider.CONTENT_URI, entry("+4917099999", URI_B));

		assertEquals(1, resolver.delete(a, null, null));
		assertEquals(0, resolver.delete(a, null, null));

		Cursor all = queryAll();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		assertEquals(URI_B, all.getString(all.getColumnIndexOrThrow("uri")));
		all.close();
	}
}
