/*
 * Loads the phone's conversation threads asynchronously and turns each row into a cached
 * ThreadObject that is handed to the callback. A plain refresh runs a single threads query and
 * finishes in onQueryComplete. The exclude variant chains three queries: threads, then thread-id
 * mappings from FreeMessageProvider, then all local SMS. One SparseArray cookie carries the
 * cursors from step to step, so the last step sees all three. The threads and local SMS cursors
 * stay open and observed, so later changes reach the callback through notifyDataChanged until
 * release() closes them.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.mms.ui.MessageUtils;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * this helper class queries for threads with the latest message send or received
 * it listens to changes of the loaded sms cursors and notifies the callback
 */
@Deprecated
final class ConversationThreadsAccess extends AsyncQueryHandler {
  private static final String TAG = "ConversationThreadsAccess";
  /**
   * Tokens tell onQueryComplete which step a result belongs to; 1, 2 and 3 run in that order as
   * one chain, while 0 is a single query.
   */
  private static final int TOKEN_UPDATE_ALL_CONVERSATIONS = 0;
  private static final int TOKEN_UPDATE_EXCLUDE_FREEMESSAGE = 1;
  private static final int TOKEN_GET_FREEMESSAGE_MAPPINGS = 2;
  private static final int TOKEN_GET_LOCAL_SMS = 3;
  /**
   * Columns read from the local SMS provider to add the messages stored there to a thread's count,
   * date and snippet.
   */
  private static final String[] SMS_LOCAL_PROJECTION = {
      "thread_id", "date", "sendDate", "body" };

  /**
   * The reading methods look these columns up by name, so the index comments are informative only.
   */
  private static final String[] ALL__THREADS__PROJECTION = {
      "_id", // 0
      "date", // 1
      "message_count", // 2
      "recipient_ids", // 3
      "snippet", // 4
      "snippet_cs", // 5
      "read", // 6
      "has_attachment", // 7
      "type"
      };

  /**
   * Keys into the cookie SparseArray of the exclude chain; onQueryComplete stores with the
   * literals 1, 2 and 3, which must keep matching these values.
   */
  private static final int COOKIE_FREEMESSAGE_CURSOR = 1;
  private static final int COOKIE_SMS_NATIVE_CURSOR = 2;
  private static final int COOKIE_SMS_LOCAL_CURSOR = 3;

  /**
   * ThreadObjects by thread id string, reused across refreshes so the same objects are updated;
   * nothing in this class removes entries.
   */
  private final HashMap<String, ThreadObject> myKnownConversations =
      new HashMap<String, ThreadObject>();

  /**
   * Threads cursor from the latest refresh, kept open while observed and closed when bindSMS
   * replaces it.
   */
  private Cursor cursorSMS;

  /**
   * Local SMS cursor from the latest exclude refresh, observed for content and dataset changes
   * until bindLocalSMS replaces it.
   */
  private Cursor cursorLocalSMS;
  private final IConversationThreadsCallback mCallback;
  private DataObserver datasetObserver;
  private ContentObserver contentObserver;

  private final ContentResolver mContentResolver;

  /**
   * @deprecated
   */
  @Deprecated
  private final Data mData;

  // Context is needed to get localized strings
  private Context mContext;

  /**
   * @param aContext
   *          context are used to fetch <code>ContentResolver</code>
   * @param aCallback
   *          callback
   * @param aData
   *          unused
   */
  @Deprecated
  public ConversationThreadsAccess(Context aContext,
      IConversationThreadsCallback aCallback, Data aData) {
    super(aContext.getContentResolver());
    mContentResolver = aContext.getContentResolver();
    mCallback = aCallback;
    mData = null;
    mContext = aContext;
    datasetObserver = new DataObserver();
    // Handler() binds to the constructing thread's Looper, so observer callbacks run there and
    // construction needs a thread with a Looper.
    contentObserver = new ContentObserver(new Handler());
  }

  /**
   * @param aContext
   *          context are used to fetch <code>ContentResolver</code>
   * @param aCallback
   *          callback
   */
  public ConversationThreadsAccess(Context aContext, IConversationThreadsCallback aCallback) {
    super(aContext.getContentResolver());
    mContentResolver = aContext.getContentResolver();
    mCallback = aCallback;
    mData = null;
    mContext = aContext;
    datasetObserver = new DataObserver();
    contentObserver = new ContentObserver(new Handler());
  }

  /**
   * refresh or start to load all threads
   */
  public final void queryAllConversations() {
    queryConversationsWithOptionalWhereClause(null, null);
  }

  public void queryAllConversationsExcludeFreemessage() {
    queryConversationsWithOptionalWhereClause(null, null,
        TOKEN_UPDATE_EXCLUDE_FREEMESSAGE);
  }

  /**
   * refresh or start loading the thread with the given thread id
   * 
   * @param aThreadId
   */
  public final void querySingleConversation(long aThreadId) {
    queryConversationsWithOptionalWhereClause("_id=?",
        new String[] { Long.toString(aThreadId) });
  }

  /**
   * refresh or start loading the thread with the given thread id
   * 
   * @param aThreadId
   */
  public final void querySingleConversationExcludeFreemessage(long aThreadId) {
    queryConversationsWithOptionalWhereClause("_id=?",
        new String[] { Long.toString(aThreadId) }, TOKEN_UPDATE_EXCLUDE_FREEMESSAGE);
  }

  private void queryConversationsWithOptionalWhereClause(String aWhereClause,
      String[] aWhereArgs, int queryToken) {

    // A query starts only if the provider resolves a type for the conversations URI; otherwise
    // nothing happens and neither updateThreads nor notifyDone is called.
    if (mContentResolver
        .getType(SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS) != null) {
      // A fresh cookie per refresh, which the exclude chain fills with each step's cursor; the
      // plain token ignores it.
      SparseArray<Cursor> cookie = new SparseArray<Cursor>();
      startQuery(queryToken, cookie,
          SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS_SIMPLE,
          ALL__THREADS__PROJECTION, aWhereClause, aWhereArgs, "date DESC");
    }
  }

  private void queryConversationsWithOptionalWhereClause(String aWhereClause,
      String[] aWhereArgs) {
    queryConversationsWithOptionalWhereClause(aWhereClause, aWhereArgs,
        TOKEN_UPDATE_ALL_CONVERSATIONS);
  }

  /**
   * notifyDone runs once per refresh, after the final step of the query chain.
   */
  @Override
  protected void onQueryComplete(int aTokenId, Object cookie, Cursor aCursor) {
    super.onQueryComplete(aTokenId, cookie, aCursor);
    switch (aTokenId) {
      case TOKEN_UPDATE_ALL_CONVERSATIONS:
        if (aCursor != null) {
          updateConversations(aCursor);
        }
        break;

      case TOKEN_UPDATE_EXCLUDE_FREEMESSAGE:

        // The threads cursor goes under key 2, COOKIE_SMS_NATIVE_CURSOR; the next step starts even
        // when this query returned null.
        if (aCursor != null) {
          ((SparseArray<Cursor>) cookie).put(2, aCursor);
        }
        startQuery(TOKEN_GET_FREEMESSAGE_MAPPINGS, cookie,
            FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING,
            new String[] { "sms_thread_id" }, null, null, null);
        break;

      case TOKEN_GET_FREEMESSAGE_MAPPINGS:
        if (aCursor != null) {
          ((SparseArray<Cursor>) cookie).put(1, aCursor);
        }
        // Local SMS rows are loaded unfiltered and matched to threads in memory.
        startQuery(TOKEN_GET_LOCAL_SMS, cookie, SMSProvider.CONTENT_URI,
            SMS_LOCAL_PROJECTION, null, null, null);
        break;

      case TOKEN_GET_LOCAL_SMS:
        if (aCursor != null) {
          ((SparseArray<Cursor>) cookie).put(3, aCursor);
        }
        // All three steps are done; any of the cursors may be absent from the cookie.
        updateConversationsExcludeFreemessage((SparseArray<Cursor>) cookie);
        break;

    }

    // notifyDone follows the plain query and the last step of the chain, even when its cursor was
    // null; intermediate steps don't signal it.
    if (aTokenId == TOKEN_UPDATE_ALL_CONVERSATIONS || aTokenId == TOKEN_GET_LOCAL_SMS) {
      mCallback.notifyDone();
    }
  }

  private void updateConversationsExcludeFreemessage(SparseArray<Cursor> cookiedCursors) {
    Cursor aMessageThreads = cookiedCursors.get(COOKIE_SMS_NATIVE_CURSOR);
    Cursor smsThreadMappings = cookiedCursors.get(COOKIE_FREEMESSAGE_CURSOR);
    Cursor smsLocal = cookiedCursors.get(COOKIE_SMS_LOCAL_CURSOR);
    // The threads cursor stays open as the observed cursorSMS, while the mappings cursor below is
    // closed after reading.
    bindSMS(aMessageThreads);
    // Thread ids listed by the mapping provider; a thread found here is left out of the result.
    HashSet<Long> mappings = new HashSet<Long>();

    if (smsThreadMappings != null) {
      try {
        if (smsThreadMappings.moveToFirst()) {
          int idxSmsThreadID = smsThreadMappings.getColumnIndex("sms_thread_id");
          do {
            long smsMappingThreadId = smsThreadMappings.getLong(idxSmsThreadID);
            mappings.add(smsMappingThreadId);
          } while (smsThreadMappings.moveToNext());
        }
      } finally {
        // we dont need to leave the cursor open
        smsThreadMappings.close();
      }
    }
    List<ThreadObject> converstations = getConversationThreadsExcludeFreemessage(aMessageThreads,
        smsLocal, mappings);
    try {
      mCallback.updateThreads(converstations);
    } catch (Exception e) {

    }
  }

  /**
   * An exception from binding, reading or the callback is logged and swallowed, so one bad row
   * drops the whole update.
   */
  private void updateConversations(Cursor aMessageThreads) {
    try {
      bindSMS(aMessageThreads);
      mCallback.updateThreads(getConversationThreads(aMessageThreads));
    } catch (Exception e) {
      Log.e(TAG, "updateConversations", e);

    }
  }

  /**
   * For each thread row it scans every local SMS row, so the cost is threads times local rows.
   * Matching local messages raise the count, and the newest one can supply the date and snippet.
   * Example: thread 7 has message_count 3 and date 1000, and local rows for 7 have later times
   * 1500 and 900. The count becomes 5, the last update becomes max(1000, 1500) = 1500, and the
   * 1500 row's body is the snippet candidate.
   */
  private List<ThreadObject> getConversationThreadsExcludeFreemessage(Cursor aMessageThreads,
      Cursor smsLocal, HashSet<Long> smsThreadMappings) {
    ArrayList<ThreadObject> conversations = new ArrayList<ThreadObject>();
    Log.d(TAG, "getConversationThreadsExcludeFreemessage");

    // The local cursor is bound for observation and is also walked below, which moves its
    // position.
    bindLocalSMS(smsLocal);
    if ((aMessageThreads != null) && (aMessageThreads.moveToFirst())) {
      conversations.ensureCapacity(aMessageThreads.getCount());
      final int idxID = aMessageThreads.getColumnIndex("_id");
      final int idxMessageCount = aMessageThreads
          .getColumnIndex("message_count");
      final int idxMessageSnippet = aMessageThreads
          .getColumnIndex("snippet");
      final int idxMessageSnippetCs = aMessageThreads
          .getColumnIndex("snippet_cs");
      final int idxMessageDate = aMessageThreads
          .getColumnIndex("date");
      final int idxMessageRec = aMessageThreads
          .getColumnIndex("recipient_ids");
      int idxHasAttachment = aMessageThreads.getColumnIndex(
          "has_attachment");
      do {
        long thread_id = aMessageThreads.getLong(idxID);
        // The conversation is fetched and cached before the mapping check, so skipped threads
        // still get an entry in myKnownConversations.
        ThreadObject conversation = getOrCreateConversation(Long.toString(thread_id));

        // With no matching local rows these stay 0, empty and 0, so the thread's own values are
        // used.
        long smsLocalDate = 0;
        String smsLocalLastMsg = "";
        int smsLocalCount = 0;
        if (smsLocal != null && smsLocal.moveToFirst()) {
          do {
            long smsLocalThreadID = smsLocal.getLong(smsLocal.getColumnIndex("thread_id"));
            if (thread_id == smsLocalThreadID) {
              long date = smsLocal.getLong(smsLocal.getColumnIndex("date"));
              long sendDate = smsLocal.getLong(smsLocal.getColumnIndex("sendDate"));
              // A local message counts by the later of its received and sent times.
              date = Math.max(date, sendDate);
              if (smsLocalDate < date) {
                smsLocalDate = date;
                smsLocalLastMsg = smsLocal.getString(smsLocal
                    .getColumnIndex("body"));
              }
              smsLocalCount++;
            }
          } while (smsLocal.moveToNext());
        }
        // Skipped threads are neither updated nor added to the list.
        if (smsThreadMappings.contains(thread_id)) {
          Log.d(TAG, "skip sms-thread-id #" + thread_id);
        } else {
          int msg_count = aMessageThreads.getInt(idxMessageCount);
          conversation.setNumberOfMessages(msg_count + smsLocalCount);
          try {
            long date = aMessageThreads.getLong(idxMessageDate);
            conversation.setLastUpdate(Math.max(date, smsLocalDate));
          } catch (Exception e) {

          }
          String snippet = MessageUtils.cleanseMmsSubject(mContext, MessageUtils
              .extractEncStrFromCursor(aMessageThreads, idxMessageSnippet, idxMessageSnippetCs));

          if (TextUtils.isEmpty(snippet)) {
            snippet = mContext.getString(R.string.no_subject);
          }
          int hasAttachment = aMessageThreads.getInt(idxHasAttachment);

          // Ties go to the local body: it is used when the stored last update is not newer than
          // the newest local message.
          if (conversation.getLastUpdateMillis() <= smsLocalDate) {
            conversation.setMessageSnippet(smsLocalLastMsg);
          } else {
            conversation.setMessageSnippet(snippet);
          }

          String recipient_ids = aMessageThreads.getString(idxMessageRec);
          if (!TextUtils.isEmpty(recipient_ids)) {
            // Each space-separated token must parse as a long; Long.valueOf throws
            // NumberFormatException otherwise.
            String[] recList = recipient_ids.split(" ");

            for (String recipient_id : recList) {
              conversation.addConversationPartnerById(Long.valueOf(recipient_id));
            }
          }

          conversations.add(conversation);
          conversation.setDraftMessage(false);
          conversation.setHasAttachment(hasAttachment != 0);
        }
      } while (aMessageThreads.moveToNext());
    }

    return conversations;
  }

  /**
   * Column indexes are looked up by name for each row. Unlike the exclude path, the last update
   * only moves forward. Example: a cached value of 2000 and a row date of 1500 keep 2000.
   */
  private List<ThreadObject> getConversationThreads(Cursor aMessageThreads) {
    ArrayList<ThreadObject> conversations = new ArrayList<ThreadObject>();
    // The caller passes a non-null cursor; an empty one yields an empty list.
    if (aMessageThreads.moveToFirst()) {
      conversations.ensureCapacity(aMessageThreads.getCount());

      int idxMessageSnippet = aMessageThreads.getColumnIndex("snippet");
      int idxMessageSnippetCs = aMessageThreads
          .getColumnIndex("snippet_cs");
      do {
        String thread_id = aMessageThreads
            .getString(aMessageThreads.getColumnIndex("_id"));
        ThreadObject conversation = getOrCreateConversation(thread_id);

        String msg_count = aMessageThreads.getString(aMessageThreads
            .getColumnIndex("message_count"));
        conversation.setNumberOfMessages(msg_count);

        String snippet = MessageUtils.cleanseMmsSubject(mContext, MessageUtils
            .extractEncStrFromCursor(aMessageThreads, idxMessageSnippet, idxMessageSnippetCs));

        if (TextUtils.isEmpty(snippet)) {
          // Use current context so string is properly localized.
          snippet = mContext.getString(R.string.no_subject);
        }

        conversation.setMessageSnippet(snippet);

        long lastUpdate = conversation.getLastUpdateMillis();
        long date = aMessageThreads.getLong(aMessageThreads
            .getColumnIndex("date"));
        conversation.setLastUpdate(Math.max(date, lastUpdate));

        String recipient_ids = aMessageThreads.getString(aMessageThreads
            .getColumnIndex("recipient_ids"));
        if (!TextUtils.isEmpty(recipient_ids)) {
          String[] recList = recipient_ids.split(" ");
          for (String recipient_id : recList) {
            conversation.getConversationPartnerById(Long.valueOf(recipient_id));
          }
        }

        conversations.add(conversation);
        conversation.setDraftMessage(false);
        {
          int hasAttachment = aMessageThreads.getInt(aMessageThreads
              .getColumnIndex("has_attachment"));
          conversation.setHasAttachment(hasAttachment != 0);
        }

      } while (aMessageThreads.moveToNext());
    }
    return conversations;
  }

  /**
   * Cache keys are id strings, so both query paths share entries, since the exclude path converts
   * its long id with Long.toString.
   */
  private ThreadObject getOrCreateConversation(String aThreadId) {
    ThreadObject newConversation;

    if (myKnownConversations.containsKey(aThreadId)) {
      newConversation = myKnownConversations.get(aThreadId);
    } else {
      newConversation = new ThreadObject(aThreadId);
      myKnownConversations.put(aThreadId, newConversation);
    }
    return newConversation;
  }

  /**
   * Forwards dataset changes of the local SMS cursor to the callback; invalidation is not
   * forwarded.
   */
  private class DataObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      super.onChanged();
      onDataChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
    }
  }

  /**
   * Forwards content changes of either bound cursor to the callback, including changes caused by
   * this process itself.
   */
  private class ContentObserver extends android.database.ContentObserver {

    public ContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      onDataChanged();
    }
  }

  /**
   * Unregisters and closes the previous threads cursor before observing the new one; null just
   * releases the old one. Only the content observer is attached here.
   */
  private void bindSMS(Cursor cursor) {
    if (cursorSMS != null && !cursorSMS.isClosed()) {
      cursorSMS.unregisterContentObserver(contentObserver);
      cursorSMS.close();
    }
    cursorSMS = cursor;
    if (cursorSMS != null) {
      cursorSMS.registerContentObserver(contentObserver);
    }
  }

  /**
   * Same as bindSMS but for the local SMS cursor, which also gets the dataset observer.
   */
  private void bindLocalSMS(Cursor cursor) {
    if (cursorLocalSMS != null && !cursorLocalSMS.isClosed()) {
      cursorLocalSMS.unregisterDataSetObserver(datasetObserver);
      cursorLocalSMS.unregisterContentObserver(contentObserver);
      cursorLocalSMS.close();
    }
    cursorLocalSMS = cursor;
    if (cursorLocalSMS != null) {
      cursorLocalSMS.registerContentObserver(contentObserver);
      cursorLocalSMS.registerDataSetObserver(datasetObserver);
    }
  }

  private void onDataChanged() {
    mCallback.notifyDataChanged();
  }

  /**
   * Closes and unregisters both observed cursors; a later refresh binds new ones.
   */
  public void release() {
    bindSMS(null);
    bindLocalSMS(null);
  }
}
