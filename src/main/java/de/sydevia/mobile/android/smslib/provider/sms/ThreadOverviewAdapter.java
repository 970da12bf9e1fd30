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

import app.resources2.LayoutIds;
import app.resources2.ViewIds;
import app.data.model.SmsConversation;
import app.messaging.notify.ComparableAdapter;
import app.messaging.notify.ContactsHelper;

import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.ViewBinder;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

import java.util.ArrayList;

/**
 * The Adapter we can use to fill threadviews with our custom views and data
 */
@Deprecated
public class ThreadOverviewAdapter extends ArrayAdapter<SmsConversation> implements ComparableAdapter<Long> {

	/**
	 * Fetched once in the constructor and reused for every newly inflated row.
	 */
	private final LayoutInflater inflater;
	private final ViewBinder<ThreadInfo> itemClickListener;
	private final ViewFiller<ThreadInfo> itemLongClickListener;

	public static class ThreadInfo {
		public long threadId;
		public String[] recipientNames;
		public String[] recipientAddresses;
	}

	/**
	 * Default constructor
	 */
	public ThreadOverviewAdapter(Activity activity, ArrayList<SmsConversation> list, ViewBinder<ThreadInfo> clickListener,
			ViewFiller<ThreadInfo> longClickListener) {
		// The given list becomes the ArrayAdapter's backing list.
		super(activity, LayoutIds.home_overview_row, list);
		this.itemClickListener = clickListener;
		this.itemLongClickListener = longClickListener;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Long getKey(int position) {
		// Positions at or past the end and a null item both give 0 instead of an exception.
		// Negative positions are not checked.
		if (getCount() <= position) return 0l;
		try {
			return this.getItem(position).getDate();
		} catch(NullPointerException e) {
			return 0l;
		}
    }

	/**
	 * Inner class to maintain references to subviews
	 */
	class ThreadViewHolder {
		public SmsConversation thread;
		public MessageThreadIcon typeIcon;
		public TextView nameView;
		public TextView countView;
		public TextView dateView;
		public TextView messageView;
		public ImageView draftIcon;
		public ImageView attachmentIcon;
		public ViewBinder<ThreadInfo> clickListener;
		public ViewFiller<ThreadInfo> longClickListener;
		/**
		 * One ThreadInfo per holder, overwritten by bindThread on every rebind.
		 */
		ThreadInfo info = new ThreadInfo();
		/**
		 * Created once per holder and reused across binds. They read clickListener and info only
		 * when the event fires, so they follow the current row.
		 */
		public View.OnClickListener onClickHandler = new ThreadRowClickListener(this);
		public View.OnLongClickListener onLongClickHandler = new ThreadRowLongClickListener(this);

		/**
		 * Only the adapter creates holders.
		 */
		private ThreadViewHolder() {
		}

		/**
		 * @param thread
		 */
		public void bindThread(SmsConversation thread) {
			this.thread = thread;
			info.threadId = thread.getThreadId();
			info.recipientNames = thread.getContactStrings();
			info.recipientAddresses = thread.getContactNameArray();
		}

	}

	/**
	 * Uses the ViewHolder pattern for the rows of the thread overview page,
	 * not for the message page
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadViewHolder holder;
		// New rows get a fresh holder. Recycled rows reuse the holder stored as their tag.
		if (convertView == null) {

			// load the base-layout for the row
			convertView = ((LayoutInflater) inflater).inflate(LayoutIds.home_overview_row, parent, false);

			// create viewholder pattern
			holder = new ThreadViewHolder();
			convertView.setTag(holder);

			// first init this layout
			// init the views and connect to the elements
			holder.typeIcon = (MessageThreadIcon) convertView.findViewById(ViewIds.type_icon);
			holder.nameView = (TextView) convertView.findViewById(ViewIds.name);
			holder.countView = (TextView) convertView.findViewById(ViewIds.message_count);
			holder.messageView = (TextView) convertView.findViewById(ViewIds.message);
			holder.dateView = (TextView) convertView.findViewById(ViewIds.date);
			holder.draftIcon = (ImageView) convertView.findViewById(ViewIds.draft_icon);
			holder.attachmentIcon = (ImageView) convertView.findViewById(ViewIds.attachment_icon);

		} else {
			// Get the ViewHolder back from the converView
			holder = (ThreadViewHolder) convertView.getTag();
		}

		// Get the current thread object
		SmsConversation thread = getItem(position);
		// A null item leaves the row as it was.
		if (thread == null) {
			return convertView;
		}

		// set the type icon (single or multiple contacts)
		if (thread.getContactCount() > 1) {
			holder.typeIcon.setType(MessageThreadIcon.ThreadIconType.MULTI_SMS);
		} else {
			holder.typeIcon.setType(MessageThreadIcon.ThreadIconType.SINGLE_SMS);
		}
		
		// set name/number
		String[] nameArray = ContactsHelper.resolveNameArray(getContext(), thread.getContactNameArray());
		// Unresolved names are shown as "Anonym" so the joined list never contains "null".
		for(int i = 0; i < nameArray.length; i++) {
			if(nameArray[i] == null) {
				nameArray[i] = "Anonym";
			}
		}
		String name = TextUtils.join(", ", nameArray);
		holder.nameView.setText(name);
		
		// set counter
		holder.countView.setText("("+thread.getStatus()+")");

		// set last message
		holder.messageView.setText(thread.getAddress());

		// set the date
		holder.dateView.setText(thread.getSnippet());

		// set the attachment icon
		if (thread.isLocked()) {
			holder.attachmentIcon.setVisibility(View.VISIBLE);
		} else {
			holder.attachmentIcon.setVisibility(View.GONE);
		}

		// set draft icon
		if (thread.isRead()) {
			holder.draftIcon.setVisibility(View.VISIBLE);
		} else {
			holder.draftIcon.setVisibility(View.GONE);
		}
		
		// set the data
		holder.bindThread(thread);
		// Reassigned on every bind together with the holder's data.
		holder.clickListener = itemClickListener;
		holder.longClickListener = itemLongClickListener;
		convertView.setOnClickListener(holder.onClickHandler);
		convertView.setOnLongClickListener(holder.onLongClickHandler);

		// set tag to easer access the elements in the onClick-method
		convertView.setTag(holder);

		return convertView;
	}
}
