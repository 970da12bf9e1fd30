/*
 * Stand-in for the MMS library's EncodedStrings (mms.core.text.encoding.EncodedStrings), written
 * for this project from its callers; not the library's code.
 */
package mms.core.text.encoding;

import android.content.Context;
import android.database.Cursor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads texts that the message store keeps with a charset column beside them (MMS subjects,
 * conversation snippets).
 */
public final class EncodedStrings {

	private EncodedStrings() {
	}

	/**
	 * The text of textColumn. A charset (IANA MIBenum) other than 0 means the text holds the raw
	 * bytes as ISO-8859-1 characters; they are decoded with that charset. Text with characters
	 * beyond one byte is already decoded and is returned as it is. Null for a missing column or
	 * value.
	 */
	public static String fromCursor(Cursor cursor, int textColumn, int charsetColumn) {
		if (textColumn < 0 || cursor.isNull(textColumn))
			return null;
		String text = cursor.getString(textColumn);
		int mib = (charsetColumn < 0 || cursor.isNull(charsetColumn)) ? 0 : cursor.getInt(charsetColumn);
		Charset charset = forMib(mib);
		if (charset == null)
			return text;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0xff)
				return text;
		}
		return new String(text.getBytes(StandardCharsets.ISO_8859_1), charset);
	}

	/**
	 * The text as shown in lists: trimmed, and "" for none.
	 */
	public static String toDisplayString(Context context, String text) {
		return text == null ? "" : text.trim();
	}

	private static Charset forMib(int mib) {
		switch (mib) {
			case 3:
				return StandardCharsets.US_ASCII;
			case 4:
				return StandardCharsets.ISO_8859_1;
			case 106:
				return StandardCharsets.UTF_8;
			case 1015:
				return StandardCharsets.UTF_16;
			default:
				return null;
		}
	}
}
