/*
 * Models a free message that can be built from server JSON, a cursor row or a parcel, and turned
 * back into JSON for sending or into ContentValues for storage. The sender sits in the inherited
 * description and the destinations in the inherited tags. Numbers are converted to E.164 on the
 * way in and formatted nationally on the way out. Nested ThreadRef and MessageLink values and the
 * list of Xms entries travel with the message through parcels and add their own columns. The
 * thread id is derived from the addresses when needed, and the id cached in sentTime comes from
 * the first Xms URI.
 */
package app.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.messaging.notify.AppLogger;
import app.messaging.notify.CsvUtils;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SmsUtils;
import app.sms.ui.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate a free message.
 */
public class FreeMessage extends app.data.model.Message2 implements Entity, Syncable {

  /**
   * The lists start empty but non-null, so getRecipients, getFirstXms and the joins work before
   * anything is added.
   */
  public FreeMessage() {
    destinationNumbers = new ArrayList<>(1);
    xmsList = new ArrayList<>(1);
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, after the superclass part;
   * changing one side without the other shifts every later field.
   */
  protected FreeMessage(Parcel in) {
    super(in);
    threadId = in.readLong();
    groupName = in.readString();
    destinationNumbers = in.createStringArrayList();
    threadRef = in.readParcelable(ThreadRef.class.getClassLoader());
    links = new ArrayList<>();
    in.readList(links, MessageLink.class.getClassLoader());
    xmsList = new ArrayList<>();
    in.readList(xmsList, Xms.class.getClassLoader());
  }

  public static final Parcelable.Creator<FreeMessage> CREATOR = new MessageCreator();

  /**
   * Carries a thread id that toContentValues merges into the message row as sms_thread_id; it is
   * parcelled as one long and read back by ThreadRefCreator.
   */
  public static class ThreadRef implements Entity, Parcelable {
    public long threadId;
    public ThreadRef(long tid) {
      threadId = tid;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(threadId);
    }


    public ContentValues toContentValues() {
      ContentValues cv = new ContentValues();
      cv.put("sms_thread_id", threadId);
      return cv;
    }

    public final static Creator<ThreadRef> CREATOR = new ThreadRefCreator();
  }

  /**
   * Construct a FreeMessage object from its JSON form, optionally wrapped in an xms object.
   * @param data the JSON object
   */
  public FreeMessage(JSONObject data) throws IOException, JSONException {
    this();
    String xmsKey = JsonKey.xms.name();
    // When the payload is wrapped under the xms key, the inner object is read; otherwise data
    // itself is used.
    JSONObject obj = data.has(xmsKey) ? data.getJSONObject(xmsKey) : data;
    // A missing source number gives optString's empty string before the E.164 conversion.
    setDescription(NumberUtil.toE164(obj.optString(JsonKey.sourcePhoneNumber.name())));
    String destsKey = JsonKey.destinationPhoneNumbers.name();
    if (obj.has(destsKey)) {
      JSONArray destinations = obj.getJSONArray(destsKey);
      String[] destArray = new String[destinations.length()];
      for (int i = 0; i < destinations.length(); i++) {
        destArray[i] = NumberUtil.toE164(destinations.getString(i));
      }
      // Destinations go into the inherited tags, not destinationNumbers, which stays empty here.
      setTags(destArray);
    }
    String creationKey = JsonKey.creationDate.name();
    // An absent or unparseable creationDate leaves the timestamp at 0 instead of failing
    // construction.
    try {
      setTimestamp(SmsUtils.parseFormattedTime(obj.optString(creationKey)));
    } catch (Exception ignore) {
      setTimestamp(0);
    }

    setName(obj.optString(JsonKey.text.name()));
    // The same JSON object also yields the single Xms entry, with a null thread id that Xms turns
    // into 0; resolveThreadId depends on its URI.
    this.xmsList.add(new Xms(obj, null));
    // Unless sentTime is already positive, this parses the last path segment of the xmsURI, e.g. a
    // URI ending in /42 gives 42; a non-numeric segment makes Long.valueOf throw
    // NumberFormatException.
    sentTime = resolveThreadId();
    if (obj.has(Attachment.AttachmentJsonKey.attachment.name())) {
      this.attachment = new Attachment(obj.optJSONObject(Attachment.AttachmentJsonKey.attachment.name()));
    }
  }

  /**
   * Construct a FreeMessage object from a cursor row.
   * @param cursor a cursor on a message row
   */
  public FreeMessage(Cursor cursor) {
    this();
    loadFromCursor(cursor);
  }

  public void loadFromCursor(Cursor cursor) {
    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
    // columns.
    int id = cursor.getColumnIndexOrThrow("_id");
    int txt = cursor.getColumnIndexOrThrow("body");
    int receiver = cursor.getColumnIndexOrThrow("receiver");
    int sender = cursor.getColumnIndexOrThrow("sender");
    int sentAt = cursor.getColumnIndexOrThrow("send_timestamp");
    this.receivedTime = cursor.getLong(id);
    setDescription(cursor.getString(sender));
    // coerce the phone number into E.164 format
    setDescription(NumberUtil.toE164(getDescription()));
    // A NULL receiver column becomes an empty string, which splits into no tags; otherwise each
    // comma-separated number is converted to E.164.
    setTags(NumberUtil.toE164All(TextUtils.split(cursor.isNull(receiver) ? "" : cursor.getString(receiver), ",")));
    setName(cursor.getString(txt));
    setTimestamp(cursor.getLong(sentAt));
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject entity = new JSONObject();

    JSONArray recipients = new JSONArray();
    // Recipients come only from the tags; a number whose formatting throws NumberFormatException
    // is logged and left out instead of aborting the JSON.
    String[] nums = joinTags().split(",");
    for (int i = 0; i < nums.length; i++) {
      try {
        recipients.put(NumberUtil.formatNational(nums[i]));
      } catch (NumberFormatException e) {
        AppLogger.logInfoWithError("FreeMessage", e);
      }
    }
    entity.put(JsonKey.destinationPhoneNumbers.name(), recipients);
    entity.put(JsonKey.senderClientType.name(), AppConstants.getInstance().getAccountType());
    entity.put(JsonKey.messageType.name(), "FREEMESSAGE");
    entity.put(JsonKey.sourcePhoneNumber.name(), NumberUtil.formatNational(getDescription()));
    entity.put(JsonKey.text.name(), getName());
    // creationDate is the moment of serialization, not the message's own timestamp.
    entity.put(JsonKey.creationDate.name(), SmsUtils.formatTimeOffset(System.currentTimeMillis()));
    if (this.attachment != null) {
      entity.put(Attachment.AttachmentJsonKey.attachment.name(), this.attachment.toJson());
    }
    return entity;
  }

  public void updateThreadId() {
    // If we are the receiver of the message, the thread is keyed by the sender;
    // otherwise by all recipients
    String addresses = contact == Contact.INBOX ?
        getDescription() :
        TextUtils.isEmpty(getRecipientsString()) ?
                joinTags() :
                joinTags() + "," + getRecipientsString();

    // The chosen list is split on commas, formatted nationally and reduced by CsvUtils.checksum to
    // the new threadId.
    String[] formattedAddrs = NumberUtil.formatAllNational(TextUtils.split(addresses, ","));
    threadId = CsvUtils.checksum(formattedAddrs);
  }

  /**
   * Tags come first, then destinationNumbers; the result is a fresh list wrapped read-only, so
   * later changes to either source do not show in it.
   */
  public List<String> getAllRecipients() {
    List<String> all = new ArrayList<>();
    all.addAll(getTags());
    all.addAll(getRecipients());
    return Collections.unmodifiableList(all);
  }

  /**
   * Returns the cached id, deriving it from the URI of the first xms when not yet set.
   */
  public long resolveThreadId() {
    if (Long.valueOf(sentTime) != null && sentTime > 0L) return sentTime;
    // Only the last path segment is parsed; this stored value is what later calls return.
    sentTime = Long.valueOf(Uri.parse(getFirstXms().uri).getLastPathSegment());
    return sentTime;
  }

  @Deprecated
  public String getRecipientsString() {
    return TextUtils.join(",", destinationNumbers);
  }

  /**
   * A read-only view, so later changes to destinationNumbers show through it.
   */
  public List<String> getRecipients() {
    return Collections.unmodifiableList(destinationNumbers);
  }

  /**
   * Pairs an SMS id with a free message id; parcelled as two longs in the order MessageLinkCreator
   * reads them, and stored as sms_id and freemessage_id.
   */
  public static class MessageLink implements Entity, Parcelable {
    public long smsId;
    public long freeMessageId;
    public MessageLink(long sid, long fid) {
      this.smsId = sid;
      this.freeMessageId = fid;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(smsId);
      dest.writeLong(freeMessageId);
    }

    public final static Creator<MessageLink> CREATOR = new MessageLinkCreator();

    public ContentValues toContentValues() {
      ContentValues cv = new ContentValues();
      cv.put("sms_id", smsId);
      cv.put("freemessage_id", freeMessageId);
      return cv;
    }
  }

  public List<MessageLink> links;
  public String groupName;
  private ArrayList<String> destinationNumbers;

  /**
   * Zero means not yet computed; toContentValues then derives it with updateThreadId.
   */
  public long threadId;
  public ThreadRef threadRef;

  public ArrayList<Xms> xmsList;


  /**
   * A null links list gives an empty array; otherwise one ContentValues per link, in list order.
   */
  public ContentValues[] linkValues() {
    if (links == null) return new ContentValues[] { };
    ContentValues[] values = new ContentValues[links.size()];
    int i = 0;
    for (MessageLink link : links) {
      values[i] = link.toContentValues();
      i++;
    }
    return values;
  }

  /**
   * An empty xmsList gets a blank Xms inserted at index 0, so this call can grow the list.
   */
  public Xms getFirstXms() {
    Xms xms;
    try {
      xms = xmsList.get(0);
    } catch (IndexOutOfBoundsException ex) {
      xmsList.add(0, new Xms());
      xms = xmsList.get(0);
    }
    return xms;
  }

  public boolean hasLinks() {
    return links != null && links.size() > 0;
  }

  /**
   * Constant names are used verbatim as JSON keys through name(), so renaming one changes the keys
   * read and written.
   */
  public enum JsonKey {
    deliveryState, groupName, senderClientType, subject, messageType, messageFetch, totalMessageCount, newStatesCount,
    xmsList, xms, lastModified, xmsURI, creationDate, destinationPhoneNumbers, destinationPhoneNumber,
    sourcePhoneNumber, text, xmsStateList, xmsState, submissionResult,
    submissionErrorList, submissionError,
    ;
  }

  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();
    // 1 sender - 1..* recipients
    // sender
    if (!TextUtils.isEmpty(getDescription())) cv.put("sender", NumberUtil.formatNational(getDescription()));
    // recipients
    if (!TextUtils.isEmpty(joinTags())) {
      // Written only when tags exist, and then holds the tags followed by destinationNumbers,
      // formatted nationally and comma-joined.
      String[] addresses = getAllRecipients().toArray(new String[0]);
      String[] formattedAddrs = NumberUtil.formatAllNational(addresses);
      cv.put("receiver", TextUtils.join(",", formattedAddrs));
    }
    // message subject
    if (!TextUtils.isEmpty(super.address)) cv.put("subject", super.address);

    // message contents
    if (!TextUtils.isEmpty(getName())) cv.put("body", getName());

    // Zero or negative timestamps are left out of the row.
    if (getTimestamp() > 0) cv.put("send_timestamp", getTimestamp());

    // message state; messages scheduled for the future are queued
    Contact state;
    if (super.contact != null) {
      // This changes the message itself: a non-inbox message whose timestamp lies after ServerTime
      // becomes QUEUED, both in the row and in contact.
      if (getTimestamp() > ServerTime.getServerTime() && super.contact != Contact.INBOX && super.contact != Contact.QUEUED) {
        super.contact = Contact.QUEUED;
      }
      state = super.contact;
    } else {
      // Without a state the row gets the code of Contact.UNDEFINED.
      state = Contact.UNDEFINED;
    }
    cv.put("message_state", state.code);

    // set the thread id if it is not known yet
    if (threadId == 0 && (!TextUtils.isEmpty(joinTags()) || !TextUtils.isEmpty(getRecipientsString()))) {
      updateThreadId();
    }
    cv.put("thread_id", threadId);

    if (threadRef != null) {
      // Adds sms_thread_id from the thread reference alongside thread_id.
      cv.putAll(threadRef.toContentValues());
    }

    if (xmsList != null && xmsList.size() > 0) {
      // Only the first Xms entry's uri is stored on the message row.
      cv.put("uri", xmsList.get(0).uri);
    }

    return cv;
  }



  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order of these writes must mirror the reads in the Parcel constructor.
    super.writeToParcel(dest, flags);
    dest.writeLong(threadId);
    dest.writeString(groupName);
    dest.writeStringList(destinationNumbers);
    dest.writeParcelable(threadRef, flags);
    dest.writeList(links);
    dest.writeList(xmsList);
  }

}
