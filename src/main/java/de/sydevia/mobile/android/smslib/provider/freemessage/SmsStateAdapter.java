/*
 * Turns a cursor of a free message's SMS copies into state rows naming each recipient, with an
 * error icon and error text for failed sends. It reuses the per-receiver row layout of the
 * delivery list. The group observer reads its rows directly rather than showing them in a
 * ListView.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.messaging.notify.ContactsHelper;

import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.TwoStateTextView;

public class SmsStateAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    public SmsStateAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SmsStateViewHolder holder = (SmsStateViewHolder) view.getTag();

        // The address is replaced by the contact's display name before display.
        String name = cursor.getString(cursor.getColumnIndex("address"));
        name = ContactsHelper.resolveDisplayName(context, name);
        
        holder.nameView.setText(name);

        // message type 5: sending failed
        if (cursor.getInt(cursor.getColumnIndex("type")) == 5) {
            // The time view is reused to show the error text; other rows hide it.
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(StringResources.sendError);
            holder.stateIcon.setType(MessageStateIcon.IconState.ERROR_TRANSMISSION);
        } else {
            // Hidden and reset to DEFAULT, so a recycled row that showed an error does not keep
            // it.
            holder.timeView.setVisibility(View.GONE);
            holder.stateIcon.setType(MessageStateIcon.IconState.DEFAULT);
        }
        
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        SmsStateViewHolder holder = new SmsStateViewHolder();
        View view = inflater.inflate(LayoutIds.message_thread_state_rowitem, parent, false);

        holder.stateIcon = (MessageStateIcon)view.findViewById(ViewIds.stateIcon);
        holder.nameView = (TwoStateTextView)view.findViewById(ViewIds.name);
        holder.timeView = (TwoStateTextView)view.findViewById(ViewIds.time);
        
        view.setTag(holder);
        return view;
    }

    /**
     * Holds the row's child views; newView sets it as the tag and bindView reads it.
     */
    private class SmsStateViewHolder {
        public MessageStateIcon stateIcon;
        public TwoStateTextView nameView;
        public TwoStateTextView timeView;
    }

}
