package de.sydevia.mobile.android.smslib.provider.blacklist;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.sms.ui.AppConstants;
import app.contacts.picker.BaseContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local copy of the user's blacklist: one row per blocked number in the blacklists table
 * (_id, phonenumber, uri), where uri is the entry's address on the server and is unique.
 */
public class BlacklistProvider extends BaseContentProvider {

    private static final int URI_BLACKLIST = 1;
    private static final int URI_BLACKLIST_ID = 2;

    private static final String TABLE = "blacklists";
    private static final String authoritySuffix = ".blacklist.BlacklistProvider";

    /**
     * Built from the log tag by initUris; null until it runs.
     */
    public static String authority;
    public static Uri CONTENT_URI;
    public static String dirType;
    public static String itemType;

    public BlacklistProvider() {
        super();
        initUris();
    }

    public static void initUris() {
        AppConstants constants = AppConstants.getInstance();
        authority = constants.getLogTag() + authoritySuffix;
        CONTENT_URI = buildUri(authority, TABLE);
        dirType = constants.getDirMimeType() + TABLE;
        itemType = constants.getItemMimeType() + TABLE;
    }

    /**
     * The name the old application class calls; same as initUris.
     */
    public static void initConstants() {
        initUris();
    }

    @Override
    protected void addUriMatches(UriMatcher matcher) {
        matcher.addURI(authority, TABLE, URI_BLACKLIST);
        matcher.addURI(authority, TABLE + "/#", URI_BLACKLIST_ID);
    }

    @Override
    public String getType(Uri uri) {
        switch (getUriMatcher().match(uri)) {
            case URI_BLACKLIST:
                return dirType;
            case URI_BLACKLIST_ID:
                return itemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * A row whose uri is already stored is skipped, so fetching the list again adds no duplicates
     * and keeps the existing _id. Returns null for a skipped row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (getUriMatcher().match(uri) != URI_BLACKLIST)
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        openDatabase();
        long id = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id < 0)
            return null;
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        switch (getUriMatcher().match(uri)) {
            case URI_BLACKLIST:
                break;
            case URI_BLACKLIST_ID:
                // The appended clause precedes the selection, so the id is the first argument.
                builder.appendWhere("_id=?");
                selectionArgs = withId(uri, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        openDatabase();
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where;
        switch (getUriMatcher().match(uri)) {
            case URI_BLACKLIST:
                where = selection;
                break;
            case URI_BLACKLIST_ID:
                where = "_id=?";
                if (!TextUtils.isEmpty(selection))
                    where += " AND (" + selection + ")";
                selectionArgs = withId(uri, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        openDatabase();
        int count = database.delete(TABLE, where, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    /**
     * The row id from the URI, followed by the caller's selection arguments.
     */
    private static String[] withId(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    /**
     * Entries are only added and removed; nothing updates them.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
