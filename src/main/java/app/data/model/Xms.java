/*
 * Holds one xms entry of a free message: its URI, last-modified time, receivers, thread id,
 * delivery state and service error. It is filled either from a JSON object, which has its time
 * parsed and its receivers converted to E.164, or from a comma-separated receiver string.
 * toContentValues writes it out with the receivers formatted nationally.
 */
package app.data.model;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.messaging.notify.NumberUtil;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.services.ServiceError;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single xms entry of a free message.
 */
public class Xms implements BaseColumns, Serializable, Entity {
    public String uri;
    public long lastModified;

    public String[] receivers;
    public long threadId;

    public Xms() {
        // Every reference field starts null, and threadId starts at 0.
        this(null, null, null, null);
    }

    public Xms(JSONObject obj, Long threadId) throws JSONException {
        super();

        // A null thread id becomes 0.
        this.threadId = (threadId != null) ? threadId : 0;
        deliveryState = DeliveryStatus.fromName(obj.optString(FreeMessage.JsonKey.deliveryState.name()));

        // optString gives an empty string when xmsURI is missing, and toContentValues skips an
        // empty uri.
        uri = obj.optString(FreeMessage.JsonKey.xmsURI.name());

        String lastModifiedKey = FreeMessage.JsonKey.lastModified.name();
        try {
            // An absent or unparseable time leaves lastModified at 0, so no timestamp column is
            // written.
            lastModified = SmsUtils.parseFormattedTime(obj.optString(lastModifiedKey));
        } catch (Exception e) {
            lastModified = 0;
        }
        String destsKey = FreeMessage.JsonKey.destinationPhoneNumbers.name();
        // Without destinationPhoneNumbers, receivers stays null.
        if (obj.has(destsKey)) {
            JSONArray dests = obj.getJSONArray(destsKey);
            String[] destsArray = new String[dests.length()];
            for (int j = 0; j < dests.length(); j++) {
                destsArray[j] = NumberUtil.toE164(dests.getString(j));
            }
            this.receivers = destsArray;
        }
    }

    public Xms(String uri, String receivers, DeliveryStatus deliveryState, Long threadId) {
        this.uri = uri;
        // "a,b" becomes two receivers; a null string leaves receivers null rather than an empty
        // array.
        this.receivers = (receivers != null) ? TextUtils.split(receivers, ",") : null;

        this.deliveryState = deliveryState;
        this.threadId = (threadId != null) ? threadId : 0;
    }

    public ServiceError serviceError;

    public DeliveryStatus deliveryState;

    /**
     * Only set fields are written, and threadId is never part of the row.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(uri)) {
            cv.put("uri", uri);
        }

        if (lastModified > 0) cv.put("timestamp", lastModified);

        if (receivers != null && receivers.length > 0) {
            String[] addresses = NumberUtil.formatAllNational(receivers);
            cv.put("receiver", TextUtils.join(",", addresses));
        }

        if (deliveryState != null) {
            cv.put("delivery_state", deliveryState.code);
        }

        if (serviceError != null) cv.put("serviceError", serviceError.code);

        return cv;
    }

}
