package app.sms.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import app.resources2.StringResources;
import app.data.model.SmsConversation;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.SmsUtils;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import mms.core.text.encoding.EncodedStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Handles async queries and data changes and caches the data for the view.
 */
@Deprecated
final class ConversationThreadsQuery extends AsyncQueryHandler {

    private Context context;

    private final ListCallback listener;

    private final ContentResolver resolver;

    private static final String[] threadProjection = {
        "thread_id",
        "date",
        "sendDate",
        "body"
    };

    private final HashMap<String, SmsConversation> threadsById = new HashMap<String, SmsConversation>();

    private DataChangeObserver dataObserver;

    private ContentChangeObserver contentObserver;

    @Deprecated
    private final AbstractContactResolver legacyCache;

    /**
     * Only onChanged is forwarded to the listener. Invalidation is not reported.
     */
    private class DataChangeObserver extends DataSetObserver {

        DataChangeObserver() {
        }

        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    /**
     * Returns true, so changes written by this app also reach onContentChanged.
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            notifyDataChanged();
        }
    }

    /**
     * One instance per thread id is reused across loads. Values such as the date therefore carry
     * over from earlier results.
     */
    private SmsConversation getOrCreateThread(String threadId) {
        SmsConversation t;
        if (threadsById.containsKey(threadId)) {
            t = threadsById.get(threadId);
        } else {
            t = new SmsConversation(threadId);
            threadsById.put(threadId, t);
        }
        return t;
    }

    /**
     * For each conversation, every row of dr is scanned, so the cost grows with conversations
     * times local rows. The newest matching local row supplies a date and body, and the count of
     * matching rows is kept.
     */
    private List<SmsConversation> buildThreadList(
        Cursor conversations, Cursor dr, HashSet<Long> s) {

        ArrayList<SmsConversation> list = new ArrayList<SmsConversation>();
        AppLogger.logVerbose(LOG_TAG, "getConversationThreadsExcludeFreemessage");
        // dr is observed from now on and is closed on the next swap, so the caller must not close
        // it.
        swapThreadCursor(dr);
        if (conversations == null || !conversations.moveToFirst()) {
            return list;
        }
        list.ensureCapacity(conversations.getCount());

        int colIdxThreadId = conversations.getColumnIndex("_id"),
            colIdxMessageCount = conversations.getColumnIndex("message_count"),
            colIdxSnippet = conversations.getColumnIndex("snippet"),
            colIdxSnippetCs = conversations.getColumnIndex("snippet_cs"),
            colIdxDate = conversations.getColumnIndex("date"),
            colIdxRecipientIds = conversations.getColumnIndex("recipient_ids"),
            colIdxAttachment = conversations.getColumnIndex("has_attachment");

        do {
            long threadId = conversations.getLong(colIdxThreadId);
            String threadIdStr = Long.toString(threadId);
            // Free-message threads skipped below still get an entry in threadsById.
            SmsConversation t = getOrCreateThread(threadIdStr);

            long dateFromDr = 0;
            int drCount = 0;
            String addrFromDr = "";
            if (dr != null && dr.moveToFirst()) {
                do {
                    if (threadId == dr
                        .getLong(dr.getColumnIndex("thread_id"))) {
                        // A row's date is the later of date and sendDate. For example, date 100
                        // and sendDate 150 gives 150.
                        long tmpDate =
                            Math.max(dr.getLong(dr.getColumnIndex("date")), dr
                                .getLong(dr.getColumnIndex("sendDate")));
                        if (dateFromDr < tmpDate) {
                            addrFromDr =
                                dr.getString(dr.getColumnIndex("body"));
                            dateFromDr = tmpDate;
                        }
                        ++drCount;
                    }
                } while (dr.moveToNext());
            }

            // The check runs after the scan, so skipped threads still cost a full pass over dr.
            if (s.contains(threadId)) {
                AppLogger.logVerbose(LOG_TAG, "skip sms-thread-id #" + threadId);
                continue;
            }

            // Provider count plus matching local rows. For example, 5 plus 2 local rows gives 7.
            t.setStatus(conversations.getInt(colIdxMessageCount) + drCount);
            try {
                t.setDate(Math.max(
                    conversations.getLong(colIdxDate),
                    dateFromDr));
            } catch (Exception e) {
                // keep the previous date
            }

            String snippet = EncodedStrings.toDisplayString(context,
                EncodedStrings.fromCursor(conversations, colIdxSnippet, colIdxSnippetCs));
            if (TextUtils.isEmpty(snippet))
                snippet = context.getString(StringResources.no_subject);

            int hasAttach = conversations.getInt(colIdxAttachment);

            // When the newest local row is at least as new as the thread, its body is shown. For
            // example, thread date 200 and local 250 give date 250 and the local body. With no
            // local rows and a thread date of 0, the address becomes empty.
            if (t.getDate() <= dateFromDr)
                t.setAddress(addrFromDr);
            else
                t.setAddress(snippet);

            String recipientIds = conversations.getString(colIdxRecipientIds);
            if (!TextUtils.isEmpty(recipientIds)) {
                // Ids are separated by single spaces. Any token that is not a number makes
                // Long.valueOf throw NumberFormatException.
                String[] ridArray = recipientIds.split(" ");
                for (String rid : ridArray) {
                    t.getContact(Long.valueOf(rid));
                }
            }
            list.add(t);
            // Read and locked are reset on every build. Locked mirrors has_attachment.
            t.setRead(false);
            t.setLocked(hasAttach != 0);

        } while (conversations.moveToNext());
        return list;
    }

    private Cursor messageCursor;

    private Cursor threadCursor;

    private static final String LOG_TAG = "ConversationThreadsAccess";

    private static final int CONVERSATION_QUERY_TOKEN = 0;

    private static final int CONVERSATION_THREAD_QUERY_TOKEN = 1;

    private static final int MISSING_SMS_QUERY_TOKEN = 2;

    private static final int CONVERSATION_THREAD_RELOAD_TOKEN = 3;

    public void refresh() {
        queryThreadsToken(null, null, CONVERSATION_THREAD_QUERY_TOKEN);
    }

    private static final String[] conversationProjection = new String[] {
        "_id", "date", "message_count", "recipient_ids", "snippet",
        "snippet_cs", "read", "has_attachment",
        "type",
    };

    /**
     * Observers are removed before the old cursor is closed. An old cursor that is already closed
     * is just replaced.
     */
    private void swapThreadCursor(Cursor newCursor) {
        if (threadCursor != null && !threadCursor.isClosed()) {
            threadCursor.unregisterDataSetObserver(dataObserver);
            threadCursor.unregisterContentObserver(contentObserver);
            threadCursor.close();
        }
        threadCursor = newCursor;
        if (threadCursor != null) {
            threadCursor.registerContentObserver(contentObserver);
            threadCursor.registerDataSetObserver(dataObserver);
        }
    }

    /**
     * The message cursor carries only the content observer.
     */
    private void swapMessageCursor(Cursor newCursor) {
        if (messageCursor != null && !messageCursor.isClosed()) {
            messageCursor.unregisterContentObserver(contentObserver);
            messageCursor.close();
        }
        messageCursor = newCursor;
        if (messageCursor != null) {
            messageCursor.registerContentObserver(contentObserver);
        }
    }

    /**
     * Closes both cursors and detaches the observers. No change notifications arrive after this.
     */
    public void release() {
        swapMessageCursor(null);
        swapThreadCursor(null);
    }

    /**
     * cn must not be null. A thread's date never moves backwards, because it keeps the later of
     * the stored and the new value.
     */
    private List<SmsConversation> buildConversations(Cursor cn) {
        ArrayList<SmsConversation> conversationList = new ArrayList<SmsConversation>();
        if (!cn.moveToFirst()) {
            return conversationList;
        }
        conversationList.ensureCapacity(cn.getCount());

        int colIdxSnippet = cn.getColumnIndex("snippet"),
            colIdxSnippetCs = cn.getColumnIndex("snippet_cs");

        do {
            String threadId = cn.getString(cn.getColumnIndex("_id"));
            SmsConversation sc = getOrCreateThread(threadId);

            String messageCount = cn.getString(cn.getColumnIndex("message_count"));
            sc.setStatusFromString(messageCount);

            String snippet = EncodedStrings.toDisplayString(context,
                EncodedStrings.fromCursor(cn, colIdxSnippet, colIdxSnippetCs));
            if (TextUtils.isEmpty(snippet))
                snippet = context.getString(StringResources.no_subject);

            sc.setAddress(snippet);

            long conversationDate = sc.getDate();
            long threadDate = cn.getLong(cn.getColumnIndex("date"));
            sc.setDate(Math.max(threadDate, conversationDate));

            String recipientIds = cn.getString(cn.getColumnIndex("recipient_ids"));
            if (!TextUtils.isEmpty(recipientIds)) {
                String[] ridArray = recipientIds.split(" ");
                for (String rid : ridArray) {
                    sc.getOrAddContact(Long.valueOf(rid));
                }
            }

            conversationList.add(sc);
            sc.setRead(false);
            boolean hasAttach =
                (cn.getInt(cn.getColumnIndex("has_attachment")) != 0);
            sc.setLocked(hasAttach);
        } while (cn.moveToNext());
        return conversationList;
    }

    /**
     * Goes through updateConversations, so the listener receives a list holding only the matching
     * thread.
     */
    public final void refreshThread(long threadId) {
        queryThreads("_id=?", new String[] {
            Long.toString(threadId)
        });
    }

    private void queryThreads(String selection, String[] params) {
        queryThreadsToken(selection, params, CONVERSATION_QUERY_TOKEN);
    }

    private void queryThreadsToken(String selection, String[] params,
            int queryToken) {
        // Without a type for conversationUri nothing is queried, and no listener callback fires
        // either.
        String type = resolver.getType(SmsQueries.conversationUri);
        if (type == null)
            return;

        // The container travels as the cookie through the chain in onQueryComplete until
        // handleBatchResults reads it.
        SparseArray<Cursor> queryContainer = new SparseArray<Cursor>();

        if (SmsUtils.hasPermission(context, "android.permission.READ_SMS")) {
            // the follow-up queries collect their cursors in the container
            startQuery(queryToken,
                queryContainer,
                SmsQueries.conversationsSimpleUri,
                conversationProjection,
                selection, params,
                "date DESC");
        } else {
            // Without READ_SMS no query runs, and loading is reported finished at once.
            listener.onLoadingFinished();
        }
    }

    /**
     * The keys differ from the tokens. Conversations sit under MISSING_SMS_QUERY_TOKEN, free
     * messages under CONVERSATION_THREAD_QUERY_TOKEN, and local SMS under
     * CONVERSATION_THREAD_RELOAD_TOKEN. Any slot may be empty if its query returned null.
     */
    private void handleBatchResults(SparseArray<Cursor> result) {
        Cursor conversationCursor = result.get(MISSING_SMS_QUERY_TOKEN),
            freeMessageCursor = result.get(CONVERSATION_THREAD_QUERY_TOKEN),
            localSmsCursor = result.get(CONVERSATION_THREAD_RELOAD_TOKEN);

        // Becomes the observed message cursor, which is closed on the next swap.
        swapMessageCursor(conversationCursor);

        // sms threads that belong to free messages are skipped
        HashSet<Long> s = new HashSet<Long>();
        if (freeMessageCursor != null) {
            try {
                if (freeMessageCursor.moveToFirst()) {
                    int colIdxThreadId = freeMessageCursor.getColumnIndex("sms_thread_id");
                    do {
                        long threadId = freeMessageCursor.getLong(colIdxThreadId);
                        s.add(threadId);
                    } while (freeMessageCursor.moveToNext());
                }
            } finally {
                // Only the ids are needed, so this cursor is closed right away.
                freeMessageCursor.close();
            }

        }

        List<SmsConversation> threadList =
            buildThreadList(conversationCursor, localSmsCursor, s);
        // Exceptions thrown by the listener are swallowed here.
        try {
            listener.onConversationsLoaded(threadList);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);

        // Chain for a full refresh: conversations, then free messages, then local SMS, then
        // handleBatchResults. A null cursor leaves its slot empty, but the chain still continues.
        switch (token) {
            case CONVERSATION_QUERY_TOKEN:

                if (cursor != null)
                    updateConversations(cursor);
                listener.onLoadingFinished();

                break;
            case MISSING_SMS_QUERY_TOKEN: {
                if (cursor != null)
                    ((SparseArray<Cursor>)cookie).put(CONVERSATION_THREAD_QUERY_TOKEN, cursor);
                Uri uri = SMSProvider.smsUri;
                startQuery(CONVERSATION_THREAD_RELOAD_TOKEN, cookie, uri, threadProjection, null,
                    null, null);
                break;
            }
            case CONVERSATION_THREAD_QUERY_TOKEN: {
                if (cursor != null)
                    ((SparseArray<Cursor>)cookie).put(MISSING_SMS_QUERY_TOKEN, cursor);
                Uri uri = FreeMessageProvider.messagesUri;
                String[] projection = new String[] {
                    "sms_thread_id"
                };
                startQuery(MISSING_SMS_QUERY_TOKEN, cookie, uri, projection, null, null, null);
                break;
            }
            case CONVERSATION_THREAD_RELOAD_TOKEN: {
                if (cursor != null)
                    ((SparseArray<Cursor>)cookie).put(CONVERSATION_THREAD_RELOAD_TOKEN, cursor);
                handleBatchResults((SparseArray<Cursor>)cookie);
                listener.onLoadingFinished();
                break;
            }
        }
    }

    /**
     * On an exception the error is logged and the listener is not called.
     */
    private void updateConversations(Cursor cn) {
        try {
            swapMessageCursor(cn);
            List<SmsConversation> list = buildConversations(cn);
            listener.onConversationsLoaded(list);
        } catch (Exception e) {
            AppLogger.logDebugWithError(LOG_TAG, "updateConversations", e);
        }
    }

    private void notifyDataChanged() {
        listener.onDetailsChanged();
    }

    public ConversationThreadsQuery(Context ctx, ListCallback listener) {
        super(ctx.getContentResolver());
        this.resolver = ctx.getContentResolver();
        this.listener = listener;
        this.legacyCache = null;
        this.context = ctx;
        this.dataObserver = new DataChangeObserver();
        this.contentObserver = new ContentChangeObserver(new Handler());
    }

}
