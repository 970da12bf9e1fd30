/*
 * Turns rows of a message cursor into list rows for a conversation, picking one of four layouts
 * for sent or received SMS and MMS. newView inflates the layout and caches its child views in a
 * ViewHolder stored as the view's tag. bindView reads that holder back and fills in the date, the
 * body and the delivery-state icon for SMS, or hands MMS rows to the inherited MMS binding
 * helpers. Both paths end by attaching one long-click listener that passes the message id, text
 * and a success flag to the listener given at construction. getComparableAt exposes each row's
 * date column as a sort key.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.MessageItem;
import com.google.android.einsundeins.mms.MmsException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;
import de.sydevia.mobile.android.smslib.view.SmileyHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SmsMessageAdapter extends MmsAdapter implements SortedDataAccessAdapter<Long> {

    private static final String TAG = "SmsMessageAdapter";
    
    /**
     * Receives every long press on a row or on its message container, together with that row's
     * LongClickData; it is called without a null check, so it must not be null.
     */
    private final OnLongClickWithDataListener<LongClickData> itemLongClickWithDataListener;
    
    private final LayoutInflater inflater;

    /**
     * Reused for every SMS bind: it is reset to the corrected current time before each comparison
     * with the message's send date.
     */
    private Calendar calendar;
    
    public SmsMessageAdapter( Context context, Cursor smsMessages,
            OnLongClickWithDataListener<LongClickData> longListener) {
        super(context, smsMessages);
        this.itemLongClickWithDataListener = longListener;
        this.inflater = LayoutInflater.from(context);
        this.calendar = Calendar.getInstance();
    }
    
    @Override
    public int getItemViewType( int position) {
        // Delegates to the cursor overload after getItem has moved the cursor to the row, so the
        // type reported to the list matches the layout newView inflates for that row.
        return getItemViewType((Cursor) getItem(position));
    }
    
    @Override
    public View newView(Context context, final Cursor cursor, final ViewGroup parent) {
        View view = null;

        final ViewHolder holder = new ViewHolder();

        // Each branch fills only the views its layout has, and the fields it skips stay null,
        // which is why bindView never touches the state icon for received SMS.
        switch (getItemViewType(cursor)) {
            // sent sms
            case 0:
                view = inflater.inflate(R.layout.message_thread_row, parent, false);
                holder.iconState = (MessageStateIcon) view.findViewById(R.id.iconState);
                holder.messageView = (TextView) view.findViewById(R.id.message);
                // For plain SMS the text view itself is the long-press target.
                holder.messageContainer = holder.messageView;
                break;

            // received sms
            case 1:
                view = inflater.inflate(R.layout.message_thread_received_row, parent, false);
                holder.messageView = (TextView) view.findViewById(R.id.message);
                holder.messageContainer = holder.messageView;
                break;

            // received mms
            case 2:
                view = inflater.inflate(R.layout.message_thread_mms_received_row, parent, false);
                holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
                holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
                holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
                holder.messageContainer = view.findViewById(R.id.message_container);
                // For MMS the text view is the text of the first slide, while the surrounding
                // message_container is the long-press target.
                holder.messageView = holder.slideViewList.getFirstSlideView().getText();
                break;

            // sent mms
            case 3:
                view = inflater.inflate(R.layout.message_thread_mms_row, parent, false);
                holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
                holder.iconState = (MessageStateIcon) view.findViewById(R.id.iconState);
                holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
                holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
                holder.messageContainer = view.findViewById(R.id.message_container);
                holder.messageView = holder.slideViewList.getFirstSlideView().getText();
                break;
            default:
                break;
        }
        // Every layout must contain a sendingDate view, because it is looked up after the switch
        // for all types.
        holder.dateView = (TextView) view.findViewById(R.id.sendingDate);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        final String transportType;
        // Cursors without a transport_type column are treated as SMS only. When the column exists,
        // its value is read from column 0, so the query must list it first.
        final List<String> columnNames = Arrays.asList(cursor.getColumnNames());
        if (!columnNames.contains("transport_type")) {
            transportType = "sms";
        } else {
            transportType = cursor.getString(0);
        }

        long messageDate = 0;
        final Calendar sendDate = Calendar.getInstance();

        // A sendDate column is preferred, and date is used when getColumnIndexOrThrow reports that
        // sendDate is missing.
        try {
            messageDate = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
        } catch (IllegalArgumentException ex) {
            messageDate = cursor.getLong(cursor.getColumnIndex("date"));
        }

        // mms dates are stored in the db in seconds not in millis
        if ("mms".equals(transportType)) {
            // For example, 1000 seconds become 1,000,000 milliseconds before formatting and the
            // scheduling comparison below.
            messageDate *= 1000L;
        }

        sendDate.setTimeInMillis(messageDate);

        holder.dateView.setText(Utils.formatDate(context, new Date(messageDate)));
        // The colour is reset on every bind because a recycled view may still carry the red that a
        // failed message set.
        holder.dateView.setTextColor(context.getResources().getColor(R.color.text_grey));

        if ("sms".equals(transportType)) {
            boolean success = true;

            String message = cursor.getString(cursor.getColumnIndex("body"));

            Spannable spannedMessage = SmileyHelper.getSmiledText(context, message);
            holder.messageView.setText(spannedMessage);

            // received sms have no state icon
            if (getItemViewType(cursor) != 1) {
                // The stored numeric type is mapped to an SMSType, which the scheduling check
                // below may still override.
                int smsTypeId = cursor.getInt(cursor.getColumnIndex("type"));
                SMS.SMSType smsType = SMS.SMSType.valueOf(smsTypeId);

                // A send date later than the corrected current time means the message is
                // scheduled, so it is shown as QUEUED whatever its stored type. For example, with
                // now at 5000 ms and a send date of 9000 ms, the row shows QUEUED.
                calendar.setTimeInMillis(TimeUtil.correctedCurrentTimeMillis(context));
                if (calendar.before(sendDate)) {
                    smsType = SMS.SMSType.QUEUED;
                }

                switch (smsType) {
                    case SENDING:
                        holder.iconState.setType(MessageStateIcon.Type.TRANSMITTING);
                        holder.iconState.setVisibility(View.VISIBLE);
                        break;
                    case QUEUED:
                        holder.iconState.setType(MessageStateIcon.Type.DELAYED);
                        holder.iconState.setVisibility(View.VISIBLE);
                        break;
                    case OUTBOX:
                        holder.iconState.setType(MessageStateIcon.Type.OUTBOX);
                        holder.iconState.setVisibility(View.VISIBLE);
                        break;
                    // Only a failure replaces the date with an error text in red and clears
                    // success, which is passed on into the long-click data.
                    case FAILED:
                        holder.dateView.setText(R.string.sendError);
                        holder.dateView.setTextColor(context.getResources().getColor(
                                R.color.error_red));
                        holder.iconState.setType(MessageStateIcon.Type.ERROR_TRANSMISSION);
                        holder.iconState.setVisibility(View.VISIBLE);
                        success = false;
                        break;
                    case SENT:
                        holder.iconState.setType(MessageStateIcon.Type.SENT);
                        holder.iconState.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Any other type hides the icon, so a recycled row does not show the
                        // previous row's state.
                        holder.iconState.setVisibility(View.GONE);
                        break;
                }
            }
            bindLongClick(view, holder, cursor.getLong(cursor.getColumnIndex("_id")), message, success);

        } else if ("mms".equals(transportType)) {
            MessageItem item = null;
            try {
                // If the MMS cannot be loaded, the method returns before any long-click binding
                // for this row.
                item = new MessageItem(mContext, transportType, cursor, null);
            } catch (MmsException e) {
                e.printStackTrace();
                return;
            }
            switch (item.mMessageType) {
                // notification indication
                case 130:
                    bindNotifInd(holder, item);
                    break;
                default:
                    bindCommonMessage(holder, item, false);
                    break;
            }
            bindLongClick(view, holder, item);
        } else {
            // TODO no MMS and no SMS
            new RuntimeException("this message type is not supported: " + transportType);
        }
    }

    private void bindLongClick(View view, ViewHolder holder, MessageItem item) {
        // MMS rows always report success and use the item's body as their message text.
        bindLongClick(view, holder, item.getMessageId(), item.mBody, true);
    }
    
    /**
     * Builds one LongClickData snapshot per bind and shares a single listener between the message
     * container and the whole row, so pressing either one reports the same id, text and success
     * flag.
     */
    private void bindLongClick( View view, ViewHolder holder, final long id, final String message, final boolean isSuccess) {
        final LongClickData data = new LongClickData();
        data.message = message;
        data.id = id;
        data.isSuccess = isSuccess;
        
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick( View v) {
                itemLongClickWithDataListener.onLongClick(v, data);
                // Returning true consumes the press, so no further long-click handling runs on
                // that view.
                return true;
            }
        };
        
        // click on the text of sms
        holder.messageContainer.setOnLongClickListener(longClick);

        // click on date/state
        view.setOnLongClickListener(longClick);
    }

    @Override
    public Long getComparableAt( int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getLong(cursor.getColumnIndex("date"));
    }

    /**
     * Payload handed to the long-click listener; isSuccess is false only for an SMS whose type is
     * FAILED.
     */
    public static class LongClickData {
        public String message;
        public long id;
        public boolean isSuccess;
        public String receivers;
    }
}
