/*
 * Turns rows of a per-message delivery-state cursor into list rows, one per receiver. Each row
 * shows the receiver's display name with a state suffix, an icon and, for retrieved messages, a
 * relative time. newView inflates the row and keeps its three child views in a holder stored as
 * the view tag. bindView reads receiver, timestamp and delivery_state and sorts the state into
 * three groups. FreeMessageAdapter's group observer copies rows from this adapter into an expanded
 * message row rather than showing them in a ListView.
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
import app.data.model.DeliveryStatus;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.TwoStateTextView;

import java.util.Date;

public class DeliveryStateAdapter extends CursorAdapter {
    
    /**
     * Obtained once from the context's system service and reused for every inflated row.
     */
    private final LayoutInflater inflater;

    public DeliveryStateAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView sets this tag, so every view passed here carries a DeliveryStateViewHolder.
        DeliveryStateViewHolder holder = (DeliveryStateViewHolder) view.getTag();
        String name;
        String number = cursor.getString(cursor.getColumnIndex("receiver"));
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date date = new Date(time);
        String relativeDate = SmsUtils.formatRelativeDate(context, date);
        
        DeliveryStatus state = DeliveryStatus.fromCode(cursor.getInt(cursor.getColumnIndex("delivery_state")));
        
        // The receiver is passed through NumberUtil.toE164 before the contact lookup, so the name
        // comes from the converted number.
        number = NumberUtil.toE164(number);
        
        name = ContactsHelper.resolveDisplayName(context, number);

        AppLogger.logVerbose("DeliveryStateAdapter", "#" + cursor.getPosition() + " c " + name);
        
        // Each branch sets the icon, the time text and both text styles, so a recycled row never
        // keeps values from its previous state. Example: a row that showed an ERROR state and is
        // then rebound for RETRIEVED gets READ_ALL, a time and primary styling.
        switch (state) {
        case RETRIEVED:
        case PARTIALLY_RETRIEVED:
            name += " " + context.getString(StringResources.messagethread_state_received);
            
            holder.stateIcon.setType(MessageStateIcon.IconState.READ_ALL);
            holder.timeView.setText(relativeDate);
            holder.nameView.showPrimaryState();
            holder.timeView.showPrimaryState();
            break;
        case ERROR:
        case PUSH_FAILED:
        case PUSH_RECEIVER_NOT_FOUND:
            name += " " + context.getString(StringResources.messagethread_state_error);
            
            holder.stateIcon.setType(MessageStateIcon.IconState.ERROR_TRANSMISSION);
            holder.timeView.setText("");
            holder.nameView.showPrimaryState();
            holder.timeView.showPrimaryState();
            break;
        // Any state not listed above is shown as not received, in the secondary style and without
        // a time.
        default:
            name += " " + context.getString(StringResources.messagethread_state_not_received);
            
            holder.stateIcon.setType(MessageStateIcon.IconState.READ_NOT_ALL);
            holder.timeView.setText("");
            holder.nameView.showSecondaryState();
            holder.timeView.showSecondaryState();
            break;
        }
        // Set after the switch because each branch appends its state label to the resolved name.
        holder.nameView.setText(name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        DeliveryStateViewHolder holder = new DeliveryStateViewHolder();
        View view = inflater.inflate(LayoutIds.message_thread_state_rowitem, null, false);

        holder.stateIcon = (MessageStateIcon)view.findViewById(ViewIds.stateIcon);
        holder.nameView = (TwoStateTextView)view.findViewById(ViewIds.name);
        holder.timeView = (TwoStateTextView)view.findViewById(ViewIds.time);
        view.setTag(holder);
        return view;
    }

    /**
     * Holds the row's child views so bindView skips findViewById lookups.
     */
    private class DeliveryStateViewHolder {
        public MessageStateIcon stateIcon;
        public TwoStateTextView nameView;
        public TwoStateTextView timeView;
    }

}
