/*
 * Turns filter text into a cursor for contact lists. Empty text returns the optional
 * CursorSource's cursor. Any other text runs a case-insensitive name search over the phone rows of
 * the contacts data table. The search goes through the ContentResolver (Context constructors) or
 * through a QueryExecutor, and exactly one of the two must be present or the search throws.
 */
package app.contacts.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import app.messaging.notify.ContactsHelper;

public class ContactFilterProvider implements FilterQueryProvider {
    private final ContentResolver contentResolver;
    private final CursorSource cursorSource;
    private final QueryExecutor queryExecutor;
    /**
     * The adapters read name, number, type and label with getColumnIndexOrThrow, so this
     * projection has to carry those columns.
     */
    public static final String[] projection = ContactsHelper.PHONE_PROJECTION;

    public ContactFilterProvider(Context context) {
        this(context, null);
    }

    public ContactFilterProvider(Context context, CursorSource cursorSource) {
        this.contentResolver = context.getContentResolver();
        this.cursorSource = cursorSource;
        this.queryExecutor = null;
    }

    public ContactFilterProvider(QueryExecutor queryExecutor, CursorSource cursorSource) {
        this.contentResolver = null;
        this.cursorSource = cursorSource;
        this.queryExecutor = queryExecutor;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor cursor;
        // With no CursorSource, an empty constraint yields a null cursor, which leaves the list
        // empty.
        if (TextUtils.isEmpty(constraint)) {
            if(cursorSource != null)
                cursor = cursorSource.getCursor();
            else
                cursor = null;
        } else {
            // Upper-casing matches the UPPER(display_name) side of the query. The pattern is bound
            // twice: once to match the start of any later word and once to match the start of the
            // name. For example, AN matches Anna Lee and Joe Andrews but not Dan.
            String pattern = constraint.toString().toUpperCase();
            String[] args = { pattern, pattern };
            if(contentResolver != null && queryExecutor == null) {
                cursor = contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        "mimetype='vnd.android.cursor.item/phone_v2' AND " +
                        "(UPPER(display_name) LIKE '% '||?||'%' OR UPPER(display_name) LIKE ?||'%')",
                        args,
                        "display_name COLLATE LOCALIZED ASC");
            } else if(contentResolver == null && queryExecutor != null) {
                cursor = queryExecutor.query(
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        "mimetype='vnd.android.cursor.item/phone_v2' AND " +
                        "(UPPER(display_name) LIKE '% '||?||'%' OR UPPER(display_name) LIKE ?||'%')",
                        args,
                        "display_name COLLATE LOCALIZED ASC");
            } else
                throw new RuntimeException("Either a ContentResolver or access to a " +
                        "IUpdateLoaderQuery is necessary!");
        }
        return cursor;
    }
}
