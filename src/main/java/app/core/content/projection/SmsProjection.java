package app.core.content.projection;

import app.sms.query.ConversationColumns;

/**
 * Columns of the thread loader over a conversation of the SMS/MMS store: the same columns as
 * {@link ConversationColumns#PROJECTION}.
 */
public final class SmsProjection {

	public static final String[] SMS_PROJECTION = ConversationColumns.PROJECTION;

	private SmsProjection() {
	}
}
