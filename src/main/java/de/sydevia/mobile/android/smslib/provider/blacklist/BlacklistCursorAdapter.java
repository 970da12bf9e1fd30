/*
 * Shows each blacklist row of a cursor as one text line. newView inflates the row layout and tags
 * it with an empty ViewHolder. bindView then fills that holder from the cursor's phonenumber, _id
 * and uri columns. It sets the row text to the looked-up display name followed by the formatted
 * number in parentheses.
 */
package de.sydevia.mobile.android.smslib.provider.blacklist;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;

import app.contacts.PhoneNumber;
import app.resources2.LayoutIds;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NumberUtil;

@Deprecated
public class BlacklistCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    public class ViewHolder {
        public int id;
        public String label;
        public String uri;
    }

    public BlacklistCursorAdapter(Context context, Cursor c) {
        super(context, c);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder is only attached in newView, so this needs views made there; the cast at the
        // end needs the row layout's root to be a TextView.
        ViewHolder h = (ViewHolder) view.getTag();
        String number = cursor.getString(cursor.getColumnIndex("phonenumber"));

        try {
            String normalized = NumberUtil.toE164(number);
            PhoneNumber phone = new PhoneNumber(normalized);
            h.label = phone.getInternationalFormat();
            // The later lookup uses the E.164 form when parsing succeeds, and otherwise the raw
            // stored number.
            number = normalized;
        } catch (NumberParseException x) {
            // Fall back to the raw number if it cannot be formatted
            h.label = number;
        }
        h.id = cursor.getInt(cursor.getColumnIndex("_id"));
        h.uri = cursor.getString(cursor.getColumnIndex("uri"));

        // Looks up a display name for the number, while the label keeps the formatted number shown
        // in parentheses.
        number = ContactsHelper.resolveDisplayName(context, number);

        ((TextView) view).setText(number+" ("+h.label+")");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.block_contacts_row, parent, false);
        ViewHolder holder = new ViewHolder();
        view.setTag(holder);
        return view;
    }
}
