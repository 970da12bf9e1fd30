/*
 * Holds a blacklist entry parsed from JSON and turns it into ContentValues under the "phonenumber"
 * and "uri" columns.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import org.json.JSONObject;

public class BlacklistEntry implements BaseColumns {
	
	public static final String KEY_PHONENUMBER = "phonenumber";
	public static final String KEY_URI = "uri";
	
	/** Defines the (tree) naming of the stratomobilesms blacklist. */
	public enum Node {
		blacklist,
		owner,
		entries,
		entry,
		blacklistedPhoneNumber,
		blacklistEntryURI;
	}

	public String phonenumber;
	public String uri;
	
	public BlacklistEntry() { ; }
	
	public BlacklistEntry(JSONObject jsonBlacklistEntry) {
		
		// optString yields an empty string for a missing key, so both fields are non-null after
		// this constructor.
		phonenumber = jsonBlacklistEntry.optString(Node.blacklistedPhoneNumber.name());
		uri = jsonBlacklistEntry.optString(Node.blacklistEntryURI.name());
	}
	
	public int getID() {
		// Takes the text after the last slash: ".../entries/42" gives 42. A non-numeric tail
		// throws NumberFormatException.
		return Integer.valueOf(uri.substring(uri.lastIndexOf("/")+1));
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(KEY_PHONENUMBER, phonenumber);
		values.put(KEY_URI, uri);
		return values;
	}
}
