/*
 * Base class for content providers that share the database opened through SmsDatabaseHelper.
 * onCreate creates the helper and, when getUriMatcher returns null, builds a UriMatcher that the
 * subclass fills through addUriMatches. Subclasses call openDatabase only after onCreate, because
 * the helper is null before then.
 */
package app.contacts.picker;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.messaging.notify.SmsDatabaseHelper;

public abstract class BaseContentProvider extends ContentProvider {
    private SmsDatabaseHelper dbHelper;
    private UriMatcher uriMatcher;
    protected SQLiteDatabase database;

    protected static Uri buildUri(String authority, String type) {
        return Uri.parse("content://" + authority + "/" + type);
    }

    protected UriMatcher getUriMatcher() {
        return uriMatcher;
    }

    protected abstract void addUriMatches(UriMatcher matcher);

    protected final void openDatabase() {
        this.database = dbHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        dbHelper = new SmsDatabaseHelper(getContext());
        if(getUriMatcher() == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            addUriMatches(uriMatcher);
        }
        return true;
    }
}
