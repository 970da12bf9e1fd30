/*
 * Renders a message thread from a cursor. newView builds a row for each message type (sent SMS,
 * received SMS, MMS download request, MMS) and tags it with a ViewHolder. bindView fills in the
 * date, the text with smileys or the MMS slides, and a state icon for non-received SMS. SMS rows
 * and successfully parsed MMS rows get a LongClickListener carrying a MessageInfo, which is
 * attached to both the row and the holder's divider. A Calendar field is reused to compare the
 * stored server time with each message's date.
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

import app.sms.client.core.base.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.data.model.Sms;
import app.messaging.notify.ComparableAdapter;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;
import de.sydevia.mobile.android.smslib.view.SmileyHelper;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mms.lib.core.model.MmsMessage;
import mms.pdu.common.util.exception.MmsException;

/**
 * This adapter implements the rendering of messages (SMS/MMS/MMS download) including state icons and relative
 * timestamps. Long clicks on a message are handled with the given ViewFiller.
 */
public class MessageThreadAdapter extends MessageCursorAdapter implements ComparableAdapter<Long> {

	private final LayoutInflater inflater;
	/**
	 * Reused on every bind to hold the server time read from preferences, so no new Calendar is
	 * created per row.
	 */
	private Calendar calendar;

	final ViewFiller<MessageInfo> listener;

	public MessageThreadAdapter(Context ctx, Cursor c, ViewFiller<MessageInfo> listener) {
		super(ctx, c);
		this.listener = listener;
		this.inflater = LayoutInflater.from(ctx);
		calendar = Calendar.getInstance();
	}

	/**
	 * Builds a MessageInfo and installs one shared listener on both the divider and the row, so a
	 * long press on either reaches the same data. For SMS rows the divider is the body TextView;
	 * for MMS rows it is the message container.
	 */
	private void bindLongClick(View v, ViewHolder holder, long messageId, String messageBody, boolean isSms) {
		MessageInfo info = new MessageInfo();
		info.body = messageBody;
		info.messageId = messageId;
		info.showState = isSms;

		LongClickListener longClickListener = new LongClickListener(this, info);
		holder.divider.setOnLongClickListener(longClickListener);
		v.setOnLongClickListener(longClickListener);
	}

	/**
	 * Long-click payload. showState is false only for a failed sent SMS; it is true for other SMS
	 * and for all MMS.
	 */
	public static class MessageInfo {
		public long messageId;
		public String body;
		public boolean showState;
	}

	@Override
	public Long getKey(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getLong(cursor.getColumnIndex("date"));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		String type = null;
		List<String> columnNames = Arrays.asList(cursor.getColumnNames());
		if (!columnNames.contains("transport_type")) {
			type = "sms";
		} else {
			type = cursor.getString(0);
		}

		Calendar serverTime = Calendar.getInstance();
		long date;
		try {
			date = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
		} catch (IllegalArgumentException iex) {
			// sendDate column not available
			date = cursor.getLong(cursor.getColumnIndex("date"));
		}
		if ("mms".equals(type)) {
			date *= 1000; // MMS date is in seconds - convert to millis
		}
		serverTime.setTimeInMillis(date);
		holder.infoView.setText(SmsUtils.formatRelativeDate(context, new Date(date)));
		holder.infoView.setTextColor(context.getResources().getColor(ColorIds.text_grey));

		if ("sms".equals(type)) {
			String messageBody = cursor.getString(cursor.getColumnIndex("body"));

			Spannable spannable = SmileyHelper.getSmiledText(context, messageBody);
			holder.bodyView.setText(spannable);

			boolean isSms = true;
			// 1: received SMS
			if (getMessageType(cursor) != 1) {
				// Maps the row's type column to an SmsType. This block runs only for non-received
				// rows, whose holders have a stateIcon set.
				Sms.SmsType type_ = Sms.SmsType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
				calendar.setTimeInMillis(ServerTime.getServerTimeFromPrefs(context));
				// If the stored server time is earlier than the message date, the state is forced
				// to QUEUED. For example, a server time of 1,000 ms and a message date of 5,000 ms
				// give QUEUED, which is shown as DELAYED.
				if (calendar.before(serverTime)) {
					type_ = Sms.SmsType.QUEUED;
				}
				// state icons only on sent SMS
				switch (type_) {
					case SENT:
						holder.stateIcon.setType(MessageStateIcon.IconState.SENT);
						holder.stateIcon.setVisibility(View.VISIBLE);
						break;
					case SENDING:
						holder.stateIcon.setType(MessageStateIcon.IconState.TRANSMITTING);
						holder.stateIcon.setVisibility(View.VISIBLE);
						break;
					case QUEUED:
						holder.stateIcon.setType(MessageStateIcon.IconState.DELAYED);
						holder.stateIcon.setVisibility(View.VISIBLE);
						break;
					case OUTBOX:
						holder.stateIcon.setType(MessageStateIcon.IconState.OUTBOX);
						holder.stateIcon.setVisibility(View.VISIBLE);
						break;
					// A failed send replaces the date text with an error string in red and clears
					// isSms, which becomes showState.
					case FAILED:
						holder.infoView.setText(StringResources.sendError);
						holder.infoView.setTextColor(context.getResources().getColor(ColorIds.error_red));
						holder.stateIcon.setType(MessageStateIcon.IconState.ERROR_TRANSMISSION);
						holder.stateIcon.setVisibility(View.VISIBLE);
						isSms = false;
						break;
					// Other types hide the icon, which also clears an icon left visible by a
					// recycled row.
					default:
						holder.stateIcon.setVisibility(View.GONE);
						break;
				}
			}

			long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
			bindLongClick(view, holder, messageId, messageBody, isSms);

		} else if ("mms".equals(type)) {

			MmsMessage message = null;
			try {
				message = new MmsMessage(context, type, cursor, null);
			} catch (MmsException e) {
				e.printStackTrace();
				holder.bodyView.setText("");
				// Returns early when parsing fails, so this row gets no long-click listener.
				return;
			}
			// Status 130 goes to bindMessage, and every other status goes to bindMessageBody.
			if (message.status != 130) {
				bindMessageBody(holder, message, false);
			} else {
				bindMessage(holder, message);
			}
			bindMmsLongClick(view, holder, message);

		} else {
			new RuntimeException("this message type is not supported: " + type);
		}
	}

	private void bindMmsLongClick(View v, ViewHolder holder, MmsMessage message) {
		// MMS long clicks always carry showState true, along with the message's own id and text.
		bindLongClick(v, holder, message.getId(), message.text, true);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		final ViewHolder holder = new ViewHolder();
		View v = null;

		switch (getMessageType(cursor)) {
			case 0: // sent SMS
				v = inflater.inflate(LayoutIds.message_thread_row, group, false);

				holder.stateIcon = (MessageStateIcon) v.findViewById(ViewIds.iconState);
				holder.bodyView = (TextView) v.findViewById(ViewIds.message);
				holder.divider = holder.bodyView;
			break;

			case 1: // received SMS
				v = inflater.inflate(LayoutIds.message_thread_received_row, group, false);

				holder.bodyView = (TextView) v.findViewById(ViewIds.message);
				holder.divider = holder.bodyView;
			break;

			// There is no break here: the download-request row falls through to the MMS setup.
			// Because v is already set, the MMS layout is not inflated and no stateIcon is looked
			// up.
			case 2: // MMS download request
				v = inflater.inflate(LayoutIds.message_thread_mms_received_row, group, false);
				holder.slideList = (MmsSlideViewList) v.findViewById(ViewIds.mediaContent);
			case 3: // MMS
				if (v == null) {
					v = inflater.inflate(LayoutIds.message_thread_mms_row, group, false);
					holder.slideList = (MmsSlideViewList) v.findViewById(ViewIds.mediaContent);
					holder.stateIcon = (MessageStateIcon) v.findViewById(ViewIds.iconState);
				}
				holder.mediaLayout = (LinearLayout) v.findViewById(ViewIds.downloadIndicator);
				holder.playButton = (Button) v.findViewById(ViewIds.downloadBtn);

				holder.divider = v.findViewById(ViewIds.message_container);
				// The body view is the text view of the first slide, so text set on bodyView lands
				// in that slide.
				holder.bodyView = holder.slideList.getFirstSlideView().getText();
			break;
		}// end switch

		holder.infoView = (TextView) v.findViewById(ViewIds.sendingDate);
		v.setTag(holder);
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the message type keeps recycled views matched to their layout and holder
		// fields.
		Cursor cursor = (Cursor) getItem(position);
		return getMessageType(cursor);
	}
}
