package de.sydevia.mobile.android.smslib.provider.sms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import android.provider.Telephony;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.util.Callback;
import de.sydevia.mobile.android.smslib.util.ImmutableEntry;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("deprecation")
public class SMSContentProviderHelper {
	private static final String TAG = "SMSContentProviderHelper";

	public static final String MIME_SMS_CHAT = "vnd.android.cursor.item/sms-chat";
	public static final String MIME_MMS_SMS_CHAT = "vnd.android-dir/mms-sms";
	
	public static final Uri CONTENT_URI_SMS = Telephony.Sms.CONTENT_URI;
	public static final Uri CONTENT_URI_MMS = Telephony.Mms.CONTENT_URI;
	public static final Uri CONTENT_URI_SMS_INBOX = Telephony.Sms.Inbox.CONTENT_URI;
	public static final Uri CONTENT_URI_SMS_CONVERSATIONS = Telephony.Sms.Conversations.CONTENT_URI;
	public static final Uri CONTENT_URI_MMS_INBOX = Telephony.Mms.Inbox.CONTENT_URI;
	public static final Uri CONTENT_URI_MMS_SMS_CONVERSATIONS = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;

	/**
	 * Thread-level rows; PROJECTION_THREADS and PROJECTION_THREADS_RECIPIENTS are read from this
	 * URI.
	 */
	public static final Uri CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE = CONTENT_URI_MMS_SMS_CONVERSATIONS.buildUpon().appendQueryParameter("simple", "true").build();

	/** URI to retrieve list of canonical addresses. */
	public static final Uri CONTENT_URI_MMS_SMS_CANONCIAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-address");
	
	/** URI to lookup/find phone number(s) and their matching contacts */
	public static final Uri CONTENT_URI_PHONE_LOOKUP = Uri.parse("content://com.android.contacts/phone_lookup");
	
	private static final String ORDER_SMS_CONVERSATION = "date DESC";
	private static final String[] PROJECTION_THREADS = new String[] {
		"_id",
		"date",
		"message_count",
		"recipient_ids",
		"snippet", 
		"snippet_cs", 
		"read",
		"has_attachment"
	};
	private static final String[] PROJECTION_MESSAGES = new String[] { 
		"_id", 
		"date", 
		"type", 
		"body", 
	}; 
	private static final String[] PROJECTION_MESSAGE_STATE = new String[] { 
		"_id", 
		"date", 
		"type", 
		"address", 
	}; 
	private static final String[] PROJECTION_THREADS_RECIPIENTS = new String[] {
		"_id", 
		"recipient_ids", 
	};
	
	private static final String SELECTION_SMS_MAPPING = "freemessage_id=?";
	
	/**
	 * androids message table id
	 */
	public static final String _ID = "_id";
	
	/**
	 * thread id used by android. 
	 * Used to identify the
	 * sender
	 */
	public static final String KEY_THREAD_ID = "thread_id";
	
	/**
	 * the date value of the message
	 */
	public static final String KEY_DATE = "date";
	
	/**
	 * message count of the thread
	 */
	public static final String KEY_MESSAGE_COUNT = "message_count";
	
	/**
	 * space separated list of recipient ids
	 */
	public static final String KEY_RECIPIENT_IDS = "recipient_ids";
	
	/**
	 * snippet
	 */
	public static final String KEY_SNIPPET = "snippet";
	
	/**
	 * snippet charset
	 */
	public static final String KEY_SNIPPET_CHARSET = "snippet_cs";
	
	/**
	 * already read or not
	 */
	public static final String KEY_READ = "read";
	
	/**
	 * attachment available
	 */
	public static final String KEY_HAS_ATTACHMENT = "has_attachment";
	
	/**
	 * phone number of the message
	 */
	public static final String KEY_ADDRESS = "address";

	/**
	 * subject
	 */
	public static final String KEY_SUBJECT = "subject";
	
	public static final String KEY_PROTOCOL = "protocol";
	
	/**
	 * message seen
	 */
	public static final String KEY_SEEN = "seen";
	
	/**
	 * service center
	 */
	public static final String KEY_SERVICE_CENTER = "service_center";
	
	/**
	 * message type
	 */
	public static final String KEY_TYPE = "type";
	public static final String KEY_REPLY_PATH_PRESENT = "reply_path_present";
	public static final String KEY_STATUS = "status";
	
	/**
	 * message content
	 */
	public static final String KEY_BODY = "body";
	private static final String KEY_DISPLAY_NAME = "display_name";
	
	/**
	 * These match the platform's outbox (4) and failed (5) message types.
	 */
	public static final int VAL_TYPE_TRANSMITTING = 4;
	public static final int VAL_TYPE_ERROR = 5;

	
	/**
	 * A selection string with its positional arguments, passed together as selection and
	 * selectionArgs.
	 */
	public static class SQLiteClause {
		public String clause; 
		public String[] args; 
	}
	
	/**
	 * Key is the SMS thread id, value the recipient numbers of that thread.
	 */
	public static class ThreadRecipients extends ImmutableEntry<Long, String[]> { 
		private static final long serialVersionUID = 1L;
		
		public ThreadRecipients(Long key, String[] value) {
			super(key, value);
		}
		
		@Override
		public Long getKey() {
			return super.getKey();
		}
		
		@Override
		public String[] getValue() {
			return super.getValue();
		}
	}
	
	/**
	 * Returns a cursor over the SMS mapped to one free message, newest first, or null when no
	 * mapping row exists. The cursor comes from managedQuery, so the activity owns its lifecycle.
	 */
	public static Cursor getCorrespondingSMSMessages(Activity activity, long freemessageID) {
		Cursor smsCursor = null;
		ContentResolver resolver = activity.getContentResolver();
		Cursor mappingCur = resolver.query(FreeMessageProvider.CONTENT_URI_SMS_MAPPING, null, SELECTION_SMS_MAPPING, 
		        new String[] { Long.toString(freemessageID) }, null);
		StringBuilder where = new StringBuilder();
		try {
    		if (mappingCur.moveToFirst()) {
    			String[] whereArgs = new String[mappingCur.getCount()];
    			where.append("" + _ID + " IN (");
    			// Exits only through the break after the last row; the loop writes one placeholder
    			// per mapping row, e.g. three rows give "_id IN (?,?,?)".
    			for (int i = 0; ; i++ ) {
    				long smsID = mappingCur.getLong(mappingCur.getColumnIndex("sms_id"));
    				where.append("?");
    				whereArgs[i] = Long.toString(smsID);
    				if (i + 1 < whereArgs.length) {
    					where.append(",");
    				}
    
    				if (!mappingCur.moveToNext()) {
    					where.append(")");
    					String whereStr = where.toString();
    					smsCursor = activity.managedQuery(CONTENT_URI_SMS, PROJECTION_MESSAGE_STATE, whereStr, whereArgs, ORDER_SMS_CONVERSATION);
    					break;
    				}
    			}
    		}
		} finally {
		    mappingCur.close();
		}
		return smsCursor;
	}
	
	public static int deleteCorrespondingSMSMessage(Context context, long freemessageID) {
		ContentResolver resolver = context.getContentResolver();
		Cursor mappingCur = resolver.query(FreeMessageProvider.CONTENT_URI_SMS_MAPPING, null, SELECTION_SMS_MAPPING, 
				new String[] { Long.toString(freemessageID) }, null);
		int count = 0;
		try {
            if (mappingCur.moveToFirst()) {
                do {
                    long smsID = mappingCur.getLong(mappingCur.getColumnIndex("sms_id"));
                    count += deleteSMSMessage(resolver, smsID);
                } while (mappingCur.moveToNext());
            }
		} finally {
		    mappingCur.close();
		}
		return count;
	}
	
	/**
	 * One placeholder per id. Example: ids 4 and 8 give "_id IN (?,?)" with args {"4","8"}.
	 * Returns the number of rows the provider deleted.
	 */
	public static int deleteSMSMessage(ContentResolver resolver, long... messageID) {
		StringBuilder clause = new StringBuilder("" + _ID);
		String[] msgIds = new String[messageID.length];
		
		clause.append(" IN (");
		for (int i = 0; i < messageID.length; i++ ) {
			clause.append("?");
			
			if (i < messageID.length - 1) {
				clause.append(",");
			}
			
			msgIds[i] = Long.toString(messageID[i]);
		}
		clause.append(")");
		return resolver.delete(CONTENT_URI_SMS, clause.toString(), msgIds);
	}
	
	public static Cursor getCorrespondingSMSThreadExcludeFMSMS(Context context, Cursor freemessageCursor) {
		long smsThreadId = 0;
		int curPos = freemessageCursor.getPosition();
		if (freemessageCursor.moveToFirst()) {
			smsThreadId = getSMSThreadIDFromFreemessageThread(freemessageCursor);
		}
		freemessageCursor.move(curPos);
		
		SQLiteClause excludeFmSms = getNotInClauseSmsMapping(context.getContentResolver());
		
		Uri uriConversation = ContentUris.withAppendedId(CONTENT_URI_SMS_CONVERSATIONS, smsThreadId);
		return context.getContentResolver().query(uriConversation, 
		    PROJECTION_MESSAGES, excludeFmSms.clause, excludeFmSms.args, ORDER_SMS_CONVERSATION);
	}
	
	public static Cursor getCorrespondingSMSThread(Context context, Cursor freemessageCursor) {
		Bundle data = getCorrespondingSMSThread(context, freemessageCursor, new Bundle(3));
		Uri uri = data.getParcelable("loaderUri");
		String where = data.getString("loaderWhere");
		String[] args = data.getStringArray("loaderWhereArgs");
		Cursor c;
		// A null where means no mapped SMS was found, so the whole combined SMS and MMS
		// conversation is read. Otherwise the filter holds SMS ids and runs against the SMS-only
		// conversation.
		if(where == null) {
		  c = context.getContentResolver().query(uri, SmsMmsProjection.PROJECTION, where, args, ORDER_SMS_CONVERSATION);
		} else {
		  long smsThreadId = getSMSThreadIDFromFreemessageThread(freemessageCursor);
	      Uri onlySmsUri = ContentUris.withAppendedId(CONTENT_URI_SMS_CONVERSATIONS, smsThreadId);
		  c = context.getContentResolver().query(onlySmsUri, PROJECTION_MESSAGES, where, args, ORDER_SMS_CONVERSATION);
		}
		return c;
	}
	
	/**
	 * Builds the query for one conversation without the SMS that are mapped to free messages, and
	 * stores it under "loaderUri", "loaderWhere" and "loaderWhereArgs", the keys the two-argument
	 * overload reads back. The thread id comes from the first row and stays 0 when the cursor is
	 * empty.
	 */
	public static Bundle getCorrespondingSMSThread(Context context, Cursor freemessageCursor, Bundle data) {
		long smsThreadId = 0;
		int curPos = freemessageCursor.getPosition();
		ArrayList<Long> fmIDs = new ArrayList<Long>();
		if (freemessageCursor.moveToFirst()) {
			fmIDs.ensureCapacity(freemessageCursor.getCount());
			smsThreadId = getSMSThreadIDFromFreemessageThread(freemessageCursor);
			int idxFmId = freemessageCursor.getColumnIndexOrThrow("_id");
			do {
				Long id = freemessageCursor.getLong(idxFmId);
				fmIDs.add(id);
			} while (freemessageCursor.moveToNext());
		}
		freemessageCursor.move(curPos);
		
		String whereStr = null;
		String[] args = null;
		if(fmIDs.size() > 0) {
		  StringBuilder clause = new StringBuilder(32);
		  args = new String[fmIDs.size()]; 
		  int i = 0;
		  clause.append("freemessage_id IN (");
		  for(Long fmID : fmIDs) {
		    clause.append("?");
		    args[i++] = Long.toString(fmID);
	        if (i < fmIDs.size()) {
	          clause.append(",");
	        }
		  }
		  clause.append(")");
		  whereStr = clause.toString();
		}
		
		// With no free message ids, whereStr and args are still null here, so this query returns
		// every mapping row.
		String[] projection = { "sms_id" };
		Cursor smsFmMapCur = context.getContentResolver().query(
		    FreeMessageProvider.CONTENT_URI_SMS_MAPPING, projection, whereStr, args, null);
		ArrayList<Long> smsIDs = new ArrayList<Long>();
        if (smsFmMapCur.moveToFirst()) {
        	smsIDs.ensureCapacity(smsFmMapCur.getCount());
            int idxSmsId = smsFmMapCur.getColumnIndexOrThrow("sms_id");
            do {
                long id = smsFmMapCur.getLong(idxSmsId);
                smsIDs.add(id);
            } while (smsFmMapCur.moveToNext());
        }
        smsFmMapCur.close();
		
		// The NOT IN clause replaces the freemessage_id clause built above, reusing whereStr and
		// args. Example: sms ids 7 and 9 give "_id NOT IN (?,?)" with args {"7","9"}.
		if(smsIDs.size() > 0) {
		  StringBuilder clause = new StringBuilder(32);
          args = new String[smsIDs.size()]; 
          int i = 0;
          clause.append("_id NOT IN (");
          for(Long smsID : smsIDs) {
            clause.append("?");
            args[i++] = Long.toString(smsID);
            if (i < smsIDs.size()) {
              clause.append(",");
            }
          }
          clause.append(")");
          whereStr = clause.toString();
		} else {
		  // get everything
		  args = null;
          whereStr = null;
		}

		data.putParcelable("loaderUri", ContentUris.withAppendedId(CONTENT_URI_MMS_SMS_CONVERSATIONS, smsThreadId));
		data.putString("loaderWhere", whereStr);
		data.putStringArray("loaderWhereArgs", args);
		
		return data;
	}
	
	/**
	 * Moves the cursor to its first row before reading, so the caller's position is lost. Throws
	 * if the column sms_thread_id is missing.
	 */
	public static long getSMSThreadIDFromFreemessageThread(final Cursor freemessageCursor) {
		freemessageCursor.moveToFirst();
		return freemessageCursor.getLong(freemessageCursor.getColumnIndexOrThrow("sms_thread_id"));
	}
	
	/**
	 * Runs the synchronous overload on a new thread. The callback is invoked on that background
	 * thread, not on the caller's thread.
	 */
	public static void updateSmsThreadFreemessageThreadMapping(final Context context, final Callback<Void> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateSmsThreadFreemessageThreadMapping(context);
				callback.doCallback(null);
			}
		}).start();
	}
	
	/**
	 * Returns -1 when no mapping exists for the free message thread.
	 */
	public static long getSMSThreadIDFromFreemessageThread(ContentResolver resolver, long fmThreadId) {
		Cursor cur = resolver.query(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, new String[] { 
				"sms_thread_id" 
			},
			"freemessage_thread_id=?", 
			new String[] { Long.toString(fmThreadId) }, null);
		try {
			if (!cur.moveToFirst()) {
				return -1;
			}
			return cur.getLong(0);
		} finally {
			cur.close();
		}
	}
	
	/**
	 * Brings the stored SMS thread to free message thread mapping in line with both providers. A
	 * pair is added when the id derived from an SMS thread's numbers equals an existing free
	 * message thread id. It is removed when its free message thread no longer exists. Any
	 * exception is only logged, so a failure can leave deletions done and insertions not.
	 */
	public static void updateSmsThreadFreemessageThreadMapping(Context context) {
		ContentResolver resolver = context.getContentResolver();
		try {
			ArrayList<ImmutableEntry<Long, Long>> oldMappings = new ArrayList<ImmutableEntry<Long, Long>>();
			Cursor cur = resolver.query(
					FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING,
					null, null, null, null);
			try {
				if (cur.moveToFirst()) {
					oldMappings.ensureCapacity(cur.getCount());
					int idxSmsThreadId = cur.getColumnIndex("sms_thread_id");
					int idxFmThreadId = cur.getColumnIndex("freemessage_thread_id");
					do {
						Long smsThreadId = cur.getLong(idxSmsThreadId);
						Long fmThreadId = cur.getLong(idxFmThreadId);
						oldMappings.add(new ImmutableEntry<Long, Long>(smsThreadId, fmThreadId));
					} while (cur.moveToNext());
				}
			} finally {
				cur.close();
			}
			
			ArrayList<Long> fmThreads = new ArrayList<Long>();
			Cursor fmThreadCur = resolver.query(
					FreeMessageProvider.CONTENT_URI_THREAD, new String[] { "thread_id" }, null, null, null);
			try {
				if (fmThreadCur.moveToFirst()) {
					fmThreads.ensureCapacity(fmThreadCur.getCount());
					int idxFmThreadId = fmThreadCur.getColumnIndex("thread_id");
					do {
						Long threadId = fmThreadCur.getLong(idxFmThreadId);
						fmThreads.add(threadId);
					} while (fmThreadCur.moveToNext());
				}
			} finally {
				fmThreadCur.close();
			}
			
			List<ThreadRecipients> smsThreads = getAllConverstations(resolver);
			ArrayList<ImmutableEntry<Long, Long>> newMappings = new ArrayList<ImmutableEntry<Long, Long>>(smsThreads.size());
			Log.v(TAG, "have sms threads (" + smsThreads.size() + ")");
			for (ThreadRecipients smsThreadRecipient : smsThreads) {
				String[] rec = smsThreadRecipient.getValue();
				// Same derivation as getFreemesageThreadId, so both find the same free message
				// thread for the same numbers.
				long threadId = StringUtils.generateID(NumberUtil.normalizeNumber(rec));
				if (rec.length == 0) {
					Log.v(TAG, "    skip this entry");
					continue;
				}
				if (fmThreads.contains(threadId)) {
					newMappings.add(new ImmutableEntry<Long, Long>(smsThreadRecipient.getKey(), threadId));
				}
			}
			
			ArrayList<ContentValues> addMappings = new ArrayList<ContentValues>(smsThreads.size());
			for (ImmutableEntry<Long, Long> newMapping : newMappings) {
				// contains compares with equals, so ImmutableEntry equality decides which pairs
				// count as already stored.
				if (!oldMappings.contains(newMapping)) {
					 ContentValues cv = new ContentValues();
					 cv.put("sms_thread_id", newMapping.getKey());
					 cv.put("freemessage_thread_id", newMapping.getValue());
					 addMappings.add(cv);
				}
			}
			
			ArrayList<ImmutableEntry<Long, Long>> removeMappings = new ArrayList<ImmutableEntry<Long, Long>>(smsThreads.size());
			for (ImmutableEntry<Long, Long> oldMapping : oldMappings) {
				// Only the free message side is checked; a pair whose SMS thread is gone is kept.
				if (!fmThreads.contains(oldMapping.getValue())) {
					removeMappings.add(oldMapping);
				}
			}
			for (ImmutableEntry<Long, Long> remove : removeMappings) {
				resolver.delete(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, 
						"sms_thread_id=? AND freemessage_thread_id=?", 
						new String[] { Long.toString(remove.getKey()), Long.toString(remove.getValue()) });
			}
			resolver.bulkInsert(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, addMappings.toArray(new ContentValues[addMappings.size()]));
			
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
	
	/**
	 * get all "conversations" (to which a direct message can be sent) FROM SMS provider
	 */
	public static List<ThreadRecipients> getAllConverstations(ContentResolver resolver) {
		Uri sAllThreadsUri = CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE;
		Cursor cur = resolver.query(sAllThreadsUri, PROJECTION_THREADS_RECIPIENTS, null, null, ORDER_SMS_CONVERSATION);
		ArrayList<ThreadRecipients> list = new ArrayList<ThreadRecipients>();
		HashMap<Long, String> idCache = new HashMap<Long, String>();
		try {
			if (cur.moveToFirst()) {
				int colIdxID = cur.getColumnIndex("_id");
				do {
					long threadId = Long.valueOf(cur.getLong(colIdxID));
					String[] nums = getRecipientNumbersFromConverstation(cur, resolver, idCache);
					if (nums.length == 0) {
						continue;
					}
					ThreadRecipients tr = new ThreadRecipients(threadId, nums);
					list.add(tr);
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
		return list;
	}
	
	/**
	 * get all "conversations" (to which a direct message can be sent) FROM SMS provider
	 * 		but with all information (like content provider)
	 * dont forget to call close() after usage!
	 */
	public static Cursor getAllCompleteConverstations(ContentResolver resolver) {
		return getCompleteConverstation(resolver, null);
	}
	
	/**
	 * get all "conversations" (with complete set of information) FROM SMS provider
	 * dont forget to call close() after usage!
	 */
	public static Cursor getCompleteConverstation(ContentResolver resolver, Long threadId) {
		return getCompleteConverstation(resolver, threadId, null);
	}
	
	/**
	 * Returns null when both a thread id and a where clause are given.
	 */
	public static Cursor getCompleteConverstation(ContentResolver resolver, Long threadId, SQLiteClause whereClause) {
		if (threadId != null) {
			if (whereClause == null) {
				return resolver.query(CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE, PROJECTION_THREADS, "" + _ID + "=?", new String[] { Long.toString(threadId) }, ORDER_SMS_CONVERSATION);
			}
			return null;
		} else {
			// without a where clause all conversations are queried
			return resolver.query(CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE, PROJECTION_THREADS,
					whereClause != null ? whereClause.clause : null,
					whereClause != null ? whereClause.args : null, ORDER_SMS_CONVERSATION);
		}
	}
	
	public static Cursor getCompleteConverstationExcludeFreemessage(ContentResolver resolver, long smsThreadId) {
		return resolver.query(CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE, PROJECTION_THREADS, "" + _ID + "=?", new String[] { Long.toString(smsThreadId) }, ORDER_SMS_CONVERSATION);
	}
	
	/**
	 * get numbers corresponding to one Conversation.
	 */
	public static String[] getRecipientNumbersFromConverstation(Cursor cursor, ContentResolver resolver, HashMap<Long, String> idCache) {
		// recipient_ids is a space separated list of canonical address ids. Each is replaced by
		// its number, or by an empty string when no address row matches. A non-numeric id makes
		// Long.parseLong throw.
		String[] rec = TextUtils.split(cursor.getString(cursor.getColumnIndex(KEY_RECIPIENT_IDS)), " ");
		for (int i = 0; i < rec.length; i++) {
			long id = Long.parseLong(rec[i]);
			String num;
			if (idCache != null && (num = idCache.get(id)) == null) {
				num = getNumber(resolver, id);
				idCache.put(id, num);
			} else {
				num = getNumber(resolver, id);
			}
			rec[i] = num;
		}
		return rec;
	}
	
	public static String[] getRecipientNumbersFromConverstation(Cursor cursor, ContentResolver resolver) {
		return getRecipientNumbersFromConverstation(cursor, resolver, null);
	}
	
	/**
	 * get numbers corresponding to one Conversation.
	 */
	public static String[] getRecipientNumbersFromConversation(ContentResolver resolver, long threadId) {
		return getRecipientNumbersFromConversation(resolver, ContentUris.withAppendedId(CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE, threadId));
	}
	
	/**
	 * get numbers corresponding to one Conversation.
	 */
	public static String[] getRecipientNumbersFromConversation(ContentResolver resolver, Uri threadUri) {
		String[] ss = null;
		Cursor cursor = resolver.query(threadUri, new String[] {
				SMSContentProviderHelper.KEY_RECIPIENT_IDS
			}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					ss = SMSContentProviderHelper.getRecipientNumbersFromConverstation(cursor, resolver);
				}
			} finally {
				cursor.close();
			}
		}
		return ss;
	}
	
	public static Cursor getMessage(ContentResolver resolver, long id) {
		Uri uri = ContentUris.withAppendedId(CONTENT_URI_SMS_CONVERSATIONS, id);
		// Type 3 is the draft value of the telephony type column.
		return resolver.query(uri, null, "type=?", new String[] { "3" }, null);
	}
	
	/**
	 * Returns an empty string when no canonical address has this id. If E.164 normalisation
	 * throws, the number as read is returned instead.
	 */
	public static String getNumber(ContentResolver resolver, long id) {
		Uri uri = ContentUris.withAppendedId(CONTENT_URI_MMS_SMS_CANONCIAL_ADDRESSES, id);
		Cursor cur = resolver.query(uri, null, null, null, null);
		String number = "";
		if (cur.moveToFirst()) {
			try {
				number = cur.getString(0);
				number = NumberUtil.normalizeNumberE164(number);
			} catch (Exception e) {
				// keep the number read so far
				return number;
			} finally {
				cur.close();
			}
		} else {
			cur.close();
		}
		return number;
	}
	
	/**
	 * Falls back to the given number when it is empty, the resolver is null, no contact matches or
	 * the contact has no name.
	 */
	public static String getDisplayName(ContentResolver resolver, String aNumber) {
		if (TextUtils.isEmpty(aNumber) || resolver == null) {
			return aNumber;
		}
		
		String[] CONTACT_PROJECTION = new String[] {
				KEY_DISPLAY_NAME
			};
		// The number is encoded because it becomes a path segment and may hold characters such as
		// '+'.
		Uri uriPerson = Uri.withAppendedPath(CONTENT_URI_PHONE_LOOKUP, Uri.encode(aNumber));
		Cursor cursor = resolver.query(uriPerson, CONTACT_PROJECTION, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				String name = cursor.getString(0);
				if (!TextUtils.isEmpty(name)) {
					return name;
				}
			}
		} finally {
			cursor.close();
		}
		return aNumber;
	}
	
	public static String getDisplayName(ContentResolver resolver, long id) {
		return getDisplayName(resolver, getNumber(resolver, id));
	}
	
	public static HashSet<Long> getExcludedSmsIDs(ContentResolver resolver, long smsThreadID) {
		String[] proj = new String[] { "_id" };
		String[] selArgs = new String[0];
		resolver.query(CONTENT_URI_SMS_CONVERSATIONS, proj, "", selArgs, null);
		HashSet<Long> set = new HashSet<Long>();
		return set;
	}
	
	public static SQLiteClause getNotInClauseSmsMapping(ContentResolver resolver) {
		return getInOrNotInClauseSmsMapping(resolver, false);
	}
	
	public static SQLiteClause getInClauseSmsMapping(ContentResolver resolver) {
		return getInOrNotInClauseSmsMapping(resolver, true);
	}
	
	/**
	 * Builds "_id IN (...)" or "_id NOT IN (...)" over every sms_id in the mapping table, one
	 * placeholder per row. Example: two rows give "_id NOT IN (?,?)". With no rows the clause is
	 * an empty string and args an empty array.
	 */
	private static SQLiteClause getInOrNotInClauseSmsMapping(ContentResolver resolver, boolean inOrNotIn) {
		Cursor smsFmMapCur = resolver.query(FreeMessageProvider.CONTENT_URI_SMS_MAPPING, null, null, null, null);
		StringBuilder where = new StringBuilder();
		SQLiteClause clause = new SQLiteClause();
		try {
            if (smsFmMapCur.moveToFirst()) {
                clause.args = new String[smsFmMapCur.getCount()];
                where.append("_id");
                where.append(inOrNotIn ? " IN " : " NOT IN ");
                where.append("(");
                int idxSmsId = smsFmMapCur.getColumnIndexOrThrow("sms_id");
                int i = 0;
                while (true) {
                    long id = smsFmMapCur.getLong(idxSmsId);
                    clause.args[i++] = Long.toString(id);
                    where.append("?,");
                    if (!smsFmMapCur.moveToNext()) {
                        break;
                    }
                }
                where.deleteCharAt(where.length() - 1);
                where.append(")");
            } else {
            	clause.args = new String[] { };
            }
		} finally {
            if (smsFmMapCur != null) {
                smsFmMapCur.close();
            }
		}
		Log.d(TAG, "getInOrNotInClauseSmsMapping " + where.toString() + " " + Arrays.toString(clause.args));
		clause.clause = where.toString();
		return clause;
	}
	
	/**
	 * Counts inbox SMS with read=0; 0 when the provider returns no cursor.
	 */
	public static int getSMSUnreadCount(ContentResolver contentResolver) {
		Cursor c = contentResolver.query(CONTENT_URI_SMS_INBOX, 
		    new String[] { SMSContentProviderHelper.KEY_READ }, SMSContentProviderHelper.KEY_READ + "=?", new String[] {"0"}, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
	
	public static String getSenderFromSmsConversation(ContentResolver resolver, Uri conversation) {
	    String s = null;
        String[] projection = new String[] { SMSContentProviderHelper.KEY_ADDRESS };
        Cursor c = resolver.query(conversation, projection, null, null, null);
        if(c != null) {
          try {
            if(c.moveToFirst()) {
              s = c.getString(0);
            }
          } finally {
            c.close();
          }
        }
        return s;
	}
	
	public static int getSMSUnreadDistinctSenders(ContentResolver resolver) {
	    // The DISTINCT prefix in the projection yields one row per unread sender address, so the
	    // count is the number of distinct senders.
	    String[] projection = new String[] { "DISTINCT " + SMSContentProviderHelper.KEY_ADDRESS };
	    String[] selArgs = new String[] {"0"};
	    Cursor c = resolver.query(CONTENT_URI_SMS_INBOX, projection, SMSContentProviderHelper.KEY_READ + "=?", selArgs, null);
	    if (c == null) {
	      return 0;
	    }
	    try {
	      return c.getCount();
	    } finally {
	      c.close();
	    }
	}
	
	public static String getSMSUnreadSenderNumber(ContentResolver resolver) {
      String s = null;
      String[] projection = new String[] { "DISTINCT " + SMSContentProviderHelper.KEY_ADDRESS };
      String[] selArgs = new String[] {"0"};
      Cursor c = resolver.query(CONTENT_URI_SMS_INBOX, projection, SMSContentProviderHelper.KEY_READ + "=?", selArgs, null);
      if(c != null) {
        try {
          // A number is returned only when exactly one distinct sender has unread SMS; otherwise
          // null.
          if(c.getCount() == 1 && c.moveToFirst()) {
            s = c.getString(0);
          }
        } finally {
          c.close();
        }
      }
      return s;
    }
	
	/**
	 * Returns the conversation URI of the first inbox SMS from this address, or null when the
	 * address is empty or nothing matches.
	 */
	public static Uri getThreadUriFromInboxBySender(final ContentResolver resolver, final String senderAddress) {
	    String[] projection = new String[] {
           SMSContentProviderHelper.KEY_THREAD_ID
        };
	    Uri uri = null;
	    if(!TextUtils.isEmpty(senderAddress)) {
	      String[] selArgs = new String[] {senderAddress};
          Cursor c = resolver.query(CONTENT_URI_SMS_INBOX, projection, SMSContentProviderHelper.KEY_ADDRESS + "=?", selArgs, null);
          if(c != null) {
            try {
              if(c.moveToFirst()) {
                uri = ContentUris.withAppendedId(CONTENT_URI_MMS_SMS_CONVERSATIONS, c.getLong(0));
              }
            } finally {
              c.close();
            }
          }
	    }
	    return uri;
	}
	
	/**
	 * gets the sms message id of a received message given by the arguments
	 * @param contentResolver 
	 * @param messageBody
	 * @param fromAddress
	 * @param timestamp
	 * @return SMS message id; -1, if no message found
	 */
	public static long getSmsId(final ContentResolver contentResolver, final String messageBody, 
	      final String fromAddress, final long timestamp) {
		
		// Matches address and body exactly and accepts any date at or after the timestamp. With no
		// sort order, which of several matches is returned is up to the provider.
		Cursor readFstSms = contentResolver.query(CONTENT_URI_SMS_INBOX, 
				new String[] {SMSContentProviderHelper._ID},
				SMSContentProviderHelper.KEY_ADDRESS + "=? AND " + SMSContentProviderHelper.KEY_BODY + "=? AND " + SMSContentProviderHelper.KEY_DATE + ">=?", 
				new String[] {fromAddress, messageBody, Long.toString(timestamp)}, null);
		if(readFstSms != null) {
			try {
				if(readFstSms.moveToFirst()) {
					long id = readFstSms.getLong(readFstSms.getColumnIndexOrThrow(SMSContentProviderHelper._ID));
					return id;
				} 
			} finally {
			    readFstSms.close();
			}
		}
		return -1;
	}
	
	/**
	 * Returns false only when update throws; an update that touches no row still reports true.
	 */
	public static boolean markSmsAsRead(final ContentResolver contentResolver, final long smsId) {
		boolean success = true;
		try {
			ContentValues values = new ContentValues();
			values.put(SMSContentProviderHelper.KEY_READ, 1);
			Uri smsUri = ContentUris.withAppendedId(SMSContentProviderHelper.CONTENT_URI_SMS_INBOX, smsId);
			contentResolver.update(smsUri, values, null, null);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	public static String getSenderFromThread(ContentResolver resolver, long thid) {
		Cursor c = resolver.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, "_id = " + thid, null, null);
		String phoneNumber = null;
		if(c.moveToNext()){
			phoneNumber = c.getString(3);
		}
		c.close();
		c = resolver.query(Uri.parse("content://mms-sms/canonical-addresses"), null, "_id = " + phoneNumber, null, null);
		if(c.moveToNext()){
			Log.v(thid+" second = > " ,c.getString(1));
			phoneNumber = c.getString(1);
			// Strips dashes, parentheses and spaces. Example: "(030) 12-34" becomes "0301234".
			phoneNumber = phoneNumber.replaceAll("[-() ]", "");
		}
		c.close();
		return phoneNumber;
	}
	
	/**
	 * Returns the free message thread id derived from the normalised numbers if such a thread
	 * exists, otherwise null.
	 */
	public static Long getFreemesageThreadId(Context context, String[] to) {
		Long result = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor fmThreadCur = resolver.query(
				FreeMessageProvider.CONTENT_URI_THREAD, new String[] { "thread_id" }, null, null, null);
		String rec4ThreadId[] = NumberUtil.normalizeNumber(to);
		long fmThreadId = StringUtils.generateID(rec4ThreadId);
		try {
			if (fmThreadCur.moveToFirst()) {
				int idxFmThreadId = fmThreadCur.getColumnIndex("thread_id");
				do {
					long threadId = Long.valueOf(fmThreadCur.getLong(idxFmThreadId));
					if(threadId == fmThreadId) return threadId;
				} while (fmThreadCur.moveToNext());
			}
		} finally {
			fmThreadCur.close();
		}
		return result;
	}
}
