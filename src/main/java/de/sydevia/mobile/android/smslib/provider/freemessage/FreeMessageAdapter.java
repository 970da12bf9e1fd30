/*
 * Binds a message thread cursor to list rows of two kinds: received messages show text and date,
 * while sent messages add a delivery icon and an expandable panel. The panel lists per-receiver
 * states and any SMS copies. On first bind, bindView creates one MessageGroupObserver per sent
 * message and keeps it in a cache keyed by item id. It then binds that group to whichever recycled
 * row shows the message, so the expanded state and sub-adapters outlive view recycling. The expand
 * toggle, a tap on the text and changes in the state cursor all lead to populateViews, which
 * copies the sub-adapters' rows into the panel. While binding, a queued message whose send time
 * has passed is written back as sent.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.data.model.Contact;
import app.data.model.DeliveryStatus;
import app.messaging.notify.ComparableAdapter;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SimpleArraySet;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MessageStateIcon.IconState;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon.ThreadIconType;
import de.sydevia.mobile.android.smslib.view.SmileyHelper;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class FreeMessageAdapter extends CursorAdapter implements ComparableAdapter<Long> {

    /**
     * Carries a long-pressed message's body to the ViewFiller given to the constructor.
     */
    public static class MessageDetails {
        public String body;
    }
    
    /**
     * Told about the row of a message whose panel was expanded by a tap on its text.
     */
    public interface ItemClickListener {
        void onRowSelected(View row);
    }
    
    /**
     * Receives message details when a message is long-pressed; MessageLongClickListener reads it.
     */
    final ViewFiller<MessageDetails> listener;
    /**
     * May be null; ToggleClickListener checks before calling it.
     */
    final ItemClickListener itemClickListener; 
    
    private final LayoutInflater inflater;
    /**
     * Holds one group per sent message, keyed by item id and kept for the adapter's lifetime, so
     * the expanded state persists when a row scrolls out and back.
     */
    private final SimpleArraySet<MessageGroupObserver> cache = new SimpleArraySet<MessageGroupObserver>(2);
    
    
    public FreeMessageAdapter(Activity context, Cursor cursor, ViewFiller<MessageDetails> listener, ItemClickListener itemClickListener) {
        super(context, cursor);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns 1 for INBOX messages and 0 for all others. These are the two view types counted by
     * getViewTypeCount, so any new type must stay below that count.
     */
    private int getRowType(Cursor cursor) {
        Contact cstate = Contact.fromCode(cursor.getInt(cursor.getColumnIndex("message_state")));
        switch (cstate) {
        case INBOX: return 1;
        default     : return 0;
        }
    }
    
    /**
     * Sort key for ComparableAdapter: the send time in milliseconds of the message at that
     * position.
     */
    @Override
    public Long getKey(int position) {
        Cursor cursor = (Cursor)getItem(position);
        
        return cursor.getLong(cursor.getColumnIndex("send_timestamp"));
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every view reaching here was made by newView, which always sets a FreeMessageViewHolder
        // tag matching the row type.
        FreeMessageViewHolder holder = (FreeMessageViewHolder) view.getTag();
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        Spannable retval;
        // The body goes through SmileyHelper, which returns a Spannable for the message view.
        retval = SmileyHelper.getSmiledText(context, body);
        holder.messageView.setText(retval);

        long time = cursor.getLong(cursor.getColumnIndex("send_timestamp"));
        Date date = new Date(time);

        String sendingdate = SmsUtils.formatRelativeDate(context, date);
        holder.sendingDateView.setText(sendingdate);

        // Only sent rows have a state panel; received rows stop after text and date.
        if (getRowType(cursor) == 0) {

            // CursorAdapter returns the _id of the row at this position, so the cache key normally
            // equals messageId.
            long itemId = getItemId(cursor.getPosition());
            
            // Content URI of this message's delivery states, used for the sub-adapter and queried
            // again below for the summary icon.
            Uri statesUri = ContentUris.withAppendedId(FreeMessageProvider.statesUri, messageId);
            // Sub-adapters and their queries are built only once per message; later binds reuse
            // the cached group.
            if (cache.get(itemId) == null) {
                DeliveryStateAdapter deliveryAdpt = null;
                SmsStateAdapter smsAdapter = null;
                final Activity activity = ((Activity) context);
                // managedQuery ties the cursor's lifecycle to the activity, so this adapter does
                // not close it.
                final Cursor statesCursor = activity.managedQuery(statesUri, null, null, null, null);
                deliveryAdpt = new DeliveryStateAdapter(context, statesCursor);
                
                final Cursor smsCursor = SmsQueries.queryMessagesForFreeMessage(activity, messageId);
                // With no SMS copies the group gets a null smsAdapter, and populateViews hides the
                // SMS section.
                if (smsCursor != null && smsCursor.getCount() > 0) {
                    smsAdapter = new SmsStateAdapter(context, smsCursor);
                }
                cache.put(itemId, new MessageGroupObserver(deliveryAdpt, smsAdapter));
            }
            MessageGroupObserver singleItem = cache.get(itemId);
            // Attaches the group to this recycled row, rewiring the toggle and text-tap listeners
            // and restoring the expanded state.
            singleItem.bind(holder);
            
            // correct sending state:
            Contact cstate = Contact.fromCode(cursor.getInt(cursor.getColumnIndex("message_state")));
            // The server time stored in preferences, not the device clock, decides whether a
            // queued message is due.
            final Calendar current = Calendar.getInstance();
            current.setTimeInMillis(ServerTime.getServerTimeFromPrefs(context));
            // Example: with send_timestamp 1000 and server time 1500, QUEUED turns into SENT and
            // is written to the provider, so later binds read SENT directly. With a send time of
            // 2000 the message stays QUEUED.
            if (cstate == Contact.QUEUED && date.getTime() <= current.getTimeInMillis()) {
                cstate = Contact.SENT;
                final ContentValues values = new ContentValues();
                values.put("message_state", Integer.valueOf(cstate.code));
                context.getContentResolver().update(FreeMessageProvider.messagesUri, values, "_id=?", new String[] { Long.toString(messageId) });
            }

            // The SMS section header is filled only when the message has SMS copies.
            if (singleItem.smsAdapter != null) {
                holder.sentSmsStateIcon.setType(IconState.SENT);
                holder.sentSmsTitleView.setText(StringResources.messagethread_state_title_transmitted);
                holder.sentSmsTimeView.setText(sendingdate);
            }
            
            holder.sentFmTimeView.setText(sendingdate);
            holder.sentFmTimeView.setVisibility(View.VISIBLE);
            holder.sentFmTitleView.setVisibility(View.VISIBLE);
            
            if (cstate != Contact.INBOX) {
                
                // Sets the row's summary icon and the panel's free-message header from the sending
                // state; the counting below may then replace the summary icon with a read state.
                switch (cstate) {
                case FAILED:
                    holder.deliveryIcon.setType(IconState.ERROR_TRANSMISSION);
                    holder.sentFmStateIcon.setType(IconState.ERROR_TRANSMISSION);
                    holder.sentFmTitleView.setText(StringResources.messagethread_state_title_error);
                    break;
                case OUTBOX:
                    holder.deliveryIcon.setType(IconState.OUTBOX);
                    holder.sentFmStateIcon.setType(IconState.OUTBOX);
                    holder.sentFmTitleView.setText(StringResources.isSending);
                    break;
                case QUEUED:
                    holder.deliveryIcon.setType(IconState.DELAYED);
                    holder.sentFmStateIcon.setType(IconState.DELAYED);
                    holder.sentFmTitleView.setText(StringResources.messagethread_state_title_queued);
                    break;
                case SENT:
                    holder.deliveryIcon.setType(IconState.SENT);
                    holder.sentFmStateIcon.setType(IconState.SENT);
                    holder.sentFmTitleView.setText(StringResources.messagethread_state_title_transmitted);
                    break;
                default:
                    holder.deliveryIcon.setType(IconState.DEFAULT);
                }
                // Counts all receivers and those whose state is RETRIEVED or PARTIALLY_RETRIEVED,
                // to derive the summary icon.
                int rcv = 0;
                int all = 0;
                DeliveryStatus stateCode;
                final ContentResolver cr = ((Activity)context).getContentResolver();
                // A fresh query, separate from the managed cursor, closed in the finally block
                // below.
                final Cursor states = cr.query(statesUri, null, null, null, null);
                try {
                    if (states.moveToFirst()) {
                        do {
                            all++;
                            stateCode = DeliveryStatus.fromCode(states.getInt(states.getColumnIndexOrThrow("delivery_state")));
                            switch (stateCode) {
                            case RETRIEVED:
                            case PARTIALLY_RETRIEVED:
                                rcv++;
                            }
                        } while (states.moveToNext());
                    }
                } finally {
                    states.close();
                    // Examples: 3 receivers with 1 retrieved gives READ_NOT_ALL; 2 of 2 or 1 of 1
                    // gives READ_ALL; 0 retrieved keeps the icon set by the switch.
                    if (all > 1 && rcv < all && rcv > 0) {
                        holder.deliveryIcon.setType(IconState.READ_NOT_ALL);
                    } else if (all == rcv && rcv > 0) {
                        holder.deliveryIcon.setType(IconState.READ_ALL);
                    }
                }
            }
        }
        
        // Created on each bind so the listener carries this row's current body.
        MessageLongClickListener longClickListener = new MessageLongClickListener(this, body);
        holder.messageView.setOnLongClickListener(longClickListener);
        view.setOnLongClickListener(longClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        return getRowType((Cursor)getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getRowType.
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        FreeMessageViewHolder holder = new FreeMessageViewHolder();
        View view;

        // Received rows resolve only the text and date views. All other holder fields stay null,
        // which is why bindView touches them only for row type 0.
        if (getRowType(cursor) != 0) {
            view = inflater.inflate(LayoutIds.message_thread_received_row, parent, false);

            holder.messageView = (TextView) view.findViewById(ViewIds.message);
            holder.sendingDateView = (TextView) view.findViewById(ViewIds.sendingDate);

            
        } else {
            view = inflater.inflate(LayoutIds.message_thread_freemessage_row, null, false);

            holder.messageView = (TextView) view.findViewById(ViewIds.message);
            holder.sendingDateView = (TextView) view.findViewById(ViewIds.sendingDate);

            holder.deliveryIcon = (MessageStateIcon) view.findViewById(ViewIds.iconState);
            holder.toggle = (CheckBox) view.findViewById(ViewIds.messageStateToggle);
            holder.statesLayout = (LinearLayout) view.findViewById(ViewIds.messageStates);
            
            // The sent-FM and sent-SMS blocks reuse the same child ids (state_icon, type_icon,
            // title, time), so each lookup is scoped to its own container to get the right view.
            holder.sentFmLayout = (RelativeLayout) holder.statesLayout.findViewById(ViewIds.messageStateSentFM);
            holder.listFmLayout = (LinearLayout) holder.statesLayout.findViewById(ViewIds.messageStateListFM);
            
            holder.sentFmStateIcon = (MessageStateIcon) holder.sentFmLayout.findViewById(ViewIds.state_icon);
            holder.sentFmTypeIcon = (MessageThreadIcon) holder.sentFmLayout.findViewById(ViewIds.type_icon);
            holder.sentFmTitleView = (TextView) holder.sentFmLayout.findViewById(ViewIds.title);
            holder.sentFmTimeView = (TextView) holder.sentFmLayout.findViewById(ViewIds.time);
            
            holder.sentSmsLayout = (RelativeLayout) holder.statesLayout.findViewById(ViewIds.messageStateSentSMS);
            holder.listSmsLayout = (LinearLayout) holder.statesLayout.findViewById(ViewIds.messageStateListSMS);

            holder.sentSmsStateIcon = (MessageStateIcon) holder.sentSmsLayout.findViewById(ViewIds.state_icon);
            holder.sentSmsTypeIcon = (MessageThreadIcon) holder.sentSmsLayout.findViewById(ViewIds.type_icon);
            holder.sentSmsTitleView = (TextView) holder.sentSmsLayout.findViewById(ViewIds.title);
            holder.sentSmsTimeView = (TextView) holder.sentSmsLayout.findViewById(ViewIds.time);
        }
        view.setTag(holder);
        return view;
    }

    class FreeMessageViewHolder {
        public TextView messageView;
        public TextView sendingDateView;
        
        public CheckBox toggle;
        
        public MessageStateIcon deliveryIcon;
        public LinearLayout statesLayout;

        public RelativeLayout sentFmLayout;
        public LinearLayout listFmLayout;
        public MessageStateIcon sentFmStateIcon;
        public MessageThreadIcon sentFmTypeIcon;
        public TextView sentFmTitleView;
        public TextView sentFmTimeView;

        public RelativeLayout sentSmsLayout;
        public LinearLayout listSmsLayout;
        public MessageStateIcon sentSmsStateIcon;
        public MessageThreadIcon sentSmsTypeIcon;
        public TextView sentSmsTitleView;
        public TextView sentSmsTimeView;

        /** The group last bound to this row; only it may fill the row. */
        MessageGroupObserver group;

        private FreeMessageViewHolder() {}
    }

    /**
     * Per-message state for a sent message's panel: the delivery-state adapter, the optional SMS
     * adapter, whether the panel is expanded, and the row it is currently bound to. It observes
     * the delivery-state adapter, so data changes refill or clear that row's panel.
     */
    class MessageGroupObserver extends DataSetObserver implements Serializable {
        public final DeliveryStateAdapter deliveryAdapter;
        public final SmsStateAdapter smsAdapter;
        
        /**
         * Expanded state of the panel, set by ExpandCheckListener and reapplied on every bind.
         */
        public boolean checked;
        
        /**
         * Set by bind, and must be set before populateViews, clearViews or the observer callbacks
         * run.
         */
        FreeMessageViewHolder viewHolder;
        /**
         * Created once per group and reattached to each row the group is bound to.
         */
        private CompoundButton.OnCheckedChangeListener checkListener = new ExpandCheckListener(this);
        private View.OnClickListener clickListener = new ToggleClickListener(this, FreeMessageAdapter.this);
        
        public MessageGroupObserver(DeliveryStateAdapter deliveryAdapter, SmsStateAdapter smsAdapter) {
            this.deliveryAdapter = deliveryAdapter;
            this.smsAdapter = smsAdapter;
            
            // Registered for the group's whole life, so delivery-state changes reach onChanged and
            // onInvalidated.
            deliveryAdapter.registerDataSetObserver(this);
        }
        
        /**
         * Removes the panel's row views; the SMS list is touched only when the group has SMS
         * copies.
         */
        private void clearViews() {
            if (smsAdapter != null) {
                viewHolder.listSmsLayout.removeAllViews();
            }
            viewHolder.listFmLayout.removeAllViews();
        }
        
        /**
         * Copies each sub-adapter's rows into its panel list, reusing existing child views where
         * the counts allow.
         */
        final void populateViews() {
            if (smsAdapter != null) {
                viewHolder.sentSmsLayout.setVisibility(View.VISIBLE);
                viewHolder.listSmsLayout.setVisibility(View.VISIBLE);
                viewHolder.sentSmsTypeIcon.setType(ThreadIconType.SINGLE_SMS);

                // A count mismatch means the children cannot be rebound one to one, so the list is
                // rebuilt. Example: 3 children and 3 SMS rows rebinds each child in place through
                // getView; 3 children and 4 rows removes all of them and adds 4 new views.
                if (viewHolder.listSmsLayout.getChildCount() != smsAdapter.getCount()) {
                    viewHolder.listSmsLayout.removeAllViews();
                }
                for (int idx = 0; idx < smsAdapter.getCount(); idx++) {
                    View oldListRowView = viewHolder.listSmsLayout.getChildAt(idx);
                    View newListRowView = smsAdapter.getView(idx, oldListRowView, null);
                    // A null old view means getView made a new row, which must be added; a reused
                    // child is already in the layout.
                    if (oldListRowView == null) {
                        try {
                            viewHolder.listSmsLayout.addView(newListRowView);
                        } catch (IllegalStateException ise) {
                            // the row view still has a parent: detach it and add it again
                            ViewParent parent = newListRowView.getParent();
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(newListRowView);
                            }
                            viewHolder.listSmsLayout.addView(newListRowView);
                        }
                    }
                }
            } else {
                viewHolder.sentSmsLayout.setVisibility(View.GONE);
                viewHolder.listSmsLayout.setVisibility(View.GONE);
            }
            
            // The delivery rows follow the same reuse rule as the SMS list above.
            viewHolder.sentFmTypeIcon.setType(ThreadIconType.SINGLE_FREEMESSAGE);
            if (viewHolder.listFmLayout.getChildCount() != deliveryAdapter.getCount()) {
                viewHolder.listFmLayout.removeAllViews();
            }
            for (int idx = 0; idx < deliveryAdapter.getCount(); idx++) {
                View oldListRowView = viewHolder.listFmLayout.getChildAt(idx);
                View newListRowView = deliveryAdapter.getView(idx, oldListRowView, null);
                if (oldListRowView == null) {
                    try {
                        viewHolder.listFmLayout.addView(newListRowView);
                    } catch (IllegalStateException ise) {
                        // the row view still has a parent: detach it and add it again
                        ViewParent parent = newListRowView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(newListRowView);
                        }
                        viewHolder.listFmLayout.addView(newListRowView);
                    }
                    
                }
            }
        }
            
        public void bind(FreeMessageViewHolder viewHolder) {
            // The back link lets onChanged and onInvalidated tell whether this row still belongs
            // to this group.
            this.viewHolder = viewHolder;
            viewHolder.group = this;
            
            viewHolder.toggle.setOnCheckedChangeListener(checkListener);
            viewHolder.messageView.setOnClickListener(clickListener);
            // Applied after the listener is attached, so a change of state expands or collapses
            // through ExpandCheckListener. If the recycled toggle already has this state, no
            // callback fires, so an expanded row is filled here.
            if (checked && viewHolder.toggle.isChecked()) {
                populateViews();
            }
            viewHolder.toggle.setChecked(checked ? true : false);
        }
        
        // A row recycled for another message belongs to that message's group, so this group's
        // changes leave it alone.
        @Override
        public void onChanged() {
            if (viewHolder.group == this) {
                populateViews();
            }
        }
        
        @Override
        public void onInvalidated() {
            if (viewHolder.group == this) {
                clearViews();
            }
        }   
    }
}
