/*
 * Dropdown adapter that offers phone contacts as suggestions while the user types. It starts
 * without a cursor, and each filter run goes through a ContactFilterProvider built on the
 * context's ContentResolver. newView inflates a two-line row with a holder, and bindView fills it
 * with the name and the typed number.
 */
package app.contacts.picker;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import java.util.HashMap;

public class SuggestionCursorAdapter extends CursorAdapter implements Filterable {
    final private HashMap<String, Boolean> labelCache = new HashMap<String, Boolean>();
    final private LayoutInflater inflater;

    private class SuggestionViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView icon;
    }

    public SuggestionCursorAdapter(Context context) {
        super(context, null);
        inflater = LayoutInflater.from(context);
        // No CursorSource is given, so empty text filters to a null cursor and no suggestions
        // show.
        super.setFilterQueryProvider(new ContactFilterProvider(context));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int nameCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int numberCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        final int typeCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE);
        final int typeLabelCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL);
        String displayName = cursor.getString(nameCol);
        String number = cursor.getString(numberCol);
        int type = cursor.getInt(typeCol);
        String typeLabel = cursor.getString(typeLabelCol);
        CharSequence formattedType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, typeLabel);

        SuggestionViewHolder holder = (SuggestionViewHolder)view.getTag();
        holder.title.setText(displayName);
        // E.g. a mobile number shows as Mobile: followed by the number; for custom types the
        // stored label is used.
        holder.subtitle.setText(formattedType + ": " + number);
        holder.icon.setVisibility(View.GONE);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // data1 holds the number on phone rows, so a chosen suggestion converts to the phone
        // number rather than the name.
        return cursor.getString(cursor.getColumnIndexOrThrow("data1"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(LayoutIds.dropdown_item_2line_freemessage, parent, false);
        SuggestionViewHolder holder = new SuggestionViewHolder();
        holder.title = (TextView) view.findViewById(ViewIds.text1);
        holder.subtitle = (TextView) view.findViewById(ViewIds.text2);
        holder.icon = (ImageView) view.findViewById(ViewIds.icon);
        // The holder is stored as the tag so that bindView can fill recycled rows without looking
        // up the views again.
        view.setTag(holder);
        return view;
    }
}
