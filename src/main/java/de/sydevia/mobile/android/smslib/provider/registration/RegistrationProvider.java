/*
 * Keeps a table of registered phone numbers behind a content provider. Its static helpers first
 * normalize a number with NumberUtil.formatNational and then go through a ContentResolver. init
 * builds the authority, every URI and both MIME types from AppConstants, so the static fields stay
 * null until it has run; the constructor runs it. Match codes drive each operation: 1 is the whole
 * table, 2 is one row by _id, 3 is the rows flagged isNew, and 4 is rows by phone number. Every
 * write notifies registrationsUri.
 */
package de.sydevia.mobile.android.smslib.provider.registration;

import android.content.ContentResolver;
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
import app.messaging.notify.AppLogger;
import app.messaging.notify.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores registered phone numbers. Rows inserted through the "new" URI carry the isNew flag
 * until a delete on that URI clears it.
 */
@Deprecated
public class RegistrationProvider extends BaseContentProvider {
    /**
     * Appended to the log tag from AppConstants in init to form the authority that every URI and
     * URI match uses.
     */
    private static String authoritySuffix = ".registration.RegistrationProvider";

    /**
     * Null until init runs; addUriMatches reads authority and the helpers read numberUri and
     * newUri.
     */
    public static String authority;
    public static Uri registrationsUri, numberUri, newUri;

    /**
     * Placeholders; init replaces both with the MIME prefixes from AppConstants followed by
     * "registrations", and getType returns them.
     */
    public static String dirType = "registrations";
    public static String itemType = "registrations";

    /**
     * Runs init so the static authority, URIs and MIME types are set once the system creates this
     * provider.
     */
    public RegistrationProvider() {
        super();
        RegistrationProvider.init();
    }

    /**
     * Goes through match code 4, whose delete removes rows whose phonenumber equals the last path
     * segment. If the number cannot be formatted, the exception is logged and nothing is deleted.
     */
    public static void deleteByNumber(ContentResolver cr, String phoneNumber) {
        try {
            phoneNumber = NumberUtil.formatNational(phoneNumber);
            cr.delete(Uri.withAppendedPath(numberUri, phoneNumber), null, null);
        } catch (NumberFormatException e) {
            AppLogger.logInfoWithError(RegistrationProvider.class.getSimpleName(), e);
        }
    }

    /**
     * Inserts a contact's number into our database.
     *
     * @param cr contentResolver
     * @param phoneNumber of the contact
     */
    public static void insertNumber(ContentResolver cr, String phoneNumber) {
        // Goes through newUri, which reaches insert as match code 3. The number is stored in
        // national format, the same form that deleteByNumber and isRegistered search for. A
        // formatting failure is logged and nothing is inserted.
        try {
            String TEL = "phonenumber";
            ContentValues cv = new ContentValues();
            cv.put(TEL, NumberUtil.formatNational(phoneNumber));
            cr.insert(newUri, cv);
        } catch (NumberFormatException e) {
            AppLogger.logInfoWithError(RegistrationProvider.class.getSimpleName(), e);
        }
    }

    /**
     * Must run before any helper or matcher setup reads the static URIs; calling it again rebuilds
     * them from the current AppConstants instance.
     */
    public static void init() {
        AppConstants constants = AppConstants.getInstance();
        authority = constants.getLogTag() + authoritySuffix;

        registrationsUri = buildUri(authority, "registrations");
        numberUri = buildUri(authority, "registrations/number");
        newUri = buildUri(authority, "registrations/new");

        dirType = constants.getDirMimeType() + "registrations";
        itemType = constants.getItemMimeType() + "registrations";
    }

    /**
     * If isRegistered returns false, insertNumber runs. This includes a number that cannot be
     * formatted, and in that case the same exception is logged a second time.
     */
    public static void registerIfAbsent(ContentResolver cr, String value) {
        if (!isRegistered(cr, value)) {
            insertNumber(cr, value);
        }
    }

    /**
     * Returns true when the number URI yields at least one row. A formatting failure is logged and
     * yields false. The cursor is closed in the finally block after the result is taken.
     */
    public static boolean isRegistered(ContentResolver cr, String value) {
        try {
            value = NumberUtil.formatNational(value);
            Cursor cs = cr.query(Uri.withAppendedPath(numberUri, value), null, null, null, null);
            try {
                return cs.moveToFirst();
            } finally {
                cs.close();
            }
        } catch (NumberFormatException e) {
            AppLogger.logInfoWithError(RegistrationProvider.class.getSimpleName(), e);
        }

        return false;
    }

    /**
     * These are the match codes that every switch below uses. "new" is not numeric, so
     * "registrations/#" never matches it.
     */
    @Override protected void addUriMatches(UriMatcher uriMatcher) {
        /* new */
        uriMatcher.addURI(authority, "registrations/new", 3);

        /* dir */
        uriMatcher.addURI(authority, "registrations", 1);

        /* item */
        uriMatcher.addURI(authority, "registrations/#", 2);

        /* custom queries */
        uriMatcher.addURI(authority, "registrations/number/#", 4);
    }

    /**
     * Each row gets isNew 1 when the URI matches code 3 and 0 for any other URI, including one the
     * matcher rejects. All rows are written in one transaction.
     */
    @Override public int bulkInsert(Uri uri, ContentValues[] values) {
        openDatabase();
        int count = 0, uriType = getUriMatcher().match(uri);

        int isNew = (uriType == 3) ? 1 : 0;
        // If an insert throws, endTransaction runs in the finally block without
        // setTransactionSuccessful, so the whole batch is rolled back.
        database.beginTransaction();
        try {
            for (ContentValues nextCV : values) {
                nextCV.put("isNew", isNew);
                // With CONFLICT_IGNORE a rejected row returns -1 instead of throwing, so count
                // only includes inserted rows; three values with one ignored give 2.
                if (database.insertWithOnConflict(
                        "registrations",
                        null,
                        nextCV,
                        SQLiteDatabase.CONFLICT_IGNORE
                ) > 0)
                    count++;
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        getContext().getContentResolver().notifyChange(registrationsUri, null);
        return count;
    }

    /**
     * Codes 2 and 4 put their own clause first and bind its value at index 0, ahead of the
     * caller's args. For registrations/7 with selection "x=?" and args {"5"}, the WHERE is "_id=?
     * AND (x=?)" with args {"7","5"}.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        openDatabase();
        int count, uriType = getUriMatcher().match(uri);
        switch (uriType) {
            case 1:
                count = database.delete("registrations", selection, selectionArgs);
                break;
            case 2:
                List<String> selectionList = new ArrayList<String>();
                if (selectionArgs != null)
                    selectionList.addAll(Arrays.asList(selectionArgs));
                String WHERE = "_id=?";
                selectionList.add(0, uri.getLastPathSegment());
                if (!TextUtils.isEmpty(selection))
                    WHERE = (WHERE + " AND (" + selection + ")");
                count = database.delete("registrations", WHERE, selectionList.toArray(new String[0]));
                break;
            // Code 3 removes nothing: it sets isNew to 0 on every flagged row and ignores the
            // caller's selection. count is the number of rows updated.
            case 3:
                ContentValues newVal = new ContentValues();
                newVal.put("isNew", 0);
                String selectNews = "isNew=?";
                selectionArgs = new String[]{"1"};
                count = database.update("registrations", newVal, selectNews, selectionArgs);
                // Watchers of newUri are notified here, and every code also notifies
                // registrationsUri below.
                getContext().getContentResolver().notifyChange(newUri, null);
                break;
            case 4:
                selectionList = new ArrayList<String>();
                if (selectionArgs != null)
                    selectionList.addAll(Arrays.asList(selectionArgs));
                WHERE = "phonenumber=?";
                selectionList.add(0, uri.getLastPathSegment());
                if (!TextUtils.isEmpty(selection))
                    WHERE = (WHERE + " AND (" + selection + ")");
                count = database.delete("registrations", WHERE, selectionList.toArray(new String[0]));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(registrationsUri, null);
        return count;
    }

    /**
     * Code 3 names a set of rows, so it shares the directory type; code 4 is given the item type.
     */
    @Override public String getType(Uri uri) {
        switch (getUriMatcher().match(uri)) {
            case 1:
            case 3:
                return dirType;
            case 2:
            case 4:
                return itemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Code 3 sets isNew and then falls through into code 1, while a code 1 insert keeps whatever
     * isNew the caller passed. The caller's ContentValues is modified.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        openDatabase();
        int uriType = getUriMatcher().match(uri);

        long id;
        switch (uriType) {
            case 3:
                values.put("isNew", 1);
                // no break
            case 1:
                AppLogger.logVerbose(RegistrationProvider.class.getSimpleName(),
                        "insert " + uri.toString() + " " + values.toString());
                id = database.insertWithOnConflict("registrations", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // An ignored conflict gives -1, so the request URI itself comes back and nothing is
        // notified; otherwise the new row's URI under registrationsUri is returned.
        if (id >= 0) {
            getContext().getContentResolver().notifyChange(registrationsUri, null);
            return ContentUris.withAppendedId(registrationsUri, id);
        } else
            return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("registrations");
        List<String> selectionList = new ArrayList<String>();
        if (selectionArgs != null)
            selectionList.addAll(Arrays.asList(selectionArgs));

        int uriType = getUriMatcher().match(uri);

        // The appended where clause precedes the selection, so its argument goes first
        switch (uriType) {
            case 1:
                break;
            case 2:
                builder.appendWhere("_id=?");
                // Segment 1 is the part after "registrations", which is the row id.
                selectionList.add(0, uri.getPathSegments().get(1));
                break;
            case 3:
                builder.appendWhere("isNew=?");
                selectionList.add(0, "1");
                break;
            case 4:
                builder.appendWhere("phonenumber=?");
                selectionList.add(0, uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        String orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
        openDatabase();
        Cursor cursor = builder.query(database, projection, selection, selectionList.toArray(new String[0]), null, null, orderBy);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
