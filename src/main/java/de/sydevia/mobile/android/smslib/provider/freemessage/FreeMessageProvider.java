/*
 * Exposes messages, their delivery states and two SMS mapping tables as a content provider over
 * the inherited SQLite database. Each entry point matches the request URI against the nine codes
 * registered in addUriMatches and switches on the result. Any URI that does not match raises
 * IllegalArgumentException. Message writes go through insertMessage and insertThreadMapping. These
 * take the keys uri and sms_thread_id out of the ContentValues: a state's uri locates an existing
 * message to update, and sms_thread_id becomes a row in freemessagesSmsThreadMapping. Message
 * reads LEFT JOIN that mapping so cursors carry sms_thread_id. The static authority, URIs and MIME
 * types are shared by all instances and filled in by initUris, which the constructor calls.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.contacts.picker.BaseContentProvider;
import app.messaging.notify.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class FreeMessageProvider extends BaseContentProvider {

    private static final String TAG = "AbstractProvider";

    /**
     * Codes returned by the UriMatcher. They only need to be distinct, because every switch in
     * this class compares against them.
     */
    private static final int URI_MESSAGE = 1;
    private static final int URI_MESSAGE_ID = 2;
    private static final int URI_MESSAGE_THREAD = 3;
    private static final int URI_MESSAGE_THREAD_ID = 4;
    private static final int URI_STATE_ID = 5;
    private static final int URI_STATES_MESSAGE_ID = 6;
    private static final int URI_STATE_MESSAGE_THREAD_ID = 7;
    private static final int URI_SMS_THREAD_MAPPING = 8;
    private static final int URI_SMS_MAPPING_ID = 9;

    /**
     * Appended to the log tag from AppConstants to form the authority in initUris.
     */
    private static String providerSuffix = ".freemessage.FreeMessageProvider";
    /**
     * Static fields below are assigned in initUris. Until it runs, the URIs are null and the type
     * strings hold bare names without the MIME prefixes.
     */
    public static String authority;
    public static Uri messagesUri;
    public static Uri threadUri;
    public static Uri statesUri;
    public static Uri statesThreadUri;
    public static Uri smsThreadMappingUri;
    public static Uri smsMappingUri;
    public static String messagesType = "freemessages";
    public static String messagesItemType = "freemessages";
    public static String threadType = "freemessages.thread";
    public static String threadItemType = "freemessages.thread";
    public static String statesType = "freemessageStates";
    public static String statesPathType = "freemessageStates";
    public static String statesThreadType = "freemessageStates.thread";
    public static String smsThreadMappingType = "freemessagesSmsThreadMapping";
    public static String smsMappingType = "freemessagesSmsMapping";

    /**
     * Default projection for message reads. The last column comes from the LEFT JOINed thread
     * mapping, so it is null for threads that have no SMS mapping.
     */
    public static final String[] messageColumns = { "freemessages._id", "freemessages.sender",
            "freemessages.receiver", "freemessages.body",
            "freemessages.message_state", "freemessages.send_timestamp",
            "freemessagesSmsThreadMapping.sms_thread_id" };

    public static final String[] countColumns = { "count(freemessages._id) as message_count" };

    public static final String[] threadMessageColumns = { "freemessages._id",
            "freemessages.thread_id", "freemessages.sender", "freemessages.receiver",
            "freemessages.body",
            "freemessages.send_timestamp", "freemessagesSmsThreadMapping.sms_thread_id" };

    /**
     * Default projection for the states of one message. It selects only state columns, although
     * queryMessages joins freemessages for the filter.
     */
    public static final String[] stateColumns = { "freemessageStates._id",
            "freemessageStates.receiver", "freemessageStates.uri",
            "freemessageStates.delivery_state", "freemessageStates.timestamp",
            "freemessageStates.freemessage_id" };

    /**
     * Default projection for a single state looked up by its uri key. It pulls in the owning
     * message and its SMS thread through two LEFT JOINs.
     */
    public static final String[] stateJoinColumns = { "freemessageStates._id",
            "freemessageStates.receiver", "freemessageStates.uri",
            "freemessageStates.delivery_state", "freemessageStates.timestamp",
            "freemessageStates.freemessage_id", "freemessages.thread_id",
            "freemessages.sender", "freemessages.receiver", "freemessages.body",
            "freemessages.send_timestamp",
            "freemessagesSmsThreadMapping.sms_thread_id" };

    public static final String[] smsThreadMappingColumns =
            { "freemessagesSmsThreadMapping.freemessage_thread_id",
                    "freemessagesSmsThreadMapping.sms_thread_id" };

    public static final String[] smsMappingColumns = { "freemessagesSmsMapping.freemessage_id",
            "freemessagesSmsMapping.sms_id" };

    /**
     * Calls initUris on every construction, so the static fields are refreshed from AppConstants
     * before this instance serves requests.
     */
    public FreeMessageProvider() {
        super();
        initUris();
    }

    /**
     * Registers the patterns under the static authority assigned by initUris. A # segment matches
     * digits only, so "freemessages/thread" is not taken by "freemessages/#", and
     * "freemessageStates/thread/#" is not taken by "freemessageStates/#/#".
     */
    @Override
    protected void addUriMatches(UriMatcher matcher) {
        // content://authority/freemessages
        matcher.addURI(authority, "freemessages", URI_MESSAGE);
        // content://authority/freemessages/id
        matcher.addURI(authority, "freemessages/#", URI_MESSAGE_ID);
        // content://authority/freemessages/thread
        matcher.addURI(authority, "freemessages/thread", URI_MESSAGE_THREAD);
        // content://authority/freemessages/thread/#
        matcher.addURI(authority, "freemessages/thread/#", URI_MESSAGE_THREAD_ID);
        // content://authority/freemessageStates/thread/#
        matcher.addURI(authority, "freemessageStates/thread/#", URI_STATE_MESSAGE_THREAD_ID);
        // "freemessageStates/5" addresses all states of message 5.
        matcher.addURI(authority, "freemessageStates/#", URI_STATES_MESSAGE_ID);
        // "freemessageStates/a/b" addresses one state. getUriKey joins the last two segments as
        // "a/b", and that string is compared with the state's uri column.
        matcher.addURI(authority, "freemessageStates/#/#", URI_STATE_ID);
        // URIs for the mapping tables
        matcher.addURI(authority, "freemessagesSmsThreadMapping", URI_SMS_THREAD_MAPPING);
        matcher.addURI(authority, "freemessagesSmsMapping", URI_SMS_MAPPING_ID);
    }

    /**
     * Updates rows for the matched code, then always notifies the request URI, even when zero rows
     * changed. Some codes also notify related message or thread URIs.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        openDatabase();
        int rowsUpdated = 0;
        int uriId = getUriMatcher().match(uri);
        switch (uriId) {
            case URI_STATE_ID:
                AppLogger.logVerbose(TAG, "update state " + values.toString());
                // The key is built from the last two path segments, e.g. freemessageStates/12/345
                // gives "12/345".
                String uriKey = getUriKey(uri);
                String where = "uri='" + uriKey + "'";
                if (!TextUtils.isEmpty(selection)) {
                    where = where + " AND (" + selection + ")";
                }
                // Drops any uri value so the key column that identifies the row is not rewritten
                // by this update.
                values.remove("uri");
                rowsUpdated = database.update("freemessageStates", values,
                        where, selectionArgs);
                // get thread id and message id to notify their uris
                String[] selCols = new String[] { "A.thread_id", "A._id" };
                String selWhere = "B.uri=?";
                String[] scArgs = new String[] { uriKey };
                Cursor cr = null;
                try {
                    cr = database.query("freemessages AS A"
                            + " LEFT JOIN freemessageStates AS B"
                            + " ON ( A._id = B.freemessage_id )",
                            selCols, selWhere, scArgs, null, null, null, "1");
                    // When no message links to the state, no extra notifications are sent. Only
                    // the request URI is notified below.
                    if (cr.moveToFirst()) {
                        long threadId = cr.getLong(cr
                                .getColumnIndex("thread_id"));
                        long messageId = cr.getLong(cr.getColumnIndex("_id"));
                        getContext().getContentResolver().notifyChange(
                                ContentUris.withAppendedId(threadUri, threadId), null);
                        getContext().getContentResolver().notifyChange(
                                ContentUris.withAppendedId(messagesUri, messageId), null);
                    }
                }
                finally {
                    if (null != cr) {
                        cr.close();
                    }
                }
                break;
            case URI_MESSAGE_ID:
                // update the message by id and selection
                where = "_id=" + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    where = where + " AND (" + selection + ")";
                }
                // Runs before the update so sms_thread_id is moved into the mapping table and is
                // no longer in values when freemessages is written.
                insertThreadMapping(values);
                if (values.containsKey("uri")) {
                    values.remove("uri");
                }
                rowsUpdated = database.update("freemessages", values, where,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(messagesUri, null);
                break;
            case URI_MESSAGE:
                // update messages by selection
                if (values.containsKey("uri")) {
                    values.remove("uri");
                }
                rowsUpdated = database.update("freemessages", values, selection,
                        selectionArgs);
                break;
            // With CONFLICT_REPLACE, a row whose new values clash with a unique constraint
            // replaces the conflicting row instead of failing the update.
            case URI_SMS_THREAD_MAPPING:
                rowsUpdated = database.updateWithOnConflict(
                        "freemessagesSmsThreadMapping", values,
                        selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case URI_SMS_MAPPING_ID:
                rowsUpdated =
                        database.updateWithOnConflict("freemessagesSmsMapping",
                                values,
                                selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext()
                .getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }

    /**
     * Inserts according to the matched code. For messages and states it returns the collection URI
     * with the new row id appended. For the mapping tables it returns the fixed collection URI,
     * because their row ids are not kept.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        openDatabase();
        int uriId = getUriMatcher().match(uri);
        long recordId = -1;
        Uri insertUri = null;
        switch (uriId) {
            case URI_MESSAGE:
            case URI_MESSAGE_ID:
                // insertMessage may update an existing message instead of inserting one, so
                // recordId can be an existing id. It throws SQLException when no row results.
                recordId = insertMessage(uri, values, database);
                insertUri = ContentUris.withAppendedId(messagesUri, recordId);
                // Also notifies the message's thread, e.g. thread_id 7 notifies threadUri/7.
                // Values without thread_id skip this.
                if (values.containsKey("thread_id")) {
                    Uri threadUri = ContentUris.withAppendedId(FreeMessageProvider.threadUri,
                            values.getAsLong("thread_id"));
                    getContext().getContentResolver().notifyChange(threadUri, null);
                }
                break;
            case URI_STATE_ID:
            case URI_STATES_MESSAGE_ID:
                // The message id comes from the path. It overwrites any freemessage_id already in
                // values, e.g. freemessageStates/5 stores freemessage_id 5.
                if (uriId == URI_STATES_MESSAGE_ID) {
                    // attach the state to the message id of the uri
                    values.put("freemessage_id", uri.getLastPathSegment());
                }
                // insert or replace the state
                recordId = insertState(uri, values, database);
                insertUri = ContentUris.withAppendedId(statesUri, recordId);
                break;
            case URI_SMS_THREAD_MAPPING:
                database.insertWithOnConflict("freemessagesSmsThreadMapping",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                insertUri = smsThreadMappingUri;
                break;
            case URI_SMS_MAPPING_ID:
                database.insertWithOnConflict("freemessagesSmsMapping", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                insertUri = smsMappingUri;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return insertUri;
    }

    /**
     * Inserts all rows inside one transaction. A row that throws SQLException is logged and
     * skipped, so the count covers only rows that were written. Only three codes are accepted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        openDatabase();
        int insertCount = 0;
        int uriId = getUriMatcher().match(uri);
        int size = 0;
        int i = 0;
        database.beginTransaction();
        try {
            switch (uriId) {
                case URI_MESSAGE:
                    size = values.length;
                    for (i = 0; i < size; i++) {
                        ContentValues cv = values[i];
                        try {
                            insertMessage(uri, cv, database);
                            insertCount++;
                        }
                        catch (SQLException e) {
                            AppLogger.logWarn(TAG, e.getMessage());
                        }
                    }
                    break;
                case URI_SMS_THREAD_MAPPING:
                    size = values.length;
                    for (i = 0; i < size; i++) {
                        ContentValues cv = values[i];
                        try {
                            database.insertWithOnConflict(
                                    "freemessagesSmsThreadMapping", null,
                                    cv,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                            insertCount++;
                        }
                        catch (SQLException e) {
                            AppLogger.logWarn(TAG, e.getMessage());
                        }
                    }
                    break;
                case URI_SMS_MAPPING_ID:
                    size = values.length;
                    for (i = 0; i < size; i++) {
                        ContentValues cv = values[i];
                        try {
                            database.insertWithOnConflict(
                                    "freemessagesSmsMapping", null, cv,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                            insertCount++;
                        }
                        catch (SQLException e) {
                            AppLogger.logWarn(TAG, e.getMessage());
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Reached only when the switch completes. Without this call, endTransaction in the
            // finally block rolls every row back.
            database.setTransactionSuccessful();
        }
        catch (IllegalArgumentException e) {
            // Rethrows the unsupported-URI error so callers see it. The transaction is still
            // ended, unmarked, in the finally block.
            throw e;
        }
        catch (Exception e) {
            // Any other failure is logged and swallowed. Because setTransactionSuccessful was
            // skipped, the inserts are rolled back, yet insertCount keeps the rows counted before
            // the failure.
            AppLogger.logWarn(TAG, uri.toString() + " " + e.getMessage());
        }
        finally {
            // Runs on every path, including the rethrow, so the transaction never stays open and
            // observers of the request URI are always notified.
            database.endTransaction();
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return insertCount;
    }

    /**
     * Writes one message and returns its row id. If values carry a uri, the message already linked
     * to a state with that uri is updated in place; otherwise a new row is inserted. Either way
     * the uri key is stripped and any sms_thread_id is moved to the thread mapping first. Throws
     * SQLException when the result id is not positive.
     */
    private long insertMessage(Uri uri, ContentValues values, SQLiteDatabase db) {
        AppLogger.logVerbose(TAG, "Freemessage insert " + values.toString());
        long recordId = -1;
        // the uri is the identifier for the message
        if (values.containsKey("uri")) {
            // select _id from freemessages LEFT JOIN freemessageStates ON
            // freemessages._id=freemessageStates.freemessage_id WHERE
            // freemessageStates.uri=?
            String table = "freemessages"
                    + " LEFT JOIN "
                    + "freemessageStates"
                    + " ON ("
                    + "freemessages._id"
                    + "="
                    + "freemessageStates.freemessage_id"
                    + ")";
            String[] tmp = { "freemessages._id" };
            String where = "freemessageStates.uri=?";
            String[] selectionArgs =
                    { values.getAsString("uri") };
            // The LEFT JOIN with a WHERE on freemessageStates.uri keeps only messages that do have
            // such a state. If several match, the first row's id is used.
            Cursor cr = db.query(table, tmp, where, selectionArgs, null, null, null);
            try {
                if (cr.moveToFirst()) {
                    recordId = cr.getInt(cr.getColumnIndex("_id"));
                }
            } finally {
                cr.close();
            }
            // ignore the uri while inserting
            values.remove("uri");
        }
        // Called after the uri is removed and before the write, so values keep only freemessages
        // columns from these two keys.
        insertThreadMapping(values);
        // if ID is known, update statement, which was received previously
        if (recordId != -1) {
            String where = "freemessages._id=?";
            String[] selectionArgs = new String[] { Long.toString(recordId) };
            int rowsUpdated = db.update("freemessages", values, where,
                    selectionArgs);
            // An update that touches a number of rows other than one resets recordId to -1, which
            // makes the check below throw.
            if (rowsUpdated != 1) {
                // something went wrong, so dont set recordId
                recordId = -1;
            }
        }
        else {
            // id is unknown - insert new statement
            recordId = db.insert("freemessages", null, values);
        }
        // db.insert returns -1 on failure, so a failed insert and a failed update both end here.
        if (recordId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return recordId;
    }

    /**
     * Inserts a state with CONFLICT_REPLACE, so a row clashing on a unique or primary key is
     * replaced. The returned id is that of the new row, and a non-positive id throws SQLException.
     */
    private long insertState(Uri uri, ContentValues values, SQLiteDatabase db) {
        AppLogger.logVerbose(TAG, "state insert " + values.toString());
        long recordId = db.insertWithOnConflict("freemessageStates",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (recordId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return recordId;
    }

    /**
     * Every query goes through queryMessages with a fresh SQLiteQueryBuilder, so no tables or
     * where clauses carry over between calls.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        return queryMessages(queryBuilder, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Deletes according to the matched code and notifies one URI chosen per code, but only when at
     * least one row was removed. Message and thread deletes first remove dependent mapping rows by
     * calling this method again with the mapping URIs, and those inner calls send their own
     * notifications.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        openDatabase();
        int rowsDeleted = 0;
        Uri notifyUri;
        int uriId = getUriMatcher().match(uri);
        switch (uriId) {
            case URI_MESSAGE:
                // delete messages by selection
                rowsDeleted =
                        database.delete("freemessages", selection, selectionArgs);
                notifyUri = FreeMessageProvider.messagesUri;
                break;
            case URI_MESSAGE_ID:
                // The id is taken from the path before the message row is deleted, because the sms
                // mapping rows are looked up by freemessage_id.
                String id = uri.getPathSegments().get(1);
                // delete the sms mapping of this message
                delete(smsMappingUri, "freemessage_id=?", new String[] {
                    id
                });
                // delete the message by id and selection
                String where = "_id=" + id;
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete("freemessages", where,
                            selectionArgs);
                } else {
                    rowsDeleted = database.delete("freemessages", where
                            + " AND (" + selection + ")", selectionArgs);
                }
                notifyUri = FreeMessageProvider.messagesUri;
                break;
            case URI_MESSAGE_THREAD_ID:
                // delete the sms mappings of the messages of this thread
                String threadId = uri.getLastPathSegment();
                String threadWhere = "thread_id=" + threadId;
                String[] columns = new String[] { "_id" };
                String[] whereArgs = null;
                Cursor c = database.query("freemessages", columns,
                        threadWhere, null, null, null, null);
                try {
                    // build and execute delete statement
                    if (c.moveToFirst()) {
                        String threadMessagesWhere = "freemessage_id IN (";
                        whereArgs = new String[c.getCount()];
                        int counter = 0;
                        // Builds one placeholder per id, with commas between them. For ids 4, 7
                        // and 9 this gives "freemessage_id IN (?,?,?)" with args {"4","7","9"}.
                        // The comma is added only while counter is below the array length, so none
                        // follows the last "?".
                        do {
                            String arg = "?";
                            threadMessagesWhere += arg;
                            counter++;
                            whereArgs[(counter - 1)] = Long.toString(c.getLong(0));
                            if (counter < whereArgs.length) {
                                threadMessagesWhere += ",";
                            }
                        }
                        while (c.moveToNext());
                        threadMessagesWhere += ")";
                        delete(smsMappingUri, threadMessagesWhere, whereArgs);
                    }
                } finally {
                    c.close();
                }
                // delete the thread mapping
                delete(smsThreadMappingUri,
                        "freemessage_thread_id=?",
                        new String[] { threadId });
                // delete messages
                if (!TextUtils.isEmpty(selection)) {
                    threadWhere = threadWhere + " AND (" + selection + ")";
                }
                rowsDeleted = database.delete("freemessages", threadWhere,
                        selectionArgs);
                notifyUri = FreeMessageProvider.threadUri;
                break;
            case URI_STATE_MESSAGE_THREAD_ID:
                uri.getLastPathSegment();
                // delete messages of the thread by selection
                threadWhere = "thread_id="
                        + uri.getLastPathSegment();
                if (!TextUtils.isEmpty(selection)) {
                    threadWhere += " AND (" + selection + ")";
                }
                rowsDeleted = database.delete("freemessages", threadWhere,
                        selectionArgs);
                notifyUri = FreeMessageProvider.statesThreadUri;
                break;
            case URI_STATES_MESSAGE_ID:
                // delete by freemessage_id and selection
                where = "freemessage_id=" + uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete("freemessageStates", where,
                            selectionArgs);
                }
                else {
                    rowsDeleted = database.delete("freemessageStates", where
                            + " AND (" + selection + ")", selectionArgs);
                }
                notifyUri = FreeMessageProvider.messagesUri;
                break;
            case URI_STATE_ID:
                AppLogger.logVerbose(TAG, "delete state " + uri);
                where = "uri='" + getUriKey(uri) + "'";
                if (!TextUtils.isEmpty(selection)) {
                    where = where + " AND (" + selection + ")";
                }
                rowsDeleted = database.delete("freemessageStates", where,
                        selectionArgs);
                notifyUri = FreeMessageProvider.statesUri;
                break;
            case URI_SMS_THREAD_MAPPING:
                rowsDeleted =
                        database.delete(
                                "freemessagesSmsThreadMapping",
                                selection, selectionArgs);
                notifyUri = smsThreadMappingUri;
                break;
            case URI_SMS_MAPPING_ID:
                rowsDeleted = database.delete("freemessagesSmsMapping",
                        selection, selectionArgs);
                notifyUri = smsMappingUri;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Notify the context's ContentResolver if there were any rows deleted
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }
        return rowsDeleted;
    }

    /**
     * Maps each code to the type strings filled in by initUris. Collections and single rows get
     * different prefixes: statesType uses the item prefix and statesPathType uses the dir prefix.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        int uriId = getUriMatcher().match(uri);
        switch (uriId) {
            case URI_MESSAGE:
                mimeType = messagesType;
                break;
            case URI_MESSAGE_ID:
                mimeType = messagesItemType;
                break;
            case URI_MESSAGE_THREAD:
                mimeType = threadType;
                break;
            case URI_MESSAGE_THREAD_ID:
                mimeType = threadItemType;
                break;
            case URI_STATE_MESSAGE_THREAD_ID:
                mimeType = statesThreadType;
                break;
            case URI_STATES_MESSAGE_ID:
                mimeType = statesPathType;
                break;
            case URI_STATE_ID:
                mimeType = statesType;
                break;
            case URI_SMS_THREAD_MAPPING:
                mimeType = smsThreadMappingType;
                break;
            case URI_SMS_MAPPING_ID:
                mimeType = smsMappingType;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return mimeType;
    }

    /**
     * Configures the builder's tables, where clause and projection for the matched code, then runs
     * the query. The resulting cursor watches queryUri, which for some codes is the collection URI
     * rather than the request URI. A null projection falls back to the default column array for
     * that code.
     */
    private Cursor queryMessages(SQLiteQueryBuilder queryBuilder, Uri uri, String[] projection,
            String selection, String[] selectionArgs,
            String sortOrder) {
        AppLogger.logVerbose(TAG, "Freemessage query " + uri.toString());
        Uri queryUri = uri;
        int uriId = getUriMatcher().match(uri);
        Cursor cursor = null;
        String defaultSort = null;
        String[] columns;
        String groupBy = null;
        boolean finalQuery = false;
        switch (uriId) {
            case URI_MESSAGE:
                // query data from the messages table
                String table = "freemessages"
                        + " LEFT JOIN "
                        + "freemessagesSmsThreadMapping"
                        + " ON ("
                        + "freemessages.thread_id"
                        + "="
                        + "freemessagesSmsThreadMapping.freemessage_thread_id"
                        + ")";
                queryBuilder.setTables(table);
                columns = projection != null ? projection : messageColumns;
                queryUri = messagesUri;
                break;
            case URI_MESSAGE_ID:
                // query data from the messages table
                table = "freemessages"
                        + " LEFT JOIN "
                        + "freemessagesSmsThreadMapping"
                        + " ON ("
                        + "freemessages.thread_id"
                        + "="
                        + "freemessagesSmsThreadMapping.freemessage_thread_id"
                        + ")";
                queryBuilder.setTables(table);
                // appendWhere is ANDed with the caller's selection, so the caller can only narrow
                // the single row from segment 1.
                queryBuilder.appendWhere("freemessages._id="
                        + uri.getPathSegments().get(1));
                columns = projection != null ? projection : messageColumns;
                queryUri = messagesUri;
                break;
            case URI_MESSAGE_THREAD:
                // query messages grouped by thread
                table = "freemessages"
                        + " LEFT JOIN "
                        + "freemessagesSmsThreadMapping"
                        + " ON ("
                        + "freemessages.thread_id"
                        + "="
                        + "freemessagesSmsThreadMapping.freemessage_thread_id"
                        + ")";
                queryBuilder.setTables(table);
                // Newest message first. This default replaces any sortOrder the caller passes for
                // this code.
                defaultSort = "freemessages.send_timestamp DESC";
                // Grouping by thread yields one row per thread. The columns that are not
                // aggregated come from a row SQLite picks within each group.
                groupBy = "freemessages.thread_id";
                columns = projection != null ? projection : threadMessageColumns;
                // Copies the projection into a new list, so adding the count column does not
                // change the caller's array.
                List<String> cols = new ArrayList<String>(Arrays.asList(columns));
                cols.add("COUNT(*) as message_count");
                columns = cols.toArray(new String[cols.size()]);
                break;
            case URI_MESSAGE_THREAD_ID:
                // query data from the messages table
                AppLogger.logVerbose(TAG, "   threadid " + uri.getPathSegments().get(2));
                table = "freemessages"
                        + " LEFT JOIN "
                        + "freemessagesSmsThreadMapping"
                        + " ON ("
                        + "freemessages.thread_id"
                        + "="
                        + "freemessagesSmsThreadMapping.freemessage_thread_id"
                        + ")";
                queryBuilder.setTables(table);
                // Segment 2 of "freemessages/thread/#" is the thread id, e.g.
                // freemessages/thread/7 restricts to thread_id=7.
                queryBuilder.appendWhere("freemessages.thread_id"
                        + "=" + uri.getPathSegments().get(2));
                columns = projection != null ? projection : messageColumns;
                break;
            case URI_STATE_ID:
                // query states joined with their messages
                String joinTable = "freemessageStates"
                        + " LEFT JOIN "
                        + "freemessages"
                        + " ON ("
                        + "freemessages._id"
                        + "=" + "freemessageStates.freemessage_id" + ") "
                        + "LEFT JOIN "
                        + "freemessagesSmsThreadMapping"
                        + " ON ("
                        + "freemessages.thread_id"
                        + "="
                        + "freemessagesSmsThreadMapping.freemessage_thread_id"
                        + ")";
                queryBuilder.setTables(joinTable);
                // The key from the last two segments must equal the state's uri column.
                queryBuilder.appendWhere("uri='"
                        + getUriKey(uri) + "'");
                columns = projection != null ? projection : stateJoinColumns;
                break;
            case URI_STATES_MESSAGE_ID:
                // query the states of a message
                joinTable = "freemessageStates" + " LEFT JOIN "
                        + "freemessages" + " ON ("
                        + "freemessages._id" + "="
                        + "freemessageStates.freemessage_id" + ")";
                queryBuilder.setTables(joinTable);
                queryBuilder.appendWhere("freemessages._id"
                        + "=" + uri.getLastPathSegment());
                columns = projection != null ? projection : stateColumns;
                queryUri = statesUri;
                // finalQuery marks codes whose default projection or table may lack
                // freemessages.send_timestamp. For these the fallback sort below is skipped and
                // the caller's order is used as given.
                finalQuery = true;
                break;
            case URI_SMS_THREAD_MAPPING:
                queryBuilder.setTables("freemessagesSmsThreadMapping");
                columns = projection != null ? projection : smsThreadMappingColumns;
                finalQuery = true;
                break;
            case URI_SMS_MAPPING_ID:
                queryBuilder.setTables("freemessagesSmsMapping");
                columns = projection != null ? projection : smsMappingColumns;
                finalQuery = true;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // If no sort order is specified use the default
        String orderBy = defaultSort != null ? defaultSort : sortOrder;
        if (TextUtils.isEmpty(orderBy) && !finalQuery) {
            orderBy = "freemessages.send_timestamp";
        }
        // Create the cursor pointing to the SQLite database
        openDatabase();
        cursor = queryBuilder.query(database, columns, selection, selectionArgs, groupBy, null,
                orderBy);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), queryUri);
        return cursor;
    }

    /**
     * Moves sms_thread_id out of cv into a mapping row paired with cv's thread_id. With
     * CONFLICT_REPLACE, a row clashing on a constraint is replaced. When thread_id is absent,
     * getAsLong returns null and the mapping row stores null. Values without sms_thread_id are
     * left unchanged.
     */
    private void insertThreadMapping(ContentValues cv) {
        if (cv.containsKey("sms_thread_id")) {
            ContentValues mappingCv = new ContentValues();
            mappingCv.put("sms_thread_id", cv
                    .getAsLong("sms_thread_id"));
            mappingCv.put("freemessage_thread_id", cv
                    .getAsLong("thread_id"));
            database.insertWithOnConflict(
                    "freemessagesSmsThreadMapping", null, mappingCv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // Removes the key so the following write to freemessages does not carry it.
            cv.remove("sms_thread_id");
        }
    }

    /**
     * Returns the last two path segments joined by "/". Any "/" inside a decoded segment is
     * stripped so the key holds exactly one separator. For a/b/c the key is "b/c". With fewer than
     * two segments, the index error is caught and null is returned.
     */
    private String getUriKey(Uri uri) {
        List<String> uriSegments = uri.getPathSegments();
        String key;
        try {
            String sender =
                    uriSegments.get(uriSegments.size() - 2).replace("/", "");
            String timestamp = uriSegments.get(uriSegments.size() - 1).replace("/", "");
            key = sender + "/" + timestamp;
        }
        catch (Exception e) {
            key = null;
        }
        return key;
    }

    /**
     * Derives the authority, content URIs and MIME types from AppConstants and stores them in
     * static fields shared by all instances. Any code that reads these fields needs this to have
     * run first.
     */
    public static void initUris() {
        AppConstants appConstants = AppConstants.getInstance();
        authority = appConstants.getLogTag() + providerSuffix;
        messagesUri = BaseContentProvider.buildUri(authority, "freemessages");
        threadUri =
                BaseContentProvider.buildUri(authority, "freemessages/thread");
        statesUri =
                BaseContentProvider.buildUri(authority, "freemessageStates");
        statesThreadUri =
                BaseContentProvider
                        .buildUri(authority, "freemessageStates/thread");
        smsThreadMappingUri = BaseContentProvider.buildUri(authority,
                "freemessagesSmsThreadMapping");
        smsMappingUri =
                BaseContentProvider.buildUri(authority, "freemessagesSmsMapping");
        // Dir types mark collection URIs and item types mark single-row URIs. getType hands these
        // back per matched code.
        messagesType = appConstants.getDirMimeType() + "freemessages";
        messagesItemType = appConstants.getItemMimeType() + "freemessages";
        threadType = appConstants.getDirMimeType() + "freemessages.thread";
        threadItemType = appConstants.getItemMimeType() + "freemessages.thread";
        // Uses the item prefix because it is returned for URI_STATE_ID, which addresses a single
        // state.
        statesType = appConstants.getItemMimeType() + "freemessageStates";
        // Directory type for the states of one message.
        statesPathType = appConstants.getDirMimeType() + "freemessageStates";
        statesThreadType =
                appConstants.getDirMimeType() + "freemessageStates.thread";
        smsThreadMappingType = appConstants.getDirMimeType() + "freemessagesSmsThreadMapping";
        smsMappingType = appConstants.getDirMimeType() + "freemessagesSmsMapping";
    }

}
