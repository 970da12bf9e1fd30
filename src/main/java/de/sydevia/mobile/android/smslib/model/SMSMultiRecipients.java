/*
 * Models one outgoing text sent to several numbers: the comma-separated recipient string is
 * normalised into a map from number to the database id of that recipient's own message.
 * insertOrUpdate writes one SMS row per recipient through SMS and stores the returned ids,
 * resolving a shared thread id through the mms-sms content provider the first time it is needed.
 * The same map feeds the send Bundle and the Parcel form, and index i of their number and id
 * arrays refers to the same recipient.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.ArrayUtils;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SMS sent to several recipients. Each recipient number is mapped to the
 * database id of its own message.
 */
public class SMSMultiRecipients extends AbstractMessage implements IToBundle,
		Parcelable {

	private static final String TAG = "SMSMultiRecipients";
	private SMS.SMSType type;
	/**
	 * Recipient number to message row id; -1 marks a recipient whose message has not been written
	 * yet.
	 */
	private HashMap<String, Long> to;
	private boolean isRecommendation;
	/**
	 * -1 means not yet resolved; getThreadID replaces it with the looked-up value, or 0 when the
	 * lookup finds nothing.
	 */
	private long thread_id = -1L;
	private boolean isNativeSaveable = true;
	private boolean isSaveBeforeSend;

	public static final String EXTRA_TO = TAG + ":address";
	public static final String EXTRA_BODY = TAG + ":body";
	public static final String EXTRA_FROM = TAG + ":sender";
	public static final String EXTRA_SENDDATE = TAG + ":sendDate";

	public static final String EXTRA_ID_LIST = TAG + '.' + "EXTRA_ID_LIST";

	public SMSMultiRecipients(SMS.SMSType type, String to, String from,
			long sendDate, String body) {
		super();
		setType(type);
		setSender(from);
		setSendTimestamp(sendDate);
		setBody(body);
		String newNumber;
		// Numbers that NumberUtil rejects are dropped without notice, and inputs that normalise to
		// the same number collapse into one map key.
		for (String number : TextUtils.split(to, ",")) {
			try {
				newNumber = NumberUtil.normalizeNumberE164(number);
				addReceiver(newNumber);
				getTo().put(newNumber, -1L);
			} catch (NumberFormatException e) {
			}
		}
	}

	public SMSMultiRecipients(long thread_id, SMS.SMSType type, String to,
			String from, long sendDate, String body) {
		this(type, to, from, sendDate, body);
		this.thread_id = thread_id;
	}

	/**
	 * Each returned id replaces the map value, so a second call hands SMS the stored id instead of
	 * -1. The thread id is resolved on the first entry and reused for the rest.
	 */
	public void insertOrUpdate(Context context) {
		SMS tmpSMS;
		long dbId;
		for (Map.Entry<String, Long> e : getTo().entrySet()) {
			tmpSMS = new SMS(e.getValue(), getThreadID(context), getType(),
					e.getKey(), getSender(), getSendTimestamp(), getBody());
			tmpSMS.isNativeSaveable(this.isNativeSaveable);
			tmpSMS.isRecommdation(isRecommendation);
			dbId = tmpSMS.insertOrUpdateSelf(context);
			e.setValue(dbId);
		}
	}

	public long getThreadID(Context context) {
		if (this.thread_id == -1L) {
			String tag1 = "&recipient=";
			String urlthreadID = "content://mms-sms/threadID";
			boolean first = true;
			for (Map.Entry<String, Long> e : getTo().entrySet()) {
				if (first) {
					urlthreadID = urlthreadID.concat("?recipient=").concat(
							e.getKey());
					first = false;
				} else {
					urlthreadID = urlthreadID.concat(tag1).concat(e.getKey());
				}
			}
			long threadId = 0;
			Uri threadIdUri = Uri.parse(urlthreadID);
			Cursor cursor = context.getContentResolver().query(threadIdUri,
					new String[] { "_id" }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						threadId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			this.thread_id = threadId;
		}
		return this.thread_id;
	}

	/**
	 * Order follows map iteration; unsaved recipients yield -1.
	 */
	public long[] getMessageIDs() {
		long[] ids = new long[getTo().size()];
		int i = 0;
		for (Map.Entry<String, Long> e : getTo().entrySet()) {
			ids[i++] = e.getValue();
		}
		return ids;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		String[] toArray = getTo().keySet()
				.toArray(new String[getTo().size()]);
		bundle.putString(EXTRA_FROM, getSender());
		bundle.putStringArray(EXTRA_TO, toArray);
		// A send date of 0 is replaced by the current time; the stored timestamp itself is left
		// unchanged.
		bundle.putLong(EXTRA_SENDDATE,
				(getSendTimestamp() == 0 ? System.currentTimeMillis()
						: getSendTimestamp()));
		bundle.putString(EXTRA_BODY, getBody());
		bundle.putBoolean(SMSSendService.EXTRA_IS_RECOMMENDATION,
				isRecommendation);
		bundle.putLongArray(EXTRA_ID_LIST, getMessageIDs());

		return bundle;
	}

	public void isSaveBeforeSend(boolean isSaveAfterSend) {
		this.isSaveBeforeSend = isSaveAfterSend;
	}

	public boolean isSaveBeforeSend() {
		return this.isSaveBeforeSend;
	}

	public void isNativeSaveable(boolean isSavebale) {
		this.isNativeSaveable = isSavebale;
	}

	public boolean isNativeSaveable() {
		return this.isNativeSaveable;
	}

	public boolean isRecommendation() {
		return isRecommendation;
	}

	public void isRecommendation(boolean isRecommendation) {
		this.isRecommendation = isRecommendation;
	}

	public SMS.SMSType getType() {
		return type;
	}

	public void setType(SMS.SMSType type) {
		this.type = type;
	}

	public HashMap<String, Long> getTo() {
		if (this.to == null) {
			this.to = new HashMap<String, Long>();
		}
		return to;
	}

	public String[] getToNumbers() {
		HashMap<String, Long> map = getTo();
		return map.keySet().toArray(new String[map.size()]);
	}

	/**
	 * Sets the status and rewrites each recipient's message through insertOrUpdate, so every row
	 * gets the same type.
	 */
	public void updateStatus(Context context, SMS.SMSType status) {
		setType(status);
		insertOrUpdate(context);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SMSMultiRecipients");
		sb.append(" { ");
		sb.append("treadId=").append(thread_id);
		sb.append(" body=\"").append(getBody()).append('\"');
		sb.append(" type=").append(type);
		sb.append(" from=").append(getSender());
		sb.append(" to=").append(to);
		sb.append(" recommendation=").append(isRecommendation);
		sb.append(" }");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Parcel keys for spliced lists */
	private static final String PARCEL_TO_KEYS = "toKeys", PARCEL_TO_VALS = "toVals";

	/**
	 * Field order must match the Parcel constructor: superclass fields, type code, thread id,
	 * three flags as 0/1 ints, then a Bundle holding the numbers and ids as two parallel arrays
	 * taken from the same map.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(this.type.getType());
		dest.writeLong(this.thread_id);
		dest.writeInt(this.isRecommendation ? 1 : 0);
		dest.writeInt(this.isSaveBeforeSend ? 1 : 0);
		dest.writeInt(this.isNativeSaveable ? 1 : 0);

		Bundle toBundle = new Bundle();
		Set<String> keys = getTo().keySet();
		Collection<Long> vals = getTo().values();
		// ArrayUtils.toPrimitive turns the boxed ids into a long array for the Bundle.
		long[] valsPrim = ArrayUtils.toPrimitive(vals.toArray(new Long[vals
				.size()]));
		toBundle.putStringArray(PARCEL_TO_KEYS, keys.toArray(new String[keys
				.size()]));
		toBundle.putLongArray(PARCEL_TO_VALS, valsPrim);
		dest.writeBundle(toBundle);

	}

	/**
	 * Reads fields in the order writeToParcel wrote them; the type code is turned back into
	 * SMSType with valueOf.
	 */
	private SMSMultiRecipients(Parcel in) {
		super(in);
		this.type = SMS.SMSType.valueOf(in.readInt());
		this.thread_id = in.readLong();
		this.isRecommendation = in.readInt() == 1;
		this.isSaveBeforeSend = in.readInt() == 1;
		this.isNativeSaveable = in.readInt() == 1;

		Bundle toBundle = in.readBundle();

		String[] toKeys = toBundle.getStringArray(PARCEL_TO_KEYS);
		long[] toVals = toBundle.getLongArray(PARCEL_TO_VALS);

		// The two arrays are paired by index, so unequal lengths cannot be rebuilt into a map.
		if (toVals.length != toKeys.length)
			throw new IllegalStateException("toVals.length != toKeys.length");

		for (int i = 0; i < toVals.length; i++) {
			getTo().put(toKeys[i], toVals[i]);
		}
	}

	public static final Creator<SMSMultiRecipients> CREATOR = new Creator<SMSMultiRecipients>() {

		@Override
		public SMSMultiRecipients[] newArray(int size) {
			return new SMSMultiRecipients[size];
		}

		@Override
		public SMSMultiRecipients createFromParcel(Parcel in) {
			return new SMSMultiRecipients(in);
		}
	};

}
