/*
 * Runs a contacts query for a filter in place of a ContentResolver.
 */
package app.contacts.picker;

import android.database.Cursor;
import android.net.Uri;

public interface QueryExecutor {
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
}
