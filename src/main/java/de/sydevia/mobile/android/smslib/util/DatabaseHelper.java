/*
 * Creates and migrates the app's SQLite schema. On a fresh install onCreate builds the sms,
 * freemessage, blacklist and registration tables, and onUpgrade runs version-gated steps in order
 * from the stored version up to 11. Every create statement uses IF NOT EXISTS, so the upgrade
 * steps can call the same creators again without failing. onOpen turns on foreign key enforcement
 * so the cascade delete on freemessage states takes effect.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "gmxsms.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; a new step needs
	 * its own threshold constant and block in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final int MIGRATION_PRIOR_FREEMESSAGE = 3;
	private static final int MIGRATION_WITH_FREEMESSAGE_CLEANUP_10310 = 7;
	private static final int MIGRATION_WITH_FREEMESSAGE = 6;
	private static final int MIGRATION_WITH_FREEMESSAGE_ADDSMSTABLE = 8;
	private static final int MIGRATION_FIX_MIGRATION_20121030 = 9;
	private static final int MIGRATION_ADD_SMS_FLAG_DONTSAVETONATIVE = 10;
	private static final int MIGRATION_FIX_SMS_FLAG_DONTSAVETONATIVE = 11;

	/**
	 * Konstruktor
	 * 
	 * @param context
	 *            der Context
	 */
	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		createSmsTable(db);
		createFreemessageTables(db);
		createBlacklistTable(db);
		createRegistrationTable(db);
	}

	private void createRegistrationTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS registrations (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonenumber TEXT UNIQUE,isNew BOOLEAN DEFAULT NULL );");
	}

	private void createBlacklistTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS blacklists (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonenumber TEXT,uri TEXT UNIQUE);");
	}

	private void createGroupTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS groups(_id INTEGER PRIMARY KEY AUTOINCREMENT,modified INTEGER,name TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS group_members (number TEXT,group_id INTEGER);");
	}

	private void createAttachmentTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS attachments(_id INTEGER PRIMARY KEY AUTOINCREMENT,freemessage_id INTEGER,filename TEXT,_data TEXT,mime_type TEXT);");
	}

	private void createFreemessageTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS freemessages(_id INTEGER PRIMARY KEY AUTOINCREMENT,thread_id LONG,message_state INTEGER DEFAULT 0,send_timestamp INTEGER,subject TEXT,body TEXT,receiver TEXT,sender TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS freemessagesSmsThreadMapping(freemessage_thread_id LONG UNIQUE, sms_thread_id LONG UNIQUE);");
		db.execSQL("CREATE TABLE IF NOT EXISTS freemessagesSmsMapping(freemessage_id LONG UNIQUE, sms_id LONG UNIQUE);");
		db.execSQL("CREATE TABLE IF NOT EXISTS freemessageStates(_id INTEGER PRIMARY KEY AUTOINCREMENT,uri TEXT UNIQUE DEFAULT '-1/-1',receiver TEXT,delivery_state INTEGER DEFAULT 0, timestamp INTEGER,freemessage_id INTEGER REFERENCES freemessages ON DELETE CASCADE);");
	}

	private void createSmsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS sms(_id INTEGER PRIMARY KEY,thread_id INTEGER,sender TEXT,address TEXT,date LONG,sendDate LONG,type INTEGER,body TEXT,isRecommendation INTEGER,noNative INTEGER DEFAULT 0);");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
	 * .sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// The blocks are not exclusive: each one whose threshold exceeds oldVersion runs, top to
		// bottom. For oldVersion 2 all five run: old tables are dropped, freemessage tables
		// created, group tables dropped, sms recreated and the column check done. For oldVersion 9
		// only the last block runs.
		if (oldVersion < MIGRATION_PRIOR_FREEMESSAGE) {
			db.execSQL("DROP TABLE IF EXISTS canonical_addresses;");
			db.execSQL("DROP TABLE IF EXISTS threads;");
			db.execSQL("DROP TABLE IF EXISTS twitter;");
			db.execSQL("DROP TABLE IF EXISTS sms;");
		}

		// Both comparisons together are true for any oldVersion below 9.
		if (oldVersion < MIGRATION_WITH_FREEMESSAGE || oldVersion < MIGRATION_FIX_MIGRATION_20121030) {
			createFreemessageTables(db);
			createBlacklistTable(db);
			createRegistrationTable(db);

		}

		if (oldVersion < MIGRATION_WITH_FREEMESSAGE_CLEANUP_10310) {
			db.execSQL("DROP TABLE IF EXISTS groups;");
			db.execSQL("DROP TABLE IF EXISTS group_members;");
			db.execSQL("DROP TABLE IF EXISTS attachments;");
		}

		if (oldVersion < MIGRATION_WITH_FREEMESSAGE_ADDSMSTABLE) {
			// Dropping sms discards stored rows; the recreated table already carries noNative from
			// createSmsTable.
			db.execSQL("DROP TABLE IF EXISTS sms;");
			createSmsTable(db);
		}

		// True for any oldVersion below 11, so versions 9 and 10 also reach the column check.
		if (oldVersion < MIGRATION_ADD_SMS_FLAG_DONTSAVETONATIVE || oldVersion < MIGRATION_FIX_SMS_FLAG_DONTSAVETONATIVE) {
			// Only the column names of the result are read, and the cursor is closed before any
			// ALTER runs.
			Cursor c = db.rawQuery("SELECT * FROM sms LIMIT 1;", null);
			String[] columnNames = c.getColumnNames();
			c.close();
			if (Arrays.binarySearch(columnNames, "noNative") < 0) {
				db.execSQL("ALTER TABLE sms ADD COLUMN noNative INTEGER DEFAULT 0;");
			}
		}

	}
}
