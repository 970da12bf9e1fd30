/*
 * Loader callbacks that query the contacts data table and feed the resulting cursor into the
 * picker's contactAdapter. onCreateLoader builds a CursorLoader from defaults that a Bundle can
 * override. onLoadFinished swaps in the new cursor, and onLoaderReset clears it.
 */
package app.sms.ui;

import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import app.messaging.notify.ContactsHelper;

class ContactLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    final ContactSelectionActivity outer;

    ContactLoaderCallbacks(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null leaves the adapter holding no cursor once the loader resets.
        outer.contactAdapter.changeCursor((Cursor) null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        outer.contactAdapter.changeCursor(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The defaults select only phone-number data rows, sorted by display name in locale order.
        // selargs stays null because the default selection has no placeholders.
        String sel = "mimetype = 'vnd.android.cursor.item/phone_v2'";
        String[] selargs = null;
        String sortOrder = "display_name COLLATE LOCALIZED ASC";

        // Each key is applied only when present, so a Bundle holding just "sortOrder" keeps the
        // default phone-row selection. A null args, as LoaderInitRunnable passes, uses every
        // default.
        if (args != null) {
            if (args.containsKey("sel"))
                sel = args.getString("sel");
            if (args.containsKey("selArgs"))
                selargs = args.getStringArray("selArgs");
            if (args.containsKey("sortOrder"))
                sortOrder = args.getString("sortOrder");
        }

        return new CursorLoader(outer,
                ContactsContract.Data.CONTENT_URI, ContactsHelper.PHONE_PROJECTION,
                sel, selargs,
                sortOrder);
    }
}
