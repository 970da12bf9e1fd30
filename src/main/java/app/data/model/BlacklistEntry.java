package app.data.model;

import android.content.ContentValues;
import android.provider.BaseColumns;

import org.json.JSONObject;

/**
 * A blacklist entity which represents an entry in the blacklist.
 */
public class BlacklistEntry implements BaseColumns {

    /**
     * The JSON keys of the blacklist.
     */
    public enum BlacklistJsonKey {
        blacklist,

        owner,

        entries,

        entry,

        blacklistedPhoneNumber,

        blacklistEntryURI
    }

    /**
     * The blacklisted phone number.
     */
    public String phoneNumber;

    /**
     * The uri of the entry.
     */
    public String entryUri;

    /**
     * Creates a new Blacklist Entry.
     */
    public BlacklistEntry() {

    }

    /**
     * Creates a new entry from JSONObject.
     * 
     * @param json
     */
    public BlacklistEntry(JSONObject json) {
        // optString gives "" for missing keys, so neither field is null after this constructor.
        this.phoneNumber = json.optString(BlacklistJsonKey.blacklistedPhoneNumber.name());
        this.entryUri = json.optString(BlacklistJsonKey.blacklistEntryURI.name());
    }

    /**
     * Gets the id of the entry.
     * 
     * @return the id of the entry.
     */
    public int getEntryId() {
        // The id is the text after the last '/', so ".../entries/42" gives 42 and a string with no
        // slash is parsed whole. Non-numeric text, including "", throws NumberFormatException.
        return Integer.valueOf(this.entryUri.substring(this.entryUri.lastIndexOf("/") + 1));
    }

    public ContentValues toContentValues() {
        // The column keys are "phonenumber" and "uri".
        ContentValues values = new ContentValues();

        // phone number
        values.put("phonenumber", this.phoneNumber);

        // entry Uri
        values.put("uri", this.entryUri);

        return values;
    }

}
