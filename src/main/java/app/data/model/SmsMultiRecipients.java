package app.data.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.messaging.notify.LongArrays;
import app.messaging.notify.NumberUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class SmsMultiRecipients extends BaseModel implements Cacheable, Parcelable {
    public static final Creator<SmsMultiRecipients> CREATOR = new ConversationCreator();
    /**
     * When saved, groupMode is copied into each Sms through setUseNative.
     */
    private boolean groupMode = true;
    private boolean recommendation;
    private boolean fromMe;
    private Sms.SmsType type;
    /**
     * A value of -1 means the thread id has not been looked up yet and makes getThreadId query the
     * provider.
     */
    private long threadId = -1L;
    /**
     * This maps each recipient address to its saved message id, with -1 meaning not yet saved.
     * getRecipients creates the map on first use.
     */
    private HashMap<String, Long> recipients;

    public SmsMultiRecipients(long threadId, Sms.SmsType type, String targetAddress, String sender, long timestamp, String message) {
        this(type, targetAddress, sender, timestamp, message);
        this.threadId = threadId;
    }

    SmsMultiRecipients(Parcel in) {
        super(in);
        // The reads must follow writeToParcel exactly: the BaseModel data, then the type code,
        // threadId, the three flags, and the Bundle.
        this.type = Sms.SmsType.fromCode(in.readInt());
        threadId = in.readLong();
        recommendation = in.readInt() == 1;
        fromMe = in.readInt() == 1;
        groupMode = in.readInt() == 1;

        Bundle b = in.readBundle();
        String[] keys = b.getStringArray("toKeys");
        long[] values = b.getLongArray("toVals");
        // The keys and values were written as parallel arrays, so if their lengths differ they
        // cannot be paired back into the map.
        if (values.length != keys.length)
            throw new IllegalStateException("toVals.length != toKeys.length");
        for (int i = 0; i < values.length; i++) {
            getRecipients().put(keys[i], values[i]);
        }
    }

    public SmsMultiRecipients(Sms.SmsType type, String targetAddress, String sender, long timestamp, String message) {
        setType(type);
        // The sender is kept in the description field and the message text in the name field, and
        // saveRecipients passes them to Sms in the same roles.
        setDescription(sender);
        setTimestamp(timestamp);
        setName(message);
        // For example, "123,456" gives two parts, and each is formatted separately.
        String[] recipients = TextUtils.split(targetAddress, ",");
        for (String s : recipients) {
            try {
                // get address
                String contactNumber = NumberUtil.formatLocal(s);
                addTag(contactNumber);
                // Full map is only the "to" addresses
                getRecipients().put(contactNumber, -1L);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public long getThreadId(Context c) {
        if (threadId == -1) {
            // Query parameters are appended as-is, without encoding
            String uriString = "content://mms-sms/threadID";
            boolean isFirst = true;
            for (Map.Entry<String, Long> pair : getRecipients().entrySet()) {
                if (isFirst) {
                    uriString = uriString.concat("?recipient=").concat(pair.getKey());
                    isFirst = false;
                } else {
                    uriString = uriString.concat("&recipient=").concat(pair.getKey());
                }
            }

            // If the query returns no cursor or no rows, 0 is stored. Because 0 is not -1, later
            // calls return 0 without querying again.
            long id = 0L;
            Uri uri = Uri.parse(uriString);
            Cursor cursor = c.getContentResolver().query(uri,
                    new String[]{"_id"}, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            threadId = id;
        }
        return threadId;
    }

    public void setTypeAndUpdate(Context c, Sms.SmsType type) {
        // The type has to be set before saving, because each Sms is built from getType().
        setType(type);
        saveRecipients(c);
    }

    public void setType(Sms.SmsType type) {
        this.type = type;
    }

    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    public void saveRecipients(Context c) {
        for (Map.Entry<String, Long> n : getRecipients().entrySet()) {
            // The stored value, -1 for a new recipient, is passed as the Sms id. getThreadId may
            // query the provider during the first pass through this loop.
            Sms t = new Sms(n.getValue(), getThreadId(c), getType(), n.getKey(), getDescription(), getTimestamp(), getName());
            t.setUseNative(groupMode);
            t.setRecommendation(recommendation);
            // Changing an entry's value while iterating does not change the map's structure, so
            // the loop stays valid.
            n.setValue(t.save(c));
        }
    }

    public void setRecommendation(boolean recommendation) {
        this.recommendation = recommendation;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * This returns the map's values, which are -1 or the ids that save returned, in the same order
     * as the keys.
     */
    public long[] getRecipientThreadIds() {
        long[] out = new long[getRecipients().size()];
        int i = 0;
        for (Map.Entry<String, Long> e : getRecipients().entrySet()) {
            out[i++] = e.getValue();
        }
        return out;
    }

    public HashMap<String, Long> getRecipients() {
        if (recipients == null)
            recipients = new HashMap<>();
        return recipients;
    }

    public String[] getRecipientAddresses() {
        HashMap<String, Long> map = getRecipients();
        return map.keySet().toArray(new String[map.size()]);
    }

    public Sms.SmsType getType() {
        return type;
    }

    public boolean isRecommendation() {
        return recommendation;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    @Override
    public String toString() {
        return "SMSMultiRecipients" +
                " { treadId=" + threadId +
                " body=\"" + getName() + "\"" +
                " type=" + type +
                " from=" + getDescription() +
                " to=" + recipients +
                " recommendation=" + recommendation +
                " }";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null type would throw an exception here, so the type must be set before the object is
        // parcelled.
        dest.writeInt(type.getCode());
        dest.writeLong(threadId);
        dest.writeInt(recommendation ? 1 : 0);
        dest.writeInt(fromMe ? 1 : 0);
        dest.writeInt(groupMode ? 1 : 0);
        Bundle b = new Bundle();
        // The keys and values come from the same HashMap with no change in between, so index i of
        // each array belongs to the same recipient.
        Set<String> keys = getRecipients().keySet();
        Collection<Long> vals = getRecipients().values();
        long[] recipients = LongArrays.toLongArray(vals.toArray(new Long[vals.size()]));
        b.putStringArray("toKeys", keys.toArray(new String[keys.size()]));
        b.putLongArray("toVals", recipients);
        dest.writeBundle(b);

    }

}
