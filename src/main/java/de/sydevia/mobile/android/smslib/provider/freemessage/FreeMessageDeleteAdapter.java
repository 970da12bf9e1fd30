/*
 * Lists free messages, each with a checkbox for choosing which ones to delete, and keeps no
 * selection state itself. Each bound row asks the SelectionCallback whether its message id is
 * checked and gets a fresh ItemCheckListener built for that id. Rows use one of two layouts,
 * received or other, chosen from message_state. getItemViewType reports the same split, so
 * recycled views keep the right layout. getKey exposes send_timestamp as the sort key.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;
import app.data.model.Contact;
import app.messaging.notify.ComparableAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FreeMessageDeleteAdapter extends CursorAdapter implements ComparableAdapter<Long> {
    private final LayoutInflater inflater;
    /**
     * The only place where selection is held; every bind reads the checkbox state back from it.
     */
    final SelectionCallback selectionListener;
    private class ViewHolder {
        public TextView dateView;
        public TextView bodyView;
        public CheckBox checkBox;

        private ViewHolder() {
        }
    }

    public interface SelectionCallback {
        boolean isChecked( long id );
        void setChecked( long id, boolean checked );
    }

    public FreeMessageDeleteAdapter( Activity activity, Cursor cursor, SelectionCallback selectionListener ) {
        super( activity, cursor, 0 );
        this.inflater = LayoutInflater.from( activity );
        this.selectionListener = selectionListener;
    }

    // 1 for received messages, 0 for everything else
    private int getMessageType( Cursor cursor ) {
        return cursor.getInt( cursor.getColumnIndex( "message_state" ) ) == Contact.INBOX.value ? 1 : 0;
    }

    @Override
    public Long getKey( int position ) {
        Cursor cursor = (Cursor) getItem( position );
        return Long.valueOf( cursor.getLong( cursor.getColumnIndex( "send_timestamp" ) ) );
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        ViewHolder holder = (ViewHolder) view.getTag();
        long id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
        String body = cursor.getString( cursor.getColumnIndex( "body" ) );
        // Unlike getKey, which reads the column as a long, this reads it as a string and parses
        // it, so a non-numeric value throws NumberFormatException here.
        Date date = new Date( Long.parseLong( cursor.getString( cursor.getColumnIndex( "send_timestamp" ) ) ) );
        // Style 3 is DateFormat.SHORT: messages from today show only the time, older ones show the
        // date and the time.
        DateFormat fmt = DateUtils.isToday( date.getTime() ) ? SimpleDateFormat.getTimeInstance( 3 ) : SimpleDateFormat.getDateTimeInstance( 3, 3 );
        holder.bodyView.setText( body );
        holder.dateView.setText( fmt.format( date ) );
        // Setting the listener first means the setChecked below can reach only this row's
        // listener, never one left on a recycled view for another message.
        holder.checkBox.setOnCheckedChangeListener( new ItemCheckListener( this, id ) );
        holder.checkBox.setChecked( this.selectionListener.isChecked( id ) );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup root ) {
        View v = this.inflater.inflate( getMessageType( cursor ) == 1 ? LayoutIds.message_thread_delete_received_row : LayoutIds.message_thread_delete_freemessage_row, root, false );
        ViewHolder holder = new ViewHolder();
        holder.checkBox = (CheckBox) v.findViewById( ViewIds.toDelete );
        holder.dateView = (TextView) v.findViewById( ViewIds.sendingDate );
        holder.bodyView = (TextView) v.findViewById( ViewIds.message );
        v.setTag( holder );
        return v;
    }

    @Override
    public int getItemViewType( int cursorPos ) {
        return getMessageType( (Cursor) getItem( cursorPos ) );
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values that getMessageType returns, 0 and 1.
        return 2;
    }
}
