/*
 * Holds one delivery state of a message: its server URI, receivers, delivery state, timestamp and
 * an optional service error. It is built from plain values or from a server JSON state.
 * toContentValues turns it into a database row, and getID derives a numeric id from the last
 * segment of the URI.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.Utils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageState implements BaseColumns, Serializable, IToContentValues {
	private static final long serialVersionUID = -1238896259874300893L;
	public static final String KEY_DELIVERY_STATE = "delivery_state";
	public static final String KEY_FREEMESSAGE_ID = "freemessage_id";
	public static final String KEY_URI = "uri";
	public static final String KEY_TO = "receiver";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_SERVICE_ERROR = "serviceError";
	public String uri;
	public long timestamp;
	public DeliveryStateType deliveryState;
	public String[] receiver;
	public long freemessagLocalId;
	public ServiceError serviceError;

	public MessageState() {
		this(null, null, null, null);
	}

	/**
	 * to is a comma-separated list, so "a,b" gives two receivers. A null to leaves receiver null,
	 * and a null freemsgID stores 0.
	 */
	public MessageState(String uri, String to, DeliveryStateType state, Long freemsgID) {
		super();
		this.uri = uri;
		this.receiver = ((to != null) ? android.text.TextUtils.split(to, ",") : null);
		this.deliveryState = state;
		this.freemessagLocalId = (freemsgID != null) ? freemsgID.longValue() : 0;
	}

	public MessageState(JSONObject jsonState, Long freemsgID) throws JSONException {
		this.freemessagLocalId = (freemsgID != null) ? freemsgID.longValue() : 0;
		this.deliveryState = DeliveryStateType.fromString(jsonState.optString(FreeMessage.Node.deliveryState.name()));
		this.uri = jsonState.optString(FreeMessage.Node.xmsURI.name());
		try {
			// A missing or unparsable lastModified value gives 0, and toContentValues then leaves
			// the timestamp out.
			this.timestamp = Utils.parseTime(jsonState.optString(FreeMessage.Node.lastModified.name()));
		} catch (Exception e) {
			this.timestamp = 0;
		}
		// Without destination numbers, receiver stays null.
		if (jsonState.has(FreeMessage.Node.destinationPhoneNumbers.name())) {
			JSONArray jNumbers = jsonState.getJSONArray(FreeMessage.Node.destinationPhoneNumbers.name());
			String[] receivers = new String[jNumbers.length()];
			for (int i = 0; i < jNumbers.length(); i++)
				receivers[i] = NumberUtil.getNumberAsE164(jNumbers.getString(i));
			this.receiver = receivers;
		}
	}

	/**
	 * Tries to parse the ID from the uri field.
	 * 
	 * @return parsed id
	 * @throws IllegalStateException
	 */
	public long getID() throws IllegalStateException {
		// A URI ending in /17 yields 17. Both a NullPointerException and a non-numeric segment are
		// rethrown as IllegalStateException, so callers handle one exception type.
		try {
			Uri u = Uri.parse(uri);
			return Long.valueOf(u.getLastPathSegment());
		} catch (NullPointerException e) {
			throw new IllegalStateException("Uri member is not set.", e);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Cannot parse ID from Uri.", e);
		}
	}

	@Override
	public ContentValues toContentValues() {
		// Only set fields are included. Receivers are normalized and comma-joined under
		// "receiver", and a service error is stored by its code.
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(uri))
			cv.put(KEY_URI, uri);
		if (timestamp > 0)
			cv.put(KEY_TIMESTAMP, timestamp);
		if (receiver != null && receiver.length > 0) {
			String[] normRec = NumberUtil.normalizeNumber(receiver);
			cv.put(KEY_TO, TextUtils.join(",", normRec));
		}
		if (deliveryState != null)
			cv.put(KEY_DELIVERY_STATE, deliveryState.state);
		if (serviceError != null)
			cv.put(KEY_SERVICE_ERROR, serviceError.code);
		return cv;
	}
}
