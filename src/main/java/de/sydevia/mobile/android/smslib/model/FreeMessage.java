/*
 * Models a message that moves between a server JSON payload, a local database row and an Android
 * Parcel. The JSON and Cursor constructors convert phone numbers to E.164, while toJson and
 * toContentValues write them through NumberUtil.normalizeNumber. Receivers are kept in two lists,
 * the inherited receiver list and nonFreemessageReceivers, which are merged for the stored
 * receiver column and for the thread ID. The first entry of states carries the server URI that
 * getID turns into the numeric id. Sms and SmsThread values link this message by localId to
 * platform SMS rows.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.StringUtils;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FreeMessage extends AbstractExtendedMessage implements IToContentValues, IFromCursor {

	/**
	 * Column name under which toContentValues stores threadID.
	 */
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_MESSAGE_COUNT = "message_count";
	/**
	 * Sent as the messageType value in toJson.
	 */
	public static final String MESSAGE_TYPE = "FREEMESSAGE";

	private static final String TAG = "FreeMessage";

	/**
	 * Numbers kept apart from the inherited receiver list. getAllReceivers, generateThreadID and
	 * the receiver column of toContentValues combine the two lists.
	 */
	private ArrayList<String> nonFreemessageReceivers;
	/**
	 * getState treats index 0 as the current state and inserts an empty MessageState there when
	 * the list is empty.
	 */
	public ArrayList<MessageState> states;
	/**
	 * Zero means not yet computed; toContentValues then calls generateThreadID when there is at
	 * least one receiver.
	 */
	public long threadID;
	public List<Sms> smsMessages;
	/**
	 * When set, its sms_thread_id column is merged into the toContentValues output.
	 */
	public SmsThread smsThread;
	public String group;

	public FreeMessage() {
		super();
		this.nonFreemessageReceivers = new ArrayList<String>(1);
		this.states = new ArrayList<MessageState>(1);
	}

	/**
	 * Creates a new FreeMessage object and initializes it from a {@link JSONObject}
	 * 
	 * @param jsonFreeMessage
	 * @throws JSONException
	 * @throws IOException
	 */
	public FreeMessage(JSONObject jsonFreeMessage) throws JSONException, IOException {
		// this() must run first so that states exists before the add below.
		this();
		// The payload may arrive wrapped under an xms key; unwrapping lets both shapes be read
		// with the same field names.
		if (jsonFreeMessage.has(Node.xms.name()))
			jsonFreeMessage = jsonFreeMessage.getJSONObject(Node.xms.name());			
		setSender(NumberUtil.getNumberAsE164(jsonFreeMessage.optString(Node.sourcePhoneNumber.name())));
		if (jsonFreeMessage.has(Node.destinationPhoneNumbers.name())) {
			JSONArray jNumbers = jsonFreeMessage.getJSONArray(Node.destinationPhoneNumbers.name());
			String[] receivers = new String[jNumbers.length()];
			for (int i = 0; i < jNumbers.length(); i++)
				receivers[i] = NumberUtil.getNumberAsE164(jNumbers.getString(i));
			setReceiver(receivers);
		}
		// A missing or unparsable creation date falls back to 0, and toContentValues leaves out
		// timestamps that are not positive.
		try {
			setSendTimestamp(Utils.parseTime(jsonFreeMessage.optString(Node.creationDate.name())));
		} catch (Exception e) {
			setSendTimestamp(0);
		}
		setBody(jsonFreeMessage.optString(Node.text.name()));
		// The same JSON object supplies the first state. It must be added before getID, which
		// reads the URI of states[0].
		this.states.add(new MessageState(jsonFreeMessage, null));
		// With no positive id yet, getID parses the last URI path segment, so a state URI ending
		// in /42 gives id 42.
		this.id = getID();
		if (jsonFreeMessage.has(Attachment.Node.attachment.name())) {
			this.attachment = new Attachment(jsonFreeMessage.optJSONObject(Attachment.Node.attachment.name()));
		}
	}
	
	/**
	 * Creates a new FreeMessage object and initializes it from a {@link Cursor}
	 * 
	 * @param cursor
	 * @throws IllegalArgumentException
	 */
	public FreeMessage(Cursor cursor) throws IllegalArgumentException {
		// fromCursor uses getColumnIndexOrThrow, so a cursor that lacks a required column throws
		// IllegalArgumentException here.
		this();
		fromCursor(cursor);
	}

	/**
	 * @see Parcelable.Creator
	 */
	public static final Parcelable.Creator<FreeMessage> CREATOR = new Parcelable.Creator<FreeMessage>() {
		public FreeMessage createFromParcel(Parcel in) {
			return new FreeMessage(in);
		}

		public FreeMessage[] newArray(int size) {
			return new FreeMessage[size];
		}
	};

	/**
	 * Creates a new FreeMessage object and initializes it from an incoming
	 * {@link Parcel}.
	 * 
	 * @see Parcelable
	 * @see CREATOR
	 * 
	 * @param in
	 *            Parcel to create the FreeMessage object from.
	 */
	@SuppressWarnings("unchecked")
	protected FreeMessage(Parcel in) {
		// The read order must match writeToParcel exactly: superclass fields, threadID, group,
		// non-free receivers, smsThread, smsMessages, states. Any change on one side must be made
		// on the other.
		super(in);
		this.threadID = in.readLong();
		this.group = in.readString();
		this.nonFreemessageReceivers = in.createStringArrayList();
		this.smsThread = in.readParcelable(SmsThread.class.getClassLoader());
		// The lists are created first because readList only fills an existing list.
		this.smsMessages = new ArrayList<FreeMessage.Sms>();
		in.readList(this.smsMessages, Sms.class.getClassLoader());
		this.states = new ArrayList<MessageState>();
		in.readList(this.states, MessageState.class.getClassLoader());
	}

	/**
	 * Generates the thread ID based on all receivers.
	 */
	public void generateThreadID() {
		// For INBOX messages the sender identifies the conversation. Otherwise all receivers do,
		// so receivers "a,b" plus non-free "c" become "a,b,c".
		String allReceivers;
		if (messageState == MessageStateType.INBOX)
			allReceivers = getSender();
		else if (TextUtils.isEmpty(getNonFreemessageReceivers()))
			allReceivers = getReceiver();
		else
			allReceivers = getReceiver() + "," + getNonFreemessageReceivers();
		// The joined string is split back into numbers and normalized before
		// StringUtils.generateID derives the ID from the array.
		String[] rec = NumberUtil.normalizeNumber(TextUtils.split(allReceivers, ","));
		threadID = StringUtils.generateID(rec);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonFreeMessage = new JSONObject();
		JSONArray destinationPhoneNumbers = new JSONArray();
		// Each receiver is normalized on its own. A number that throws NumberFormatException is
		// logged and left out, rather than failing the whole message.
		String[] tos = getReceiver().split(",");
		for (int i = 0; i < tos.length; i++) {
			try {
				String serviceNumber = NumberUtil.normalizeNumber(tos[i]);
				destinationPhoneNumbers.put(serviceNumber);
			} catch (NumberFormatException e) {
				Log.w(TAG, e);
			}
		}
		jsonFreeMessage.put(Node.destinationPhoneNumbers.name(), destinationPhoneNumbers);
		jsonFreeMessage.put(Node.senderClientType.name(), ApplicationConstants.getInstance()
				.getServiceClientTypeBrand());
		jsonFreeMessage.put(Node.messageType.name(), MESSAGE_TYPE);
		jsonFreeMessage.put(Node.sourcePhoneNumber.name(), NumberUtil.normalizeNumber(getSender()));
		jsonFreeMessage.put(Node.text.name(), getBody());
		// creationDate is the time of serialization, not getSendTimestamp.
		jsonFreeMessage.put(Node.creationDate.name(), Utils.formatTime(System.currentTimeMillis()));
		if (attachment != null) {
			jsonFreeMessage.put(Attachment.Node.attachment.name(), attachment.toJson());
		}
		return jsonFreeMessage;
	}

	@Deprecated
	private void normalizeNumbers() {
		String[] receiverNorm = NumberUtil.normalizeNumber(TextUtils.split(getReceiver(), ","));
		setReceiver(TextUtils.join(",", receiverNorm));
		setSender(NumberUtil.normalizeNumber(getSender()));
		if (!TextUtils.isEmpty(getNonFreemessageReceivers())) {
			receiverNorm = NumberUtil.normalizeNumber(TextUtils.split(getNonFreemessageReceivers(), ","));
			setNonFreemessageReceivers(TextUtils.join(",", receiverNorm));
		}
	}

	@Override
	public ContentValues toContentValues() {
		// Each field is put only when it is set, so absent values stay out of the ContentValues
		// rather than being written as empty.
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(getSender()))
			cv.put("sender", NumberUtil.normalizeNumber(getSender()));
		if (!TextUtils.isEmpty(getReceiver())) {
			// The receiver column holds both receiver lists, normalized and comma-joined. It is
			// written only when the inherited receiver list is non-empty.
			String[] recArr = NumberUtil.normalizeNumber(getAllReceivers().toArray(new String[] {}));
			cv.put("receiver", TextUtils.join(",", recArr));
		}
		if (!TextUtils.isEmpty(subject))
			cv.put("subject", subject);
		if (!TextUtils.isEmpty(getBody()))
			cv.put("body", getBody());
		if (getSendTimestamp() > 0)
			cv.put("send_timestamp", getSendTimestamp());
		if (messageState != null) {
			// A send time in the future turns any state other than INBOX or QUEUED into QUEUED.
			// This changes messageState itself, so a future-dated DRAFT stays QUEUED after this
			// call.
			if (getSendTimestamp() > TimeUtil.correctedCurrentTimeMillis()
					&& messageState != MessageStateType.INBOX && messageState != MessageStateType.QUEUED)
				messageState = MessageStateType.QUEUED;
			cv.put("message_state", messageState.state);
		} else {
			// A null state is stored as UNDEFINED, code 0.
			cv.put("message_state", MessageStateType.UNDEFINED.state);
		}
		// With no receiver of either kind, threadID stays 0 and 0 is stored.
		if (threadID == 0 && (!TextUtils.isEmpty(getReceiver()) || !TextUtils.isEmpty(getNonFreemessageReceivers())))
			generateThreadID();
		cv.put(KEY_THREAD_ID, threadID);
		if (smsThread != null)
			cv.putAll(smsThread.toContentValues());
		// Only the URI of the first state is stored with the message row.
		if (states != null && states.size() > 0)
			cv.put(MessageState.KEY_URI, states.get(0).uri);
		return cv;
	}

	@Override
	public void fromCursor(Cursor cursor) {
		// All five columns are looked up before any field is changed, so a missing column throws
		// without leaving the object partly filled.
		int idxId = cursor.getColumnIndexOrThrow("_id");
		int idxBody = cursor.getColumnIndexOrThrow("body");
		int idxTo = cursor.getColumnIndexOrThrow("receiver");
		int idxFrom = cursor.getColumnIndexOrThrow("sender");
		int idxTime = cursor.getColumnIndexOrThrow("send_timestamp");
		this.localId = cursor.getLong(idxId);
		setSender(cursor.getString(idxFrom));
		// The raw sender is read first and then replaced by its E.164 form.
		setSender(NumberUtil.getNumberAsE164(getSender()));
		// A NULL receiver becomes "", which TextUtils.split turns into an empty array and so an
		// empty receiver list.
		String to = cursor.isNull(idxTo) ? "" : cursor.getString(idxTo);
		String[] e164 = NumberUtil.getNumberAsE164(TextUtils.split(to, ","));
		setReceiver(e164);
		setBody(cursor.getString(idxBody));
		setSendTimestamp(cursor.getLong(idxTime));
	}

	public void setSmsThread(long thread_id) {
		smsThread = new SmsThread(thread_id);
	}

	/**
	 * Adds a single SMS ID of a corresponding thread.
	 * 
	 * @param smsID
	 */
	public void setSmsMessage(long smsID) {
		if (smsMessages == null)
			smsMessages = new ArrayList<Sms>(1);
		// The link uses whatever localId holds at this moment, so localId should be set before SMS
		// ids are added.
		smsMessages.add(new Sms(smsID, this.localId));
	}

	/**
	 * Adds SMS IDs of a corresponding thread from a {@link SMSMultiRecipients}
	 * object.
	 * 
	 * @param sms
	 */
	public void setSmsMessage(SMSMultiRecipients sms) {
		if (smsMessages == null)
			smsMessages = new ArrayList<Sms>(1);
		// One Sms is added per id value in the map returned by getTo.
		Collection<Long> smsIdList = sms.getTo().values();
		for (long id : smsIdList) {
			smsMessages.add(new Sms(id, this.localId));
		}
	}

	/**
	 * Generates an array of {@link ContentValues} from all SMS objects in this
	 * FreeMessage.
	 * 
	 * @return array of ContentValues from all SMS objects in this FreeMessage.
	 */
	public ContentValues[] getSmsMessageAsContentValues() {
		ContentValues cv[];
		// Without linked SMS, an empty array is returned instead of null.
		if (smsMessages == null) {
			cv = new ContentValues[0];
		} else {
			cv = new ContentValues[smsMessages.size()];
			int i = 0;
			for (Sms sms : smsMessages) {
				cv[i++] = sms.toContentValues();
			}
		}
		return cv;
	}

	public boolean hasCorrespondingSmsMessages() {
		return smsMessages != null && smsMessages.size() > 0;
	}

	public MessageState getState() {
		MessageState state;
		try {
			// An empty list throws IndexOutOfBoundsException. A default state is then inserted at
			// index 0, so this getter can change states.
			state = states.get(0);
		} catch (IndexOutOfBoundsException e) {
			states.add(0, new MessageState());
			state = states.get(0);
		}
		return state;
	}

	public long getID() {
		// The parsed value is cached in id. A non-numeric last path segment makes Long.valueOf
		// throw NumberFormatException.
		if (Long.valueOf(id) == null || id <= 0) {
			Uri uri = Uri.parse(getState().uri);
			id = Long.valueOf(uri.getLastPathSegment());
		}
		return id;
	}

	public List<String> getReceivers() {
		return getReceiverList();
	}

	/**
	 * Regular receivers come first, then non-free ones, in a read-only copy.
	 */
	public List<String> getAllReceivers() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(getReceiverList());
		list.addAll(getNonFreemessageReceiversList());
		return Collections.unmodifiableList(list);
	}

	public String getAllReceiversAsString() {
		return TextUtils.join(",", getAllReceivers());
	}

	@Deprecated
	public String getNonFreemessageReceivers() {
		return TextUtils.join(",", nonFreemessageReceivers);
	}

	public List<String> getNonFreemessageReceiversList() {
		return Collections.unmodifiableList(nonFreemessageReceivers);
	}

	@Deprecated
	public void setNonFreemessageReceivers(String nonFreemessageReceivers) {
		// The string is split on commas, and an empty string clears the list.
		setNonFreemessageReceivers(TextUtils.split(nonFreemessageReceivers, ","));
	}

	public void setNonFreemessageReceivers(String[] nonFreemessageReceivers) {
		// The list is cleared first, so a null array leaves it empty rather than unchanged.
		this.nonFreemessageReceivers.clear();
		if (nonFreemessageReceivers != null) {
			this.nonFreemessageReceivers.ensureCapacity(nonFreemessageReceivers.length);
			for (String num : nonFreemessageReceivers)
				this.nonFreemessageReceivers.add(num);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must mirror the Parcel constructor field by field.
		super.writeToParcel(dest, flags);
		dest.writeLong(this.threadID);
		dest.writeString(this.group);
		dest.writeStringList(nonFreemessageReceivers);
		dest.writeParcelable(this.smsThread, flags);
		dest.writeList(this.smsMessages);
		dest.writeList(this.states);
	}

	/**
	 * The constant names are used through name() as JSON keys, so renaming a constant changes the
	 * wire format.
	 */
	public enum Node {
		deliveryState, groupName, senderClientType, subject, messageType, messageFetch, totalMessageCount,
		newStatesCount, xmsList, xms, lastModified, xmsURI, creationDate, destinationPhoneNumbers,
		destinationPhoneNumber, sourcePhoneNumber, text, xmsStateList, xmsState, submissionResult,
		submissionErrorList, submissionError
	};

	/**
	 * SMS ID, referenced by {@link FreeMessage#_ID} and {@link FreeMessage}
	 * -Type.
	 * 
	 */
	public static class Sms implements IToContentValues, Parcelable {
		public long smsID;
		/**
		 * localId of the owning FreeMessage, stored as freemessage_id.
		 */
		public long localFreemessageID;

		public static final String KEY_SMS_ID = "sms_id";
		public static final String KEY_FREEMESSAGE_ID = "freemessage_id";

		public Sms(long smsID, long freemsgID) {
			this.smsID = smsID;
			this.localFreemessageID = freemsgID;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues cv = new ContentValues();
			cv.put(KEY_SMS_ID, smsID);
			cv.put(KEY_FREEMESSAGE_ID, localFreemessageID);
			return cv;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// smsID is written first, and CREATOR relies on that order.
			dest.writeLong(smsID);
			dest.writeLong(localFreemessageID);
		}

		/**
		 * @see Parcelable.Creator
		 */
		public static final Parcelable.Creator<Sms> CREATOR = new Parcelable.Creator<Sms>() {
			public Sms createFromParcel(Parcel in) {
				// Java evaluates arguments left to right, so the first readLong becomes smsID and
				// the second localFreemessageID.
				return new Sms(in.readLong(), in.readLong());
			}

			public Sms[] newArray(int size) {
				return new Sms[size];
			}
		};
	}

	/**
	 * SMS thread ID, referenced by {@link FreeMessage#_ID} and
	 * {@link FreeMessage}-Type.
	 * 
	 */
	public static class SmsThread implements IToContentValues, Parcelable {

		public static final String KEY_SMS_THREAD_ID = "sms_thread_id";
		public static final String KEY_FREEMESSAGE_THREAD_ID = "freemessage_thread_id";

		public SmsThread(long smsThreadID) {
			super();
			this.smsThreadID = smsThreadID;
		}

		public long smsThreadID;

		@Override
		public ContentValues toContentValues() {
			ContentValues cv = new ContentValues();
			cv.put(KEY_SMS_THREAD_ID, smsThreadID);
			return cv;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(smsThreadID);
		}

		/**
		 * @see Parcelable.Creator
		 */
		public static final Parcelable.Creator<SmsThread> CREATOR = new Parcelable.Creator<SmsThread>() {
			public SmsThread createFromParcel(Parcel in) {
				// Reads back the single long written by writeToParcel.
				return new SmsThread(in.readLong());
			}

			public SmsThread[] newArray(int size) {
				return new SmsThread[size];
			}
		};
	}
}
