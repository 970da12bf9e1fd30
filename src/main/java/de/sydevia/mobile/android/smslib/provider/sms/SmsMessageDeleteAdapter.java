/*
 * Shows a conversation as a list of checkable rows so that messages can be picked for deletion,
 * using four layouts for sent or received SMS and MMS. The check state is not kept in the views.
 * bindView asks the StateAccessListener for each message id's state and reports every checkbox
 * change back to it, with a flag saying whether the message is an MMS. Dates and bodies are filled
 * as in the normal conversation view, and MMS content is handed to the inherited binding helpers.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.MessageItem;
import com.google.android.einsundeins.mms.MmsException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SmsMessageDeleteAdapter extends MmsAdapter implements
        SortedDataAccessAdapter<Long> {

    private final LayoutInflater inflater;

    /**
     * Owner of the selection: getState must answer for any id the cursor holds, and onChange
     * receives the id, the new checked state and whether the message is an MMS.
     */
    public static interface StateAccessListener {
        boolean getState(long id);

        void onChange(long id, boolean newState, boolean isMms);
    }

    private final StateAccessListener stateAccess;

    public SmsMessageDeleteAdapter(Activity context, Cursor cursor, StateAccessListener stateAccess) {
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);
        this.stateAccess = stateAccess;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        final int type = getItemViewType(cursor);
        // Each type's layout must supply toDelete, sendingDate and message views, because these
        // are looked up for every type after the branch.
        final ViewHolder holder = new ViewHolder();

        // 0: sent sms, 1: received sms, 2: received mms, 3: sent mms
        if (type == 1) {
            view = inflater.inflate(R.layout.message_thread_delete_received_row, parent, false);
        } else if (type == 0) {
            view = inflater.inflate(R.layout.message_thread_delete_row, parent, false);
        } else if (type == 2) {
            view = inflater.inflate(R.layout.message_thread_delete_mms_received_row, parent, false);
            holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
            holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
            holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
        } else if (type == 3) {
            view = inflater.inflate(R.layout.message_thread_delete_mms_row, parent, false);
            holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
            holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
            holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
        }

        holder.checkBox = (CheckBox) view.findViewById(R.id.toDelete);
        holder.dateView = (TextView) view.findViewById(R.id.sendingDate);
        holder.messageView = (TextView) view.findViewById(R.id.message);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        final long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
        final String messageType;
        final List<String> columnNames = Arrays.asList(cursor.getColumnNames());
        // Without a transport_type column every row is an SMS. When the column exists, its value
        // is read from column 0, so the query must list it first.
        if (!columnNames.contains("transport_type")) {
            messageType = "sms";
        } else {
            messageType = cursor.getString(0);
        }

        long dateTime;

        try {
            // sendDate is preferred, and date is used when getColumnIndexOrThrow finds no sendDate
            // column.
            dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
        } catch (IllegalArgumentException e) {
            dateTime = cursor.getLong(cursor.getColumnIndex("date"));
        }

        // mms dates are stored in the db in seconds not in millis
        if ("mms".equals(messageType)) {
            // For example, 60 seconds become 60,000 milliseconds.
            dateTime *= 1000L;
        }
        
        final Date date = new Date(dateTime);

        holder.dateView.setText(Utils.formatDate(context, date));

        if ("sms".equals(messageType)) {
            final String body = cursor.getString(cursor.getColumnIndex("body"));

            holder.messageView.setText(body);

        } else {

            MessageItem item = null;
            try {
                // On MmsException item stays null and content binding is skipped, but the checkbox
                // below is still wired, so the row can be selected.
                item = new MessageItem(mContext, messageType, cursor, null);
            } catch (MmsException e) {
                e.printStackTrace();
            }
            if (item != null) {
                switch (item.mMessageType) {
                    // notification indication
                    case 130:
                        bindNotifInd(holder, item);
                        break;
                    default:
                        bindCommonMessage(holder, item, false);
                        break;
                }
            }
        }
        // The listener is replaced before setChecked so that the state change caused by binding
        // reaches this row's id, not the id of the row this view showed before. That change only
        // echoes back the value getState returned.
        holder.checkBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        stateAccess.onChange(messageID, isChecked,
                                "mms".equals(messageType));
                    }
                });
        
        holder.checkBox.setChecked(stateAccess.getState(messageID));
    }

    @Override
    public int getItemViewType(int position) {
        // Routes through the cursor overload, so the list's view type matches the layout newView
        // picks.
        return getItemViewType((Cursor) getItem(position));
    }

    @Override
    public Long getComparableAt(int position) {
        // The sort key is the raw date column of the row at position.
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getLong(cursor.getColumnIndex("date"));
    }
}
