/*
 * Reads update push fields out of a Bundle of extras. Title and text are cut to fixed maximum
 * lengths, and the two version fields are parsed from strings, with -1 when the key is absent or
 * the value is not a number.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class PushUpdateProcessor {

	private static final String TAG = "PushUpdateProcessor";

	private static final int MAX_LENGTH_TITLE = 30;
	private static final int MAX_LENGTH_TEXT = 160;

	private static final String KEY_TITLE = "title";
	private static final String KEY_TEXT = "text";
	private static final String KEY_CURRENT_VERSION = "currentVersion";
	private static final String KEY_BLACKLIST_VERSION_LT = "blacklistVersionLT";

	private final Bundle extras;

	public PushUpdateProcessor(Bundle extras) {
		this.extras = extras;
	}

	public String getTitle() {
		String title = "";
		if (extras.containsKey(KEY_TITLE)) {
			String temp = extras.getString(KEY_TITLE);
			// A 45-character title comes back as its first 30 characters, and shorter ones are
			// returned whole.
			title = TextUtils.substring(temp, 0, Math.min(temp.length(), MAX_LENGTH_TITLE));
		}
		return title;
	}

	public String getText() {
		String text = "";
		if (extras.containsKey(KEY_TEXT)) {
			String temp = extras.getString(KEY_TEXT);
			text = TextUtils.substring(temp, 0, Math.min(temp.length(), MAX_LENGTH_TEXT));
		}
		return text;
	}

	public int getBlacklistVersionLT() {
		int version = -1;
		if (extras.containsKey(KEY_BLACKLIST_VERSION_LT)) {
			try {
				// The value must be stored as a String. Bundle.getString returns null for other
				// types, Integer.parseInt(null) throws NumberFormatException, and the result stays
				// -1.
				version = Integer.parseInt(extras.getString(KEY_BLACKLIST_VERSION_LT));
			} catch (NumberFormatException e) {
				Log.w(TAG, e);
			}
		}
		return version;
	}

	public int getCurrentVersion() {
		int version = -1;
		if (extras.containsKey(KEY_CURRENT_VERSION)) {
			try {
				// The same parsing rules as getBlacklistVersionLT apply, so an int-typed or
				// non-numeric value also gives -1.
				version = Integer.parseInt(extras.getString(KEY_CURRENT_VERSION));
			} catch (NumberFormatException e) {
				Log.w(TAG, e);
			}
		}
		return version;
	}
}
