/*
 * Shows conversation threads in a list, one row per ThreadObject, and keeps each row's views in a
 * ViewHolder stored as the row tag. Each bind resolves partner numbers to contact names and fills
 * the count, snippet, date and icons. It also stores the thread's id, names and numbers in
 * ClickData, which the row's click and long-click listeners pass to the callbacks given to the
 * constructor. getComparableAt exposes each row's last update time as the sort key, with 0 for
 * positions past the end.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.OnClickWithDataListener;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;

import java.util.ArrayList;

@Deprecated
public class SMSAdapter extends ArrayAdapter<ThreadObject> implements SortedDataAccessAdapter<Long>
{
    private final OnClickWithDataListener<ClickData> clickListener;
    private final OnLongClickWithDataListener<ClickData> longClickListener;
    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * activity here.
     */
    private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public SMSAdapter(Activity context, ArrayList<ThreadObject> listItems, OnClickWithDataListener<ClickData> onClickListener, OnLongClickWithDataListener<ClickData> onLongClickListener)
    {
        super(context, R.layout.home_overview_row, listItems);
        clickListener = onClickListener;
        longClickListener = onLongClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        View row = convertView;

        // A new row gets a fresh holder; a recycled row reuses the holder stored as its tag.
        if(row == null)
        {
            row = inflater.inflate(R.layout.home_overview_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.typeIcon = (MessageThreadIcon) row.findViewById(R.id.type_icon);
            viewHolder.name = (TextView) row.findViewById(R.id.name);
            viewHolder.messageCount = (TextView) row.findViewById(R.id.message_count);
            viewHolder.message = (TextView) row.findViewById(R.id.message);
            viewHolder.date = (TextView) row.findViewById(R.id.date);
            viewHolder.draftIcon = (ImageView) row.findViewById(R.id.draft_icon);
            viewHolder.attachmentIcon = (ImageView) row.findViewById(R.id.attachment_icon);
        }
        else
        {
            viewHolder = (ViewHolder) row.getTag();
        }

        ThreadObject currentThread = getItem(position);

        if(currentThread != null)
        {
            // More than one partner gives the MULTI_SMS icon, otherwise the SINGLE_SMS icon.
            if(currentThread.getConversationPartnerCount() > 1)
                viewHolder.typeIcon.setType(MessageThreadIcon.Type.MULTI_SMS);
            else
                viewHolder.typeIcon.setType(MessageThreadIcon.Type.SINGLE_SMS);

            String[] receiverNames = ContactsHelper.getDisplayNamesByNumbers(getContext(), currentThread.listConversationPartnerNumbersAsArray());
            // Any null name is replaced with "Anonym", e.g. names [A, null] are joined below as
            // "A, Anonym".
            for(int z = 0; z < receiverNames.length; z++)
            {
                if(receiverNames[z] == null)
                    receiverNames[z] = "Anonym";
            }
            String receiverNamesStr = TextUtils.join(", ", receiverNames);

            viewHolder.name.setText(receiverNamesStr);
            // The message count is shown in parentheses, e.g. "(12)".
            viewHolder.messageCount.setText("(" + currentThread.getNumberOfMessages() + ")");

            viewHolder.message.setText(currentThread.getMessageSnippet());
            viewHolder.date.setText(currentThread.getLastUpdate());

            if(currentThread.hasAttachment())
                viewHolder.attachmentIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.attachmentIcon.setVisibility(View.GONE);

            if(currentThread.hasDraftMessage())
                viewHolder.draftIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.draftIcon.setVisibility(View.GONE);

            // bind overwrites ClickData in place, so the listeners created with the holder always
            // pass the current thread's data.
            viewHolder.bind(currentThread);
            viewHolder.clickWitDataListener = clickListener;
            viewHolder.longClickWithDataListener = longClickListener;

            // The listeners are fields of the holder, so each bind reattaches the same instances.
            row.setOnClickListener(viewHolder.clickListener);
            row.setOnLongClickListener(viewHolder.longClickListener);
            row.setTag(viewHolder);
        }

        return row;
    }

    @Override
    public Long getComparableAt(int position)
    {
        Long result;

        // A position at or past the end, or a null item caught as NullPointerException, yields 0.
        if(getCount() <= position)
        {
            result = 0L;
        }
        else
        {
            try
            {
                result = getItem(position).getLastUpdateMillis();
            }
            catch(NullPointerException ex)
            {
                result = 0L;
            }
        }

        return result;
    }

    /**
     * View-Holder. Bei Änderungen der Views sollte diese Klasse und/oder das entsprechende Layout (R.layout.home_overview_row) angepasst werden
     */
    private class ViewHolder
    {
        public MessageThreadIcon typeIcon;
        public TextView name;
        public TextView messageCount;
        public TextView message;
        public TextView date;
        public ImageView draftIcon;
        public ImageView attachmentIcon;

        public ThreadObject threadObject;
        public OnClickWithDataListener<ClickData> clickWitDataListener;
        public OnLongClickWithDataListener<ClickData> longClickWithDataListener;

        /**
         * One instance per holder, overwritten by each bind, so a callback that keeps a reference
         * sees later rebinds.
         */
        private ClickData clickData = new ClickData();

        public View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickWitDataListener.onClick(v, clickData);
            }
        };

        public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                longClickWithDataListener.onLongClick(v, clickData);
                // Returning true consumes the long click so no normal click follows.
                return true;
            }
        };

        public void bind(ThreadObject threadObject)
        {
            this.threadObject = threadObject;
            clickData.id = threadObject.get_id();
            clickData.names = threadObject.listConversationPartnersAsArray();
            clickData.numbers = threadObject.listConversationPartnerNumbersAsArray();
        }
    }

    /**
     * Passed to the click callbacks: the thread id plus the partner names and numbers as arrays.
     */
    public static class ClickData
    {
        public long id;
        public String[] names;
        public String[] numbers;
    }
}
