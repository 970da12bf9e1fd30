package app.sms.ui;

import a.c.c.a.d_2;
import a.c.c.a.e;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.V;
import app.messaging.notify.ContactsHelper;

/**
 * The one-argument a() clears the adapter's cursor, and the two-argument a() installs the
 * delivered cursor.
 */
class ContactLoaderCallbacks implements V.a_2<Cursor> {
    final ContactSelectionActivity outer;

    ContactLoaderCallbacks(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void a(e<Cursor> loader) {
        outer.contactAdapter.changeCursor((Cursor) null);
    }

    @Override
    public void a(e<Cursor> loader, Cursor data) {
        outer.contactAdapter.changeCursor(data);
    }

    @Override
    public e<Cursor> onCreateLoader(int id, Bundle args) {
        // The default query selects phone-number rows, sorted by display name with locale-aware
        // collation. "sel", "selArgs" and "sortOrder" in args each override only their own
        // default.
        String sel = "mimetype = 'vnd.android.cursor.item/phone_v2'";
        String[] selargs = null;
        String sortOrder = "display_name COLLATE LOCALIZED ASC";

        if (args != null) {
            if (args.containsKey("sel"))
                sel = args.getString("sel");
            if (args.containsKey("selArgs"))
                selargs = args.getStringArray("selArgs");
            if (args.containsKey("sortOrder"))
                sortOrder = args.getString("sortOrder");
        }

        return new d_2(outer,
                ContactsContract.Data.CONTENT_URI, ContactsHelper.PHONE_PROJECTION,
                sel, selargs,
                sortOrder);
    }
}
