/*
 * Serves an "sms" table through a content provider. init derives the authority, the sms and thread
 * URIs and the MIME types from AppConstants, and the constructor runs it. Match code 1 is the
 * whole table, 2 is one row named by the last path segment, and 3 is the rows of one thread_id.
 * insert accepts only code 1, update only code 2, and delete codes 1 and 2. Inserted rows get
 * negative ids below the current minimum, and writes notify the request URI, plus the thread URI
 * when the thread is known.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.contacts.picker.BaseContentProvider;
import app.messaging.notify.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMSProvider extends BaseContentProvider {
    /**
     * Appended to the log tag from AppConstants in init to form the authority.
     */
    private static String authoritySuffix = ".SMSProvider";

    public static String authority;
    public static Uri smsUri, threadUri;

    public static String dirType = "sms";
    /**
     * init overwrites this with the directory MIME prefix followed by "sms-thread".
     */
    public static String threadPath = "sms-thread";
    public static String itemType = "sms";

    public SMSProvider() {
        super();
        SMSProvider.init();
    }

    public static void init() {
        AppConstants constants = AppConstants.getInstance();
        authority = constants.getLogTag() + authoritySuffix;

        smsUri = buildUri(authority, "sms");
        threadUri = buildUri(authority, "sms-thread");

        dirType = constants.getDirMimeType() + "sms";
        threadPath = constants.getDirMimeType() + "sms-thread";
        itemType = constants.getItemMimeType() + "sms";
    }

    /** Returns the arguments with the id bound in front of them. */
    private static String[] prependArg(String id, String[] args) {
        List<String> list = new ArrayList<String>();
        list.add(id);
        if (args != null)
            list.addAll(Arrays.asList(args));
        return list.toArray(new String[0]);
    }

    @Override protected void addUriMatches(UriMatcher uriMatcher) {
        uriMatcher.addURI(authority, "sms", 1);
        uriMatcher.addURI(authority, "sms/*", 2);
        uriMatcher.addURI(authority, "sms/#", 2);
        uriMatcher.addURI(authority, "sms-thread/#", 3);
    }

    @Override public int delete(Uri uri, String where, String[] whereArgs) {
        openDatabase();
        int uriType = getUriMatcher().match(uri), result;
        long threadId;

        switch (uriType) {
            case 1:
                result = database.delete("sms", where, whereArgs);
                break;
            case 2:
                // Retrieve the thread ID so that we can notify the thread that it has changed
                Cursor cs = database.query(
                        "sms",
                        new String[]{"thread_id"},
                        "_id=?",
                        new String[]{uri.getLastPathSegment()}, null, null, null
                );
                // The lookup has to come before the delete, since the row is gone afterwards. -1
                // marks a missing row or a null cursor, and then no thread is notified.
                threadId = (cs != null && cs.moveToFirst()) ? cs.getLong(0) : -1;
                if (cs != null)
                    cs.close();

                result = database.delete(
                        "sms",
                        "_id = ?" + ((!TextUtils.isEmpty(where)) ? " AND (" + where + ")" : ""),
                        prependArg(uri.getLastPathSegment(), whereArgs)
                );

                if (threadId != -1) {
                    getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(threadUri, threadId), null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        AppLogger.logVerbose(SMSProvider.class.getSimpleName(), "delete (" + result + ") " + uri);
        // Both codes notify the request URI; only code 2 also notifies the thread.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override public String getType(Uri uri) {
        switch (getUriMatcher().match(uri)) {
            case 1:
                return dirType;
            case 2:
                return itemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        int uriType = getUriMatcher().match(uri);
        switch (uriType) {
            case 1:
                openDatabase();

                // Generate our own IDs: always negative and below the current minimum.
                Cursor cursor = database.query("sms", new String[]{"MIN(_id)"}, null, null, null, null, null);
                long minId = (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
                if (cursor != null)
                    cursor.close();
                // Worked values: with no rows, a minimum of 0 or a positive minimum such as 5, the
                // id is -2. A minimum of -2 gives -3, and -7 gives -8, so ids run -2, -3, -4 and
                // so on, and -1 is never assigned.
                values.put("_id", Math.min(-2, minId - 1));

                // insertOrThrow raises on failure instead of returning -1, so the error reaches
                // the caller and nothing is notified.
                long newId = database.insertOrThrow("sms", null, values);
                Uri result = ContentUris.withAppendedId(smsUri, newId);

                getContext().getContentResolver().notifyChange(uri, null);
                // The thread URI is notified only when the values carry thread_id.
                if (values.containsKey("thread_id"))
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(threadUri, values.getAsLong("thread_id")),
                            null
                    );

                AppLogger.logVerbose(SMSProvider.class.getSimpleName(), "insert " + result);
                return result;
        }
        // Codes 2 and 3 and unmatched URIs all end here.
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int uriType = getUriMatcher().match(uri);
        String[] queryArgs = selectionArgs;

        // The appendWhere clause is ANDed with the caller's selection, and its value is bound
        // first through prependArg.
        switch (uriType) {
            case 2:
                builder.setTables("sms");
                builder.appendWhere("_id=?");
                queryArgs = prependArg(uri.getLastPathSegment(), selectionArgs);
                break;
            case 3:
                builder.setTables("sms");
                builder.appendWhere("thread_id=?");
                queryArgs = prependArg(uri.getLastPathSegment(), selectionArgs);
                break;
            case 1:
                builder.setTables("sms");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // By default rows come back in ascending _id order. Rows inserted here get decreasing ids
        // (-2, -3, ...), so among them the latest insert comes first.
        String orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
        openDatabase();
        Cursor cursor = builder.query(database, projection, selection, queryArgs, null, null, orderBy);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int uriType = getUriMatcher().match(uri);

        switch (uriType) {
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Don't let people update the id. Instead, remove it if it's there.
        values.remove("_id");

        // Prepare the WHERE search
        String filter = "_id=?";
        if (!TextUtils.isEmpty(where))
            filter += (" AND (" + where + ")");

        openDatabase();
        // Only the matched id is updated, with its value bound ahead of whereArgs. The caller's
        // values object has already lost its _id entry.
        int rows = database.update("sms", values, filter, prependArg(uri.getLastPathSegment(), whereArgs));

        // Only the request URI is notified, not the thread URI.
        getContext().getContentResolver().notifyChange(uri, null);
        AppLogger.logVerbose(SMSProvider.class.getSimpleName(), "update " + uri);

        return rows;
    }
}
