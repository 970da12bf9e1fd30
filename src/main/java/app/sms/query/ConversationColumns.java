package app.sms.query;

import android.provider.BaseColumns;

/**
 * Columns queried from a conversation of the SMS/MMS store (content://mms-sms/conversations/#)
 * for the message lists. transport_type ("sms" or "mms") must stay the first column: the list
 * adapters read the type from column 0.
 */
public final class ConversationColumns {

	public static final String[] PROJECTION = new String[] {
		"transport_type",
		BaseColumns._ID,
		"thread_id",
		"address",
		"body",
		"date",
		"read",
		"type",
		"status",
		"m_type",
		"msg_box",
		"sub",
		"sub_cs",
		"st"
	};

	private ConversationColumns() {
	}
}
