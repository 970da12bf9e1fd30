/*
 * Binds message-thread cursor rows into deletable list rows, each with a checkbox. newView
 * inflates one of four layouts by message type and stores a ViewHolder as the view's tag. bindView
 * reads that holder, fills in the date and either the SMS text or the MMS content, and wires the
 * checkbox to a DeleteCheckedListener so that toggles reach the SelectionListener. The
 * SelectionListener's isSelected also sets each checkbox's initial state. getItemViewType reports
 * the same message type, so recycled rows keep matching holder fields.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;
import app.messaging.notify.ComparableAdapter;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mms.lib.core.model.MmsMessage;
import mms.pdu.common.util.exception.MmsException;

public class DeleteThreadAdapter extends MessageCursorAdapter implements ComparableAdapter<Long> {

	/**
	 * Owns the selection state: bindView asks isSelected for each row, and every checkbox change
	 * is reported through onSelectionChanged.
	 */
	public interface SelectionListener {

		boolean isSelected(long messageId);

		void onSelectionChanged(long messageId, boolean checked, boolean isMms);
	}

	/**
	 * Package-visible so that DeleteCheckedListener can reach it.
	 */
	final SelectionListener listener;
	private final LayoutInflater inflater;

	public DeleteThreadAdapter(Activity ctx, Cursor c, SelectionListener listener) {
		super(ctx, c, 0);
		inflater = LayoutInflater.from(ctx);
		this.listener = listener;
	}

	@Override
	public Long getKey(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getLong(cursor.getColumnIndex("date"));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		long messageId = cursor.getLong(cursor.getColumnIndex("_id"));

		String type = null;
		List<String> columnNames = Arrays.asList(cursor.getColumnNames());
		// Cursors without a transport_type column are treated as plain SMS.
		if (!columnNames.contains("transport_type")) {
			type = "sms";
		} else {
			type = cursor.getString(0);
		}

		long date;
		try {
			// Prefers sendDate and falls back to date when the cursor lacks that column.
			date = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
		} catch (IllegalArgumentException iex) {
			// sendDate column not available
			date = cursor.getLong(cursor.getColumnIndex("date"));
		}
		// For example, an MMS value of 1,700,000,000 seconds becomes 1,700,000,000,000 ms before
		// formatting.
		if ("mms".equals(type)) {
			date *= 1000; // MMS date is in seconds - convert to millis
		}
		Date date_ = new Date(date);
		holder.infoView.setText(SmsUtils.formatRelativeDate(context, date_));

		if ("sms".equals(type)) {

			String messageBody = cursor.getString(cursor.getColumnIndex("body"));
			holder.bodyView.setText(messageBody);

		} else {

			MmsMessage message = null;
			try {
				message = new MmsMessage(context, type, cursor, null);
			} catch (MmsException e) {
				e.printStackTrace();
			}
			// If MmsMessage construction fails, the body is left blank and binding carries on.
			if (message == null) {
				holder.bodyView.setText("");
			} else if (message.status != 130) {
				bindMessageBody(holder, message, false);
			} else {
				bindMessage(holder, message);
			}
		}

		// The listener is replaced before setChecked because rows are recycled: otherwise the old
		// listener would report this row's check change under a previous message id.
		holder.checkBox.setOnCheckedChangeListener(new DeleteCheckedListener(this, messageId, type));
		holder.checkBox.setChecked(listener.isSelected(messageId));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {

		int type = getMessageType(cursor);
		
		ViewHolder holder = new ViewHolder();
		View v = null;

		// Only the MMS types fill slideList, mediaLayout and playButton; SMS rows leave them null.
		switch (type) {

			case 3: // MMS
				v = inflater.inflate(LayoutIds.message_thread_delete_mms_row, group, false);
				holder.slideList = (MmsSlideViewList) v.findViewById(ViewIds.mediaContent);
				holder.mediaLayout = (LinearLayout) v.findViewById(ViewIds.downloadIndicator);
				holder.playButton = (Button) v.findViewById(ViewIds.downloadBtn);
				break;
	
			case 2: // MMS download request
				v = inflater.inflate(LayoutIds.message_thread_delete_mms_received_row, group, false);
				holder.slideList = (MmsSlideViewList) v.findViewById(ViewIds.mediaContent);
				holder.mediaLayout = (LinearLayout) v.findViewById(ViewIds.downloadIndicator);
				holder.playButton = (Button) v.findViewById(ViewIds.downloadBtn);
				break;
	
			case 0: // sent SMS
				v = inflater.inflate(LayoutIds.message_thread_delete_row, group, false);
				break;
	
			case 1: // received SMS
				v = inflater.inflate(LayoutIds.message_thread_delete_received_row, group, false);
				break;
		}

		holder.checkBox = (CheckBox) v.findViewById(ViewIds.toDelete);
		holder.infoView = (TextView) v.findViewById(ViewIds.sendingDate);
		holder.bodyView = (TextView) v.findViewById(ViewIds.message);
		v.setTag(holder);
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the message type lets list recycling hand bindView a view that newView built
		// for the same type.
		Cursor cursor = (Cursor) getItem(position);
		return getMessageType(cursor);
	}
}
