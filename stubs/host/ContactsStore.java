/*
 * Stands for the phone's contacts store (the system provider behind content://com.android.contacts,
 * ContactsContract), written from the queries the app makes: contacts, raw contacts, data rows
 * (names and phone numbers, with the contact's columns joined in), phone numbers and phone lookup
 * (numbers compared as phone numbers). In-memory SQLite; registered by HostStores (tests).
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStore extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT_ID = 2, RAW_CONTACTS = 3, RAW_CONTACT_ID = 4, DATA = 5,
			DATA_ID = 6, PHONES = 7, PHONE_ID = 8, PHONE_LOOKUP = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteOpenHelper helper;

	/** Adds a contact with its mobile numbers through the resolver, as a contacts app would; returns its id. */
	public static long addContact(ContentResolver resolver, String name, String... numbers) {
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", raw);
		values.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
		values.put("data1", name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		for (String number : numbers) {
			values = new ContentValues();
			values.put("raw_contact_id", raw);
			values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			values.put("data1", number);
			values.put("data2", Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
				new String[] { "contact_id" }, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT,"
						+ " photo_thumb_uri TEXT, lookup TEXT, has_phone_number INTEGER DEFAULT 0,"
						+ " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
						+ " deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
						+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
						+ " data3 TEXT, data4 TEXT, data5 TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, contact_id, mimetype,"
						+ " is_primary, is_super_primary, data1, data2, data3, data4, data5, display_name, photo_uri,"
						+ " photo_thumb_uri, lookup, has_phone_number, starred, times_contacted, in_visible_group"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
						+ " JOIN contacts ON raw_contacts.contact_id = contacts._id");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, display_name,"
						+ " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, photo_uri,"
						+ " photo_thumb_uri, lookup, has_phone_number, starred, in_visible_group FROM view_data"
						+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACT_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONE_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		List<String> where = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
		case CONTACT_ID:
			table = "contacts";
			break;
		case RAW_CONTACTS:
		case RAW_CONTACT_ID:
			table = "raw_contacts";
			break;
		case DATA:
		case DATA_ID:
			table = "view_data";
			break;
		case PHONES:
		case PHONE_ID:
			table = "view_data";
			where.add("mimetype=?");
			args.add(Phone.CONTENT_ITEM_TYPE);
			break;
		case PHONE_LOOKUP:
			table = "view_phone_lookup";
			List<String> ids = matchingNumbers(uri.getLastPathSegment());
			StringBuilder in = new StringBuilder("data_id IN (");
			for (String id : ids) {
				in.append(args.isEmpty() ? "?" : ",?");
				args.add(id);
			}
			where.add(in.append(")").toString());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int match = MATCHER.match(uri);
		if (match == CONTACT_ID || match == RAW_CONTACT_ID || match == DATA_ID || match == PHONE_ID) {
			where.add("_id=?");
			args.add(uri.getLastPathSegment());
		}
		if (!TextUtils.isEmpty(selection)) {
			where.add("(" + selection + ")");
			if (selectionArgs != null) {
				for (String arg : selectionArgs) {
					args.add(arg);
				}
			}
		}
		Cursor cursor = helper.getReadableDatabase().query(table, projection,
				where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Ids of the phone-number rows whose number is the same phone number as the given one. */
	private List<String> matchingNumbers(String number) {
		List<String> ids = new ArrayList<String>();
		Cursor c = helper.getReadableDatabase().query("data", new String[] { "_id", "data1" }, "mimetype=?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
		try {
			while (c.moveToNext()) {
				if (c.getString(1) != null && PhoneNumberUtils.compare(number, c.getString(1))) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			ContentValues contact = new ContentValues();
			contact.put("display_name", values.getAsString("display_name"));
			long contactId = db.insert("contacts", null, contact);
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", "standin-" + contactId);
			db.update("contacts", lookup, "_id=?", new String[] { Long.toString(contactId) });
			ContentValues raw = new ContentValues();
			raw.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, raw);
			break;
		case DATA:
			id = db.insert("data", null, values);
			String mimetype = values.getAsString("mimetype");
			String[] rawId = { values.getAsString("raw_contact_id") };
			ContentValues update = new ContentValues();
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				update.put("display_name", values.getAsString("data1"));
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				update.put("has_phone_number", 1);
			}
			if (update.size() > 0) {
				db.update("contacts", update, "_id IN (SELECT contact_id FROM raw_contacts WHERE _id=?)", rawId);
			}
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not change contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app does not delete contacts");
	}
}
