/*
 * String helpers for comma-separated lists: null-tolerant length, trimming trailing separators,
 * dropping repeated entries and an order-independent checksum.
 */
package app.messaging.notify;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Adler32;

public final class CsvUtils {
	public static int length(final CharSequence str) {
		return str != null ? str.length() : 0;
	}
	
	public static long checksum(final String[] parts) {
		// Sorts the caller's array in place, so order does not change the result: {"b","a"} and
		// {"a","b"} both hash the text "a,b".
		Arrays.sort(parts);
		final String preparedValue = TextUtils.join(",", parts);
		
		final Adler32 checksum = new Adler32();
		checksum.update(preparedValue.getBytes());
		return checksum.getValue();
	}
	
	public static String normalizeCsv(final String list) {
		if (TextUtils.isEmpty(list)) {
			return "";
		} else {
			// Splits on commas, then trims and drops repeats, so "a,b, a" becomes "a, b".
			return joinUnique(TextUtils.split(list, ","));
		}
	}
	
    public static String trimTrailingSeparators(final String list) {
		if (TextUtils.isEmpty(list)) {
			return list;
		}

		int lastPos = list.length() - 1;
		int pos = lastPos;
		// Walks back over spaces and commas, so "a, b, ," becomes "a, b", and a string of only
		// separators becomes empty.
		while (pos >= 0) {
			final char c = list.charAt(pos);
			if (c == ' ' || c == ',') {
				--pos;
			} else {
				break;
			}
		}
		
		if (pos < lastPos) {
			return list.substring(0, pos + 1);
		} else {
			return list;
		}
    }
	
	/**
	 * Removes duplicate entries and joins the parts.
	 */
	public static String joinUnique(final String[] words) {
		if (words == null) {
			return "";
		}
		
		final ArrayList<String> list = new ArrayList<String>(words.length);
		for (String word : words) {
			// Entries are compared after trimming, and the first occurrence keeps its place in the
			// output.
			word = word.trim();
			if (!list.contains(word)) {
				list.add(word);
			}
		}
		
		return TextUtils.join(", ", list);
	}
}
