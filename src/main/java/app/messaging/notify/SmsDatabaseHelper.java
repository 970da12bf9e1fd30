/*
 * Opens and migrates the local SQLite database gmxsms.db at schema version 11. It holds tables for
 * SMS, free messages with their delivery states and thread/id mappings, blacklists and
 * registrations. onCreate builds every table. onUpgrade applies version-gated drops and creates in
 * order, and onOpen turns on SQLite foreign keys so the cascade from freemessages to
 * freemessageStates takes effect.
 */
package app.messaging.notify;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

public class SmsDatabaseHelper extends SQLiteOpenHelper
{
    public SmsDatabaseHelper(Context context)
    {
        // Raising the version number is what makes SQLiteOpenHelper call onUpgrade on existing
        // installs.
        super(context, "gmxsms.db", null, 11);
    }

    private void createBlacklistTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS blacklists (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonenumber TEXT,uri TEXT UNIQUE);");
    }

    private void createMessageTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS freemessages(_id INTEGER PRIMARY KEY AUTOINCREMENT,thread_id LONG,"
            + "message_state INTEGER DEFAULT 0,send_timestamp INTEGER,subject TEXT,body TEXT,receiver TEXT,sender TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS freemessagesSmsThreadMapping(freemessage_thread_id LONG UNIQUE, sms_thread_id LONG UNIQUE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS freemessagesSmsMapping(freemessage_id LONG UNIQUE, sms_id LONG UNIQUE);");
        // The ON DELETE CASCADE removes a message's state rows when it is deleted, but only while
        // foreign keys are enabled in onOpen.
        db.execSQL("CREATE TABLE IF NOT EXISTS freemessageStates" +
        		"(_id INTEGER PRIMARY KEY AUTOINCREMENT,uri TEXT UNIQUE DEFAULT '-1/-1',receiver TEXT,delivery_state INTEGER DEFAULT 0, timestamp INTEGER,freemessage_id INTEGER REFERENCES freemessages ON DELETE CASCADE);");
    }

    private void createRegistrationsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS registrations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "phonenumber TEXT UNIQUE,isNew BOOLEAN DEFAULT NULL );");
    }

    private void createSmsTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS sms(_id INTEGER PRIMARY KEY,thread_id INTEGER,sender TEXT,address TEXT,date LONG,"
            + "sendDate LONG,type INTEGER,body TEXT,isRecommendation INTEGER,noNative INTEGER DEFAULT 0);");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createSmsTable(db);
        createMessageTables(db);
        createBlacklistTable(db);
        createRegistrationsTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        if (!db.isReadOnly())
        {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Versions below 3 lose their old tables, including sms, which is recreated further down
        // by the version-8 step.
        if (oldVersion < 3)
        {
            db.execSQL("DROP TABLE IF EXISTS canonical_addresses;");
            db.execSQL("DROP TABLE IF EXISTS threads;");
            db.execSQL("DROP TABLE IF EXISTS twitter;");
            db.execSQL("DROP TABLE IF EXISTS sms;");
        }
        // The condition holds for any version below 9; the CREATE TABLE IF NOT EXISTS statements
        // leave existing tables untouched.
        if (oldVersion < 6 || oldVersion < 9)
        {
            createMessageTables(db);
            createBlacklistTable(db);
            createRegistrationsTable(db);
        }
        if (oldVersion < 7)
        {
            db.execSQL("DROP TABLE IF EXISTS groups;");
            db.execSQL("DROP TABLE IF EXISTS group_members;");
            db.execSQL("DROP TABLE IF EXISTS attachments;");

        }
        // Dropping sms discards stored rows; the recreated table already includes the noNative
        // column.
        if (oldVersion < 8)
        {
            db.execSQL("DROP TABLE IF EXISTS sms;");
            createSmsTable(db);
        }
        // The condition holds for any version below 11, so every upgrade reaching this method runs
        // the column check.
        if (oldVersion < 10 || oldVersion < 11)
        {
            // add the "noNative" column to the sms table if it is missing
            Cursor cursor = db.rawQuery("SELECT * FROM sms LIMIT 1;", null);
            String[] columnNames = cursor.getColumnNames();
            cursor.close();
            // ALTER TABLE runs only when the search reports noNative missing, since adding an
            // existing column would fail.
            if (Arrays.binarySearch(columnNames, "noNative") < 0)
            {
                db.execSQL("ALTER TABLE sms ADD COLUMN noNative INTEGER DEFAULT 0;");
            }
        }
    }

}
