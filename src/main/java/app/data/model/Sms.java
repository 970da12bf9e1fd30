/*
 * Models one SMS and saves it through a content resolver into either the app's SMS provider or the
 * system SMS table. save inserts when smsId is -1 and updates otherwise. Outgoing types (OUTBOX,
 * SENDING) go to the app provider with extra flags; other types go to the system table only when
 * useNative is set. After an insert, the new id is parsed from the returned URI and kept in smsId.
 * toContentValues writes only set fields, treating -1, zero and null as unset.
 */
package app.data.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.messaging.notify.NumberUtil;
import app.sms.ui.SmsApplication;

import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

public class Sms implements BaseColumns, Entity, Syncable {
  public static enum SmsType {
    /**
     * These codes are the values stored in the type column; fromCode maps any unknown code to
     * DEFAULT.
     */
    DEFAULT(0), INBOX(1), SENT(2), DRAFT(3), OUTBOX(4), FAILED(5), QUEUED(6), SENDING(7);

    public static SmsType fromCode(int code) {
      for (SmsType st : values()) {
        if (st.getCode() == code) return st;
      }
      return DEFAULT;
    }

    private SmsType(int code) {
      this.code = code;
    }

    private int code;

    public int getCode() {
      return code;
    }
  }

  private String address;
  private String sender;
  private String body;
  private SmsType type;
  private long date;
  private long sendDate;
  private long threadId;
  private long smsId;
  /**
   * Defaults to true, so non-outgoing messages go to the system SMS table unless this is switched
   * off.
   */
  private boolean useNative = true;
  private boolean isRecommendation;

  public String getBody() {
    return body;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setType(SmsType type) {
    this.type = type;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setUseNative(boolean useNative) {
    this.useNative = useNative;
  }

  public long getDate() {
    return date;
  }

  public void setSmsId(long smsId) {
    this.smsId = smsId;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public void setRecommendation(boolean isRecommendation) {
    this.isRecommendation = isRecommendation;
  }

  public long getSmsId() {
    return smsId;
  }

  public void setSendDate(long sendDate) {
    this.sendDate = sendDate;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public long getSendDate() {
    return sendDate;
  }

  public void setThreadId(long threadId) {
    this.threadId = threadId;
  }

  public long getThreadId() {
    return threadId;
  }

  public String getAddress() {
    return address;
  }

  public SmsType getType() {
    return type;
  }

  public Sms(long smsId) {
    setSmsId(smsId);
    // A threadId of -1 means unknown, so toContentValues omits it; an smsId of -1 likewise makes
    // save insert.
    threadId = -1;
  }

  public Sms(long smsId, long threadId, SmsType type, String address, String sender, long timeStamp, String body) {
    this(smsId);
    setThreadId(threadId);
    setType(type);
    setAddress(address);
    setSender(sender);
    setDate(timeStamp);
    // Both dates start equal; the system table uses sendDate unless it is 0.
    setSendDate(timeStamp);
    setBody(body);
  }

  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();

    // An id of -1 is not yet assigned and is left out, so the provider chooses the id of a new
    // row.
    if (smsId != -1) {
      cv.put("_id", smsId);
    }

    if (threadId != -1) {
      cv.put("thread_id", threadId);
    }

    if (address != null) {
      cv.put("address", address);
    }

    // Zero or negative dates count as unset and are left out.
    if (date > 0) {
      cv.put("date", date);
    }

    if (sendDate > 0) {
      cv.put("sendDate", sendDate);
    }

    if (sender != null) {
      cv.put("sender", sender);
    }

    if (type != null) {
      cv.put("type", type.getCode());
    }

    if (body != null) {
      cv.put("body", body);
    }

    return cv;
  }

  public long save(Context context) {
    if (smsId == -1) {
      insert(context);
    } else {
      update(context);
    }
    // The id stays -1 when insert writes nothing, e.g. a non-outgoing message with useNative off,
    // or a native insert that failed.
    return smsId;
  }

  private void insert(Context context) {
    
    if (type == SmsType.OUTBOX || type == SmsType.SENDING) {
      ContentValues cv = toContentValues();

      // The app provider also receives the recommendation flag and noNative, the inverse of
      // useNative, as 1 or 0.
      cv.put("isRecommendation", isRecommendation ? 1 : 0);
      cv.put("noNative", !useNative ? 1 : 0);

      Uri insertUri = context.getContentResolver().insert(SMSProvider.smsUri, cv);
      // The new id is the last path segment of the returned URI, e.g. a URI ending in /17 gives
      // 17.
      smsId = Long.valueOf(insertUri.getLastPathSegment());
    } else if (useNative) {
      // The comma-separated address list is split, each number is formatted locally, and the list
      // is joined again.
      String[] address = NumberUtil.formatAllLocal(TextUtils.split(getAddress(), ","));
      ContentValues values = new ContentValues();
      if (threadId != -1) {
        values.put(android.provider.Telephony.Sms.THREAD_ID, threadId);
      }
      // The type must be set here, as its code is read without a null check.
      values.put(android.provider.Telephony.Sms.TYPE, getType().getCode());
      values.put(android.provider.Telephony.Sms.ADDRESS, TextUtils.join(",", address));
      // Uses sendDate and falls back to date only when sendDate is 0.
      values.put(android.provider.Telephony.Sms.DATE, getSendDate() == 0 ? getDate() : getSendDate());
      values.put(android.provider.Telephony.Sms.BODY, getBody());
      try {
        Uri insertUri = context.getContentResolver().insert(SmsQueries.smsUri, values);
        smsId = Long.valueOf(insertUri.getLastPathSegment());
        context.getContentResolver().notifyChange(insertUri, null);
        // Observers of the new row and of its thread URI in the app provider are notified.
        context.getContentResolver().notifyChange(ContentUris.withAppendedId(SMSProvider.threadUri, threadId), null);
      } catch (IllegalArgumentException e) {
        // A rejected insert is reported and swallowed; smsId keeps its old value.
        SmsApplication.getInstance().reportCrash(e, "Couldn't save SMS");
      }
    }

  }

  private void update(Context context) {
    // Ids of -2 or lower are rows in the app's provider. A row that is no longer OUTBOX or SENDING
    // is deleted there and inserted again by type, which gives it a new id, or -1 when the insert
    // writes nothing.
    if (smsId <= -2 && type != SmsType.OUTBOX && type != SmsType.SENDING) {
      context.getContentResolver().delete(ContentUris.withAppendedId(SMSProvider.smsUri, smsId), null, null);
      smsId = -1;
      insert(context);
    } else if (smsId <= -2 && (type == SmsType.OUTBOX || type == SmsType.SENDING)) {
      ContentValues cv = toContentValues();

      cv.put("isRecommendation", isRecommendation ? 1 : 0);
      cv.put("noNative", !useNative ? 1 : 0);

      context.getContentResolver().update(ContentUris.withAppendedId(SMSProvider.smsUri, smsId), cv, null, null);
    } else if (useNative) {
      String[] address = NumberUtil.formatAllLocal(TextUtils.split(getAddress(), ","));
      ContentValues values = new ContentValues();
      values.put(android.provider.Telephony.Sms.THREAD_ID, getThreadId());
      values.put(android.provider.Telephony.Sms.TYPE, getType().getCode());
      values.put(android.provider.Telephony.Sms.ADDRESS, TextUtils.join(",", address));
      values.put(android.provider.Telephony.Sms.DATE, getSendDate() == 0 ? getDate() : getSendDate());
      values.put(android.provider.Telephony.Sms.BODY, getBody());
      try {
        context.getContentResolver().update(SmsQueries.smsUri, values, "_id=?", new String[] { String.valueOf(getSmsId()) });
      } catch (IllegalArgumentException e) {
        // A rejected update is reported and swallowed.
        SmsApplication.getInstance().reportCrash(e, "Couldn't update SMS");
      }
    }

  }

}
