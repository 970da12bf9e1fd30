package app.sms;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.TextBasedSmsColumns;

/**
 * The SMS Provider provides access to SMS messages.
 */
public final class Sms implements BaseColumns, TextBasedSmsColumns {
	/**
	 * The content:// style URL for this provider
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://sms");

	/**
	 * Contains all SMS conversations.
	 */
	public static final class Conversations
	implements BaseColumns, TextBasedSmsColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://sms/conversations");
	}

	/**
	 * Contains all text-based SMS messages in the SMS app's inbox.
	 */
	public static final class Inbox implements BaseColumns, TextBasedSmsColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI =
			Uri.parse("content://sms/inbox");
	}
}
