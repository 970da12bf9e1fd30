/*
 * Stands for the phone's SMS/MMS store (the system provider behind content://sms, content://mms
 * and content://mms-sms), written from the queries and writes the app makes: an in-memory SQLite
 * store with the Telephony columns, threads kept by recipient set as the phone does (thread ids
 * from canonical addresses, date/snippet/message_count/read kept up to date), conversations as
 * the union of SMS and MMS rows. Registered for the three authorities by HostStores (tests).
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class TelephonyStore extends ContentProvider {

	private static final int SMS = 1, SMS_ID = 2, SMS_CONVERSATIONS = 3, SMS_CONVERSATION = 4;
	private static final int MMS = 10, MMS_ID = 11, PARTS = 12, PART_ID = 13, MMS_PARTS = 14, MMS_ADDR = 15;
	private static final int CONVERSATIONS = 20, CONVERSATION = 21, THREAD_ID = 22, CANONICAL_ID = 23, CANONICALS = 24;
	/** SMS types and MMS boxes by path (code = box * 100 + base). */
	private static final String[] SMS_BOXES = { null, "inbox", "sent", "draft", "outbox", "failed", "queued" };
	private static final String[] MMS_BOXES = { null, "inbox", "sent", "drafts", "outbox" };

	private static final String[] SMS_COLUMNS = { "_id", "thread_id", "address", "person", "date", "date_sent",
			"protocol", "read", "status", "type", "reply_path_present", "subject", "body", "service_center", "locked",
			"error_code", "seen", "creator", "sub_id" };
	private static final String[] MMS_COLUMNS = { "_id", "thread_id", "date", "date_sent", "msg_box", "read", "m_id",
			"sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size", "pri", "rr", "rpt_a", "resp_st",
			"st", "tr_id", "retr_st", "retr_txt", "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt",
			"locked", "seen", "text_only", "creator", "sub_id" };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("sms", null, SMS);
		MATCHER.addURI("sms", "#", SMS_ID);
		MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
		MATCHER.addURI("sms", "conversations/#", SMS_CONVERSATION);
		for (int box = 1; box < SMS_BOXES.length; box++) {
			MATCHER.addURI("sms", SMS_BOXES[box], box * 100 + SMS);
			MATCHER.addURI("sms", SMS_BOXES[box] + "/#", box * 100 + SMS_ID);
		}
		MATCHER.addURI("mms", null, MMS);
		MATCHER.addURI("mms", "#", MMS_ID);
		MATCHER.addURI("mms", "part", PARTS);
		MATCHER.addURI("mms", "part/#", PART_ID);
		MATCHER.addURI("mms", "#/part", MMS_PARTS);
		MATCHER.addURI("mms", "#/addr", MMS_ADDR);
		for (int box = 1; box < MMS_BOXES.length; box++) {
			MATCHER.addURI("mms", MMS_BOXES[box], box * 100 + MMS);
			MATCHER.addURI("mms", MMS_BOXES[box] + "/#", box * 100 + MMS_ID);
		}
		MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
		MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
		MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ID);
		MATCHER.addURI("mms-sms", "canonical-addresses", CANONICALS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
						+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
						+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
						+ " seen INTEGER DEFAULT 0, creator TEXT, sub_id INTEGER DEFAULT -1)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
						+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
						+ " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
						+ " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
						+ " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER,"
						+ " ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
						+ " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, creator TEXT, sub_id INTEGER DEFAULT -1)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
						+ " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
						+ " _data TEXT, text TEXT)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER,"
						+ " address TEXT, type INTEGER, charset INTEGER)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
						+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
						+ " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
						+ " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int match = MATCHER.match(uri);
		switch (match % 100) {
		case SMS:
			return "vnd.android.cursor.dir/sms";
		case SMS_ID:
			return "vnd.android.cursor.item/sms";
		case SMS_CONVERSATIONS:
			return "vnd.android.cursor.dir/sms-chat";
		case SMS_CONVERSATION:
			return "vnd.android.cursor.item/sms-chat";
		case MMS:
			return "vnd.android-dir/mms";
		case MMS_ID:
			return "vnd.android/mms";
		case PART_ID:
			Cursor c = helper.getReadableDatabase().query("part", new String[] { "ct" }, "_id=?", id(uri), null, null, null);
			try {
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		case -1:
			return null;
		default:
			return "mms-sms".equals(uri.getAuthority()) ? "vnd.android-dir/mms-sms" : null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int match = MATCHER.match(uri);
		Cursor cursor;
		switch (match % 100) {
		case SMS:
		case SMS_ID:
			cursor = select(db, "sms", projection, where(uri, match), selection, selectionArgs, sortOrder);
			break;
		case SMS_CONVERSATIONS:
			cursor = select(db, "(SELECT thread_id AS _id, thread_id, COUNT(*) AS msg_count, body AS snippet,"
					+ " MAX(date) AS date FROM sms GROUP BY thread_id)", projection, null, selection, selectionArgs, sortOrder);
			break;
		case SMS_CONVERSATION:
			cursor = select(db, "sms", projection, new Where("thread_id=?", uri.getLastPathSegment()), selection,
					selectionArgs, sortOrder);
			break;
		case MMS:
		case MMS_ID:
			cursor = select(db, "pdu", projection, where(uri, match), selection, selectionArgs, sortOrder);
			break;
		case PARTS:
		case PART_ID:
			cursor = select(db, "part", projection, match == PART_ID ? new Where("_id=?", uri.getLastPathSegment()) : null,
					selection, selectionArgs, sortOrder);
			break;
		case MMS_PARTS:
			cursor = select(db, "part", projection, new Where("mid=?", uri.getPathSegments().get(0)), selection,
					selectionArgs, sortOrder);
			break;
		case MMS_ADDR:
			cursor = select(db, "addr", projection, new Where("msg_id=?", uri.getPathSegments().get(0)), selection,
					selectionArgs, sortOrder);
			break;
		case CONVERSATIONS:
			cursor = select(db, "threads", projection, null, selection, selectionArgs, sortOrder);
			break;
		case CONVERSATION:
			cursor = select(db, messagesUnion(), unionProjection(projection),
					new Where("thread_id=?", uri.getLastPathSegment()), selection, selectionArgs, sortOrder);
			break;
		case THREAD_ID:
			MatrixCursor ids = new MatrixCursor(new String[] { "_id" });
			ids.addRow(new Object[] { threadId(db, uri.getQueryParameters("recipient")) });
			cursor = ids;
			break;
		case CANONICAL_ID:
			cursor = select(db, "canonical_addresses", projection == null ? new String[] { "address" } : projection,
					new Where("_id=?", uri.getLastPathSegment()), selection, selectionArgs, sortOrder);
			break;
		case CANONICALS:
			cursor = select(db, "canonical_addresses", projection, null, selection, selectionArgs, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initial) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		int box = match / 100;
		ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
		long id;
		switch (match % 100) {
		case SMS:
			if (box > 0) {
				values.put("type", box);
			}
			int type = values.containsKey("type") ? values.getAsInteger("type") : 1;
			if (!values.containsKey("date")) {
				values.put("date", System.currentTimeMillis());
			}
			if (!values.containsKey("read")) {
				values.put("read", type == 1 ? 0 : 1);
			}
			Long thread = values.getAsLong("thread_id");
			if ((thread == null || thread <= 0) && values.getAsString("address") != null) {
				values.put("thread_id", threadId(db, Arrays.asList(values.getAsString("address"))));
			}
			id = db.insert("sms", null, values);
			break;
		case MMS:
			if (box > 0) {
				values.put("msg_box", box);
			}
			if (!values.containsKey("date")) {
				values.put("date", System.currentTimeMillis() / 1000);
			}
			id = db.insert("pdu", null, values);
			break;
		case MMS_PARTS:
			values.put("mid", uri.getPathSegments().get(0));
			id = db.insert("part", null, values);
			if (!values.containsKey("text")) {
				File file = new File(getContext().getDir("parts", Context.MODE_PRIVATE), "PART_" + id);
				ContentValues data = new ContentValues();
				data.put("_data", file.getPath());
				db.update("part", data, "_id=?", new String[] { Long.toString(id) });
			}
			uri = Uri.parse("content://mms/part");
			break;
		case MMS_ADDR:
			values.put("msg_id", uri.getPathSegments().get(0));
			id = db.insert("addr", null, values);
			break;
		default:
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		refreshThreads(db, false);
		int base = match % 100;
		return ContentUris.withAppendedId(base == SMS ? Uri.parse("content://sms") : base == MMS ? Uri.parse("content://mms") : uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		String table;
		Where where;
		switch (match % 100) {
		case SMS:
		case SMS_ID:
			table = "sms";
			where = where(uri, match);
			break;
		case MMS:
		case MMS_ID:
			table = "pdu";
			where = where(uri, match);
			break;
		case PART_ID:
			table = "part";
			where = new Where("_id=?", uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		Where all = Where.and(where, selection, selectionArgs);
		int count = db.update(table, values, all == null ? null : all.sql, all == null ? null : all.args);
		refreshThreads(db, false);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		int count;
		switch (match % 100) {
		case SMS:
		case SMS_ID:
			count = delete(db, "sms", where(uri, match), selection, selectionArgs);
			break;
		case SMS_CONVERSATION:
			count = delete(db, "sms", new Where("thread_id=?", uri.getLastPathSegment()), selection, selectionArgs);
			break;
		case MMS:
		case MMS_ID:
			count = delete(db, "pdu", where(uri, match), selection, selectionArgs);
			break;
		case CONVERSATIONS:
		case CONVERSATION:
			Where thread = match == CONVERSATION ? new Where("thread_id=?", uri.getLastPathSegment()) : null;
			count = delete(db, "sms", thread, selection, selectionArgs) + delete(db, "pdu", thread, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
		db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
		refreshThreads(db, true);
		return count;
	}

	/** The content of an MMS part (content://mms/part/#), in its own file as the phone keeps it. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != PART_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = helper.getReadableDatabase().query("part", new String[] { "_data" }, "_id=?", id(uri), null, null, null);
		try {
			if (!c.moveToFirst() || c.getString(0) == null) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(c.getString(0));
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	/** A where clause with its values. */
	private static final class Where {
		final String sql;
		final String[] args;

		Where(String sql, String... args) {
			this.sql = sql;
			this.args = args;
		}

		/** The clause and the caller's selection together, the clause's values first. */
		static Where and(Where where, String selection, String[] selectionArgs) {
			if (TextUtils.isEmpty(selection)) {
				return where;
			}
			if (where == null) {
				return new Where(selection, selectionArgs);
			}
			List<String> args = new ArrayList<String>(Arrays.asList(where.args));
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			return new Where(where.sql + " AND (" + selection + ")", args.toArray(new String[0]));
		}
	}

	private static String[] id(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}

	/** The restriction of a URI of content://sms or content://mms: its box and its id. */
	private static Where where(Uri uri, int match) {
		int box = match / 100;
		boolean sms = match % 100 < MMS;
		boolean item = match % 100 == SMS_ID || match % 100 == MMS_ID;
		String boxColumn = sms ? "type" : "msg_box";
		if (box > 0 && item) {
			return new Where(boxColumn + "=? AND _id=?", Integer.toString(box), uri.getLastPathSegment());
		} else if (box > 0) {
			return new Where(boxColumn + "=?", Integer.toString(box));
		}
		return item ? new Where("_id=?", uri.getLastPathSegment()) : null;
	}

	private static Cursor select(SQLiteDatabase db, String table, String[] projection, Where where, String selection,
			String[] selectionArgs, String sortOrder) {
		Where all = Where.and(where, selection, selectionArgs);
		return db.query(table, projection, all == null ? null : all.sql, all == null ? null : all.args, null, null,
				sortOrder);
	}

	private static int delete(SQLiteDatabase db, String table, Where where, String selection, String[] selectionArgs) {
		Where all = Where.and(where, selection, selectionArgs);
		return db.delete(table, all == null ? null : all.sql, all == null ? null : all.args);
	}

	/** SMS and MMS rows as one table (MMS dates in seconds, as on the phone), transport_type telling them apart. */
	private static String messagesUnion() {
		List<String> sms = new ArrayList<String>(), mms = new ArrayList<String>();
		sms.add("'sms' AS transport_type");
		mms.add("'mms' AS transport_type");
		for (String column : unionColumns()) {
			sms.add(Arrays.asList(SMS_COLUMNS).contains(column) ? column : "NULL AS " + column);
			mms.add(Arrays.asList(MMS_COLUMNS).contains(column) ? column : "NULL AS " + column);
		}
		return "(SELECT " + TextUtils.join(", ", sms) + " FROM sms UNION ALL SELECT " + TextUtils.join(", ", mms)
				+ " FROM pdu)";
	}

	private static TreeSet<String> unionColumns() {
		TreeSet<String> columns = new TreeSet<String>(Arrays.asList(SMS_COLUMNS));
		columns.addAll(Arrays.asList(MMS_COLUMNS));
		return columns;
	}

	/** Columns that neither SMS nor MMS rows have (e.g. thread columns) come back as NULL, as on the phone. */
	private static String[] unionProjection(String[] projection) {
		if (projection == null) {
			return null;
		}
		TreeSet<String> known = unionColumns();
		known.add("transport_type");
		String[] result = projection.clone();
		for (int i = 0; i < result.length; i++) {
			if (result[i].matches("\\w+") && !known.contains(result[i])) {
				result[i] = "NULL AS " + result[i];
			}
		}
		return result;
	}

	/** The thread of a set of recipients, made if there is none (recipients compared as phone numbers). */
	private static long threadId(SQLiteDatabase db, List<String> recipients) {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String recipient : recipients) {
			ids.add(canonicalId(db, recipient));
		}
		String recipientIds = TextUtils.join(" ", ids);
		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipientIds }, null,
				null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		values.put("date", System.currentTimeMillis());
		return db.insert("threads", null, values);
	}

	private static long canonicalId(SQLiteDatabase db, String address) {
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				if (address.equals(c.getString(1)) || PhoneNumberUtils.isWellFormedSmsAddress(address)
						&& PhoneNumberUtils.compare(address, c.getString(1))) {
					return c.getLong(0);
				}
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("canonical_addresses", null, values);
	}

	/** Brings every thread's summary up to date; after deletes, drops threads left without messages. */
	private void refreshThreads(SQLiteDatabase db, boolean dropEmpty) {
		if (dropEmpty) {
			db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms)"
					+ " AND _id NOT IN (SELECT thread_id FROM pdu)");
		}
		Cursor threads = db.query("threads", new String[] { "_id" }, null, null, null, null, null);
		try {
			while (threads.moveToNext()) {
				String[] id = { threads.getString(0) };
				String[] twice = { id[0], id[0] };
				ContentValues values = new ContentValues();
				Cursor latest = db.rawQuery("SELECT date, snippet, snippet_cs FROM (SELECT date, body AS snippet,"
						+ " 0 AS snippet_cs FROM sms WHERE thread_id=? AND type!=3 UNION ALL SELECT date * 1000, sub, sub_cs"
						+ " FROM pdu WHERE thread_id=? AND msg_box!=3) ORDER BY date DESC LIMIT 1", twice);
				try {
					if (latest.moveToFirst()) {
						values.put("date", latest.getLong(0));
						values.put("snippet", latest.getString(1));
						values.put("snippet_cs", latest.getInt(2));
					}
				} finally {
					latest.close();
				}
				values.put("message_count", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=? AND type!=3)"
						+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id=? AND msg_box!=3)", twice));
				values.put("read", count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id=? AND type=1 AND read=0)"
						+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id=? AND msg_box=1 AND read=0)", twice) == 0 ? 1 : 0);
				values.put("has_attachment", count(db, "SELECT COUNT(*) FROM part JOIN pdu ON part.mid=pdu._id"
						+ " WHERE pdu.thread_id=? AND part.ct NOT IN ('text/plain', 'application/smil')", id) > 0 ? 1 : 0);
				db.update("threads", values, "_id=?", id);
			}
		} finally {
			threads.close();
		}
		for (String authority : new String[] { "sms", "mms", "mms-sms" }) {
			getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
		}
	}

	private static int count(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
