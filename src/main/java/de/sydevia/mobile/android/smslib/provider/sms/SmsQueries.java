/*
 * Static helpers over the Android SMS, MMS, threads, canonical-address and contacts providers,
 * plus the free message provider's two SMS mapping tables. Most reads are ContentResolver queries
 * whose cursors are closed in finally blocks, and most lookups return a sentinel (-1, 0, null or
 * the input) when no row matches. Several methods first check READ_SMS and return an empty result,
 * or do nothing, without it. One mapping table links free messages to SMS ids: buildLoaderArgs and
 * loadSmsForCursor use it to hide SMS already shown as free messages. The other links free message
 * threads to SMS thread ids, and syncThreads rebuilds it from recipient checksums.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import app.messaging.notify.AppLogger;
import app.messaging.notify.Callback;
import app.messaging.notify.CsvUtils;
import app.messaging.notify.ImmutableEntry;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.SmsUtils;

import app.sms.Sms;
import app.sms.query.ConversationColumns;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsQueries {
    public static final Uri smsUri = Sms.CONTENT_URI;
    public static final Uri mmsUri = Mms.CONTENT_URI;
    public static final Uri inboxSmsUri = Sms.Inbox.CONTENT_URI;
    public static final Uri smsMessageUri = Sms.Conversations.CONTENT_URI;
    public static final Uri mmsMessageUri = Uri.withAppendedPath(Mms.CONTENT_URI, "conversations");
    public static final Uri conversationUri = Threads.CONTENT_URI;
    /**
     * Set in the static block: the threads URI with simple=true, used by the conversation and
     * thread-recipient queries.
     */
    public static final Uri conversationsSimpleUri;
    public static final Uri canonicalAddressUri;
    public static final Uri phoneLookupUri;

    /**
     * Columns returned by queryConversationBySelection; recipient_ids holds space-separated
     * canonical address ids that getRecipientAddresses resolves.
     */
    private static final String[] conversationProjection = new String[] { "_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs", "read", "has_attachment" };
    /**
     * Projection of loadSmsForCursor's filtered query, and the column set of its empty result when
     * READ_SMS is missing.
     */
    private static final String[] messageProjection = new String[] { "_id", "date", "type", "body" };
    /**
     * Columns for queryMessagesForFreeMessage, including the empty MatrixCursor it returns without
     * READ_SMS.
     */
    private static final String[] messageAddressProjection = new String[] { "_id", "date", "type", "address" };
    /**
     * Only the thread id and its recipient id list, which is all getThreadRecipients needs.
     */
    private static final String[] threadRecipientProjection = new String[] { "_id", "recipient_ids" };

    static {
        conversationsSimpleUri = conversationUri.buildUpon().appendQueryParameter("simple", "true").build();
        canonicalAddressUri = Uri.parse( "content://mms-sms/canonical-address" );
        phoneLookupUri = Uri.parse( "content://com.android.contacts/phone_lookup" );
    }

    /**
     * Counts inbox SMS with read=0 by the size of the result cursor; a null cursor from the
     * resolver yields 0.
     */
    public static int getUnreadCount( ContentResolver contentResolver ) {
        Cursor cursor = contentResolver.query( inboxSmsUri, new String[] { "read" }, "read=?", new String[] { "0" }, null );
        if( cursor != null )
            try { return cursor.getCount(); }
            finally { cursor.close(); }
        return 0;
    }

    /**
     * Builds one placeholder per id so the ids are passed as bound arguments: ids 3 and 8 give
     * "_id IN (?,?)" with args {"3","8"}. Returns the number of rows the SMS provider reports as
     * deleted.
     */
    private static int deleteByIds( ContentResolver resolver, long ... ids ) {
        StringBuilder where = new StringBuilder( "_id" );
        String[] values = new String[ids.length];

        where.append( " IN (" );
        for ( int i = 0; i < ids.length; i++ ) {
            where.append( "?" );
            // Puts a comma only between placeholders, never after the last one.
            if ( i < ids.length - 1 )
                where.append( "," );
            values[i] = Long.toString( ids[i] );
        }
        where.append( ")" );

        return resolver.delete( smsUri, where.toString(), values );
    }

    /**
     * Each call starts a new thread and returns at once; CleanupRunnable decides how and when the
     * callback is invoked.
     */
    public static void runInBackground( Context context, Callback<Void> callback ) {
        new Thread( new CleanupRunnable( context, callback ) ).start();
    }

    /**
     * Looks up every SMS id mapped to the free message and deletes them one at a time, summing the
     * reported counts. Without READ_SMS nothing is deleted and 0 is returned.
     */
    public static int deleteSmsForFreeMessage( Context context, long freeMessageId ) {
        if ( !SmsUtils.hasPermission( context, Manifest.permission.READ_SMS ) )
            return 0;

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query( FreeMessageProvider.smsMappingUri, null, "freemessage_id=?", new String[] { Long.toString( freeMessageId ) }, null );
        int count = 0;
        try {
            if ( c.moveToFirst() )
                do {
                    long smsMessageId = c.getLong( c.getColumnIndex( "sms_id" ) );
                    // Single-id call, so each delete runs with "_id IN (?)".
                    count += deleteByIds( resolver, smsMessageId );
                } while ( c.moveToNext() );
        } finally {
            c.close();
        }

        return count;
    }

    /**
     * Returns the _id of the first inbox SMS whose address and body match exactly and whose date
     * is at or after horizon. Returns -1 if none matches or the query returns null.
     */
    public static long findMessageId( ContentResolver resolver, String message, String phoneNumber, long horizon ) {
        Cursor cursor = resolver.query(inboxSmsUri, new String[] { "_id" }, "address=? AND body=? AND date>=?", new String[] { phoneNumber, message, Long.toString( horizon ) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) return (cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
            finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to its first row as a side effect and reads sms_thread_id there. The
     * caller's position is lost unless restored, as buildLoaderArgs does.
     */
    public static long getThreadId( Cursor cursor ) {
        cursor.moveToFirst();
        return cursor.getLong( cursor.getColumnIndexOrThrow( "sms_thread_id" ) );
    }

    /**
     * Returns the free message's mapped SMS newest first, through Activity.managedQuery so the
     * activity manages the cursor. Returns an empty cursor without READ_SMS, and null when no SMS
     * is mapped.
     */
    public static Cursor queryMessagesForFreeMessage(Activity activity, long freeMessageId) {
        if (!SmsUtils.hasPermission(activity, Manifest.permission.READ_SMS))
            return new MatrixCursor(messageAddressProjection, 0);

        Cursor c = activity.getContentResolver().query(FreeMessageProvider.smsMappingUri, null, "freemessage_id=?", new String[] {
                Long.toString(freeMessageId) }, null);
        StringBuilder where = new StringBuilder();
        try {
            if (c.moveToFirst()) {
                // The array is sized from the mapping count, so i fills it exactly: mapped ids 5
                // and 9 give "_id IN (?,?)" with {"5","9"}.
                String[] values = new String[c.getCount()];
                where.append("_id");
                where.append(" IN (");
                int i = 0;
                do {
                    long smsMessageId = c.getLong(c.getColumnIndex("sms_id"));
                    where.append("?");
                    values[i] = Long.toString(smsMessageId);
                    ++i;
                    if (i < values.length)
                        where.append(",");
                } while (c.moveToNext());
                where.append(")");

                String sortOrder = "date DESC";
                return activity.managedQuery(smsUri, messageAddressProjection, where.toString(), values, sortOrder);
            }
        }
        finally {
            // Only the mapping cursor is closed here; the returned managed cursor stays open.
            c.close();
        }
        return null;
    }

    /**
     * Raw selection and its bound arguments, used by queryConversationBySelection when no thread
     * id is given.
     */
    public static class QuerySelection {
        public String selection;
        public String[] selectionArgs;
    }

    /**
     * @param threadId         if set to null querySelection needs to be set
     * @param querySelection   the selection used when threadId is null; if threadId is set it must be null, otherwise null is returned
     */
    public static Cursor queryConversationBySelection( ContentResolver contentResolver, Long threadId, QuerySelection querySelection ) {
        Uri uri;
        String sortOrder;
        String selection;
        String[] selectionArgs;

        // A thread id wins, and the selection is fixed to _id=? on the simple threads URI.
        if ( threadId != null ) {
            if ( querySelection != null )
                return null;

            uri = conversationsSimpleUri;
            sortOrder = "date DESC";
            selection = "_id=?";
            selectionArgs = new String[] { Long.toString( threadId ) };
        } else {
            // Both branches use the same URI and newest-first order; only the filter differs, and
            // it is taken as is from querySelection, which must be non-null here.
            uri = conversationsSimpleUri;
            sortOrder = "date DESC";
            selection = querySelection.selection;
            selectionArgs = querySelection.selectionArgs;
        }

        return contentResolver.query( uri, conversationProjection, selection, selectionArgs, sortOrder );
    }

    /**
     * Single-thread shortcut. threadId must be non-null, since no querySelection is passed.
     */
    public static Cursor queryConversation( ContentResolver contentResolver, Long threadId ) {
        return SmsQueries.queryConversationBySelection( contentResolver, threadId, null );
    }

    /**
     * Fills args with loaderUri, loaderWhere and loaderWhereArgs, describing a thread's SMS minus
     * those already mapped to the free messages in cursor. The cursor's _id values are taken as
     * free message ids and its first row's sms_thread_id as the thread, and its position is
     * restored afterwards. Without READ_SMS, args is returned untouched.
     */
    public static Bundle buildLoaderArgs(Context context, Cursor cursor, Bundle args) {
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_SMS))
            return args;

        long threadId = 0;
        // Saved so that walking the caller's cursor does not change its visible position.
        int pos = cursor.getPosition();

        ArrayList<Long> list = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            list.ensureCapacity(cursor.getCount());
            // threadId stays 0 when the cursor is empty.
            threadId = getThreadId(cursor);

            int columnIndex = cursor.getColumnIndexOrThrow("_id");
            do {
                list.add(cursor.getLong(columnIndex));
            } while (cursor.moveToNext());
        }
        // Restores the position saved above.
        cursor.moveToPosition(pos);

        String where = null;
        String whereArgs[] = null;
        // With an empty cursor, where stays null, so the mapping query below is unfiltered and
        // returns every mapped SMS id.
        if (list.size() > 0) {
            StringBuilder whereBuf = new StringBuilder(32);
            whereArgs = new String[list.size()];

            int count = 0;
            // Example: free message ids 4 and 7 give "freemessage_id IN (?,?)" with {"4","7"}.
            whereBuf.append("freemessage_id IN (");
            for (Long currId : list) {
                whereBuf.append("?");
                whereArgs[count] = Long.toString(currId);
                ++count;
                if (count < list.size())
                    whereBuf.append(",");
            }
            whereBuf.append(")");
            where = whereBuf.toString();
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] { "sms_id" };
        // Collects the SMS ids behind these free messages, reusing list for them.
        Cursor c = resolver.query(FreeMessageProvider.smsMappingUri, projection, where, whereArgs, null);
        list = new ArrayList<Long>();
        if (c.moveToFirst()) {
            list.ensureCapacity(c.getCount());
            int columnIndex = c.getColumnIndexOrThrow("sms_id");
            do {
                list.add(c.getLong(columnIndex));
            } while (c.moveToNext());
        }
        c.close();

        // Turns the ids into an exclusion: mapped SMS 11 and 12 give "_id NOT IN (?,?)", which
        // hides SMS already shown as free messages. No mapped ids means no filter at all.
        if (list.size() > 0) {
            StringBuilder whereBuf = new StringBuilder(32);
            whereArgs = new String[list.size()];

            int count = 0;
            whereBuf.append("_id NOT IN (");
            for (Long currId : list) {
                whereBuf.append("?");
                whereArgs[count] = Long.toString(currId);
                ++count;
                if (count < list.size())
                    whereBuf.append(",");
            }
            whereBuf.append(")");
            where = whereBuf.toString();
        } else {
            where = null;
            whereArgs = null;
        }

        // The URI carries the thread id, which loadSmsForCursor reads back with
        // ContentUris.parseId.
        Uri uri = ContentUris.withAppendedId(conversationUri, threadId);
        args.putParcelable("loaderUri", uri);
        args.putString("loaderWhere", where);
        args.putStringArray("loaderWhereArgs", whereArgs);

        return args;
    }

    /**
     * Runs the query described by buildLoaderArgs and returns it newest first; without READ_SMS it
     * returns an empty cursor.
     */
    public static Cursor loadSmsForCursor(Context context, Cursor cursor) {
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_SMS))
            return new MatrixCursor(messageProjection, 0);

        Bundle bundle = new Bundle(3);
        buildLoaderArgs(context, cursor, bundle);
        String where = bundle.getString("loaderWhere");
        String whereArgs[] = bundle.getStringArray("loaderWhereArgs");
        Uri uri = bundle.getParcelable("loaderUri");
        // No exclusion is needed, so the whole thread is loaded from the threads URI with
        // ConversationColumns.PROJECTION.
        if (where == null)
            return context.getContentResolver().query(uri, ConversationColumns.PROJECTION,
                    where, whereArgs, "date DESC");

        // Otherwise the same thread id (for example 42 from .../threads/42) is moved onto the SMS
        // conversations URI, so the NOT IN filter applies to SMS _id values.
        long threadId = ContentUris.parseId(uri);
        uri = ContentUris.withAppendedId(smsMessageUri, threadId);
        return context.getContentResolver().query(uri, messageProjection, where, whereArgs, "date DESC");
    }

    /**
     * Finds the thread of the first inbox SMS from address and returns the threads URI with that
     * id appended. Returns null for an empty address, no match or a null cursor.
     */
    public static Uri getThreadUriForAddress( ContentResolver contentResolver, String address ) {
        if ( !TextUtils.isEmpty( address ) ) {
            String[] projection = new String[] { "thread_id" };
            String selection = "address=?";
            String[] selectionArgs = new String[] { address };

            Cursor cursor = contentResolver.query( inboxSmsUri, projection, selection, selectionArgs, null );
            if ( cursor != null )
                try {
                    if ( cursor.moveToFirst() ) {
                        // Column 0 is thread_id, the only column in the projection.
                        long threadId = cursor.getLong( 0 );
                        return ContentUris.withAppendedId( conversationUri, threadId );
                    }
                } finally {
                    cursor.close();
                }
        }

        return null;
    }

    /**
     * Works in two steps. First it reads column 3 of the thread row and keeps its first
     * space-separated token as a canonical address id. Then it reads column 1 of the
     * canonical-addresses row with that _id and strips dashes, parentheses and spaces, so "(030)
     * 123-45" becomes "03012345". If no canonical row matches, the id token itself is returned; if
     * the thread is not found, the result is null.
     */
    public static String getConversationAddress(ContentResolver contentResolver, long threadId) {
        Cursor cur = contentResolver.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, "_id = " + threadId, null, null);
        String address = null;
        if (cur.moveToNext()) {
            address = cur.getString(3);
            if (address != null)
                address = address.trim().split(" ")[0];
        }
        cur.close();

        cur = contentResolver.query(Uri.parse("content://mms-sms/canonical-addresses"), null, "_id = " + address, null, null);
        if (cur.moveToNext()) {
            // Logs the raw canonical address, tagged with the thread id, before normalising it.
            AppLogger.logError(threadId + " second = > ", cur.getString(1));
            address = cur.getString(1).replaceAll("[-() ]", "");
        }
        cur.close();
        return address;
    }

    /**
     * Reads the canonical address with this id and formats it with NumberUtil.formatLocal. Returns
     * "" when no row exists, and the unformatted address if reading or formatting throws.
     */
    public static String getCanonicalAddress( ContentResolver contentResolver, long id ) {
        Uri.Builder builder = canonicalAddressUri.buildUpon();
        builder.appendEncodedPath( Long.toString( id ) );
        // Initialised so that the fallback after an empty cursor or an exception is never null.
        String address = "";
        Cursor cursor = contentResolver.query( builder.build(), null, null, null, null );
        try {
            if ( cursor.moveToFirst() ) {
                address = cursor.getString( 0 );
                return NumberUtil.formatLocal( address );
            }
        } catch ( Exception e ) {
            // fall back to the unformatted address
        } finally {
            cursor.close();
        }

        return address;
    }

    /**
     * Splits the cursor's current recipient_ids value on spaces and replaces each id in place by
     * its canonical address, keeping the order, so "3 8" yields two addresses. An empty value
     * gives an empty array. Every id goes through getCanonicalAddress; when a cache is given and
     * has no entry for the id, the result is also stored in it.
     */
    public static String[] getRecipientAddresses( Cursor cursor, ContentResolver contentResolver, HashMap<Long, String> addressCache ) {
        int columnIndex = cursor.getColumnIndex( "recipient_ids" );
        String[] ids = TextUtils.split( cursor.getString( columnIndex ), " " );

        for ( int i = 0; i < ids.length; i++ ) {
            // Long.parseLong throws NumberFormatException on a token that is not a number.
            long id = Long.parseLong( ids[i] );
            String number;

            if ( addressCache != null && addressCache.get( id ) == null ) {
                number = SmsQueries.getCanonicalAddress( contentResolver, id );
                addressCache.put( id, number );
            } else {
                number = SmsQueries.getCanonicalAddress( contentResolver, id );
            }

            ids[i] = number;
        }

        return ids;
    }

    /**
     * Pairs a thread id with its recipient addresses; the overrides only narrow the generic return
     * types.
     */
    public static class ThreadRecipients extends ImmutableEntry<Long, String[]> {
        public ThreadRecipients( Long key, String[] value ) {
            super( key, value );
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
     * Lists every thread newest first with its resolved recipient addresses. One address cache is
     * shared across all threads, and threads with an empty recipient list are dropped.
     */
    private static List<ThreadRecipients> getThreadRecipients( ContentResolver contentResolver ) {
        Cursor cursor = contentResolver.query( conversationsSimpleUri, threadRecipientProjection, null, null, "date DESC" );
        ArrayList<ThreadRecipients> result = new ArrayList<ThreadRecipients>();
        HashMap<Long, String> addressCache = new HashMap<Long, String>();
        try {
            if ( cursor.moveToFirst() ) {
                int threadIdColumn = cursor.getColumnIndex( "_id" );
                do {
                    long threadId = cursor.getLong( threadIdColumn );
                    ThreadRecipients threadRecipientses = new ThreadRecipients( threadId, SmsQueries.getRecipientAddresses( cursor, contentResolver, addressCache ) );
                    

                    // A continue inside a do-while jumps to the moveToNext condition, so skipping
                    // still advances the cursor.
                    if ( threadRecipientses.getValue().length == 0 )
                        continue;

                    result.add( threadRecipientses );
                } while ( cursor.moveToNext() );
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The projection "DISTINCT address" makes the provider return one row per sender, so the row
     * count is the number of distinct addresses with unread inbox SMS.
     */
    public static int getUnreadSenderCount( ContentResolver contentResolver ) {
        String[] columns = { "DISTINCT address" };
        String selection = "read=?";
        String[] selectionArgs = { "0" };
        Cursor cursor = contentResolver.query( inboxSmsUri, columns, selection, selectionArgs, null );
        if ( cursor != null )
            try { return cursor.getCount(); }
            finally { cursor.close(); }
        return 0;
    }

    /**
     * Returns the sender only when exactly one distinct address has unread inbox SMS. Returns null
     * for zero senders, several senders or a null cursor.
     */
    public static String getSingleUnreadAddress( ContentResolver contentResolver ) {
        String[] columns = { "DISTINCT address" };
        String selection = "read=?";
        String[] selectionArgs = { "0" };
        Cursor cursor = contentResolver.query( inboxSmsUri, columns, selection, selectionArgs, null );
        if ( cursor != null )
            try { if ( cursor.getCount() == 1 && cursor.moveToFirst() ) return cursor.getString( 0 ); }
            finally { cursor.close(); }
        return null;
    }

    /**
     * Maps a free message thread id to its SMS thread id through the mapping table; returns -1
     * when no mapping exists.
     */
    public static long getSmsThreadId( ContentResolver contentResolver, long threadId ) {
        String[] projection = { "sms_thread_id" };
        String selection = "freemessage_thread_id=?";
        String[] selectionArgs = { Long.toString( threadId ) };
        Cursor cursor = contentResolver.query( FreeMessageProvider.smsThreadMappingUri, projection, selection, selectionArgs, null );

        try {
            if ( !cursor.moveToFirst() ) return -1;
            return cursor.getLong( 0 );
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up a contact display name through the contacts phone lookup. Falls back to the number
     * itself when it is empty, the context is null, READ_CONTACTS is missing, no contact matches
     * or the name is empty.
     */
    public static String getContactName( Context context, String phoneNumber ) {
        if ( TextUtils.isEmpty( phoneNumber ) || context == null )
            return phoneNumber;

        if ( !SmsUtils.hasPermission( context, Manifest.permission.READ_CONTACTS ) )
            return phoneNumber;

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { "display_name" };
        // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
        Cursor cursor = contentResolver.query( Uri.withAppendedPath( phoneLookupUri, Uri.encode( phoneNumber ) ), projection, null, null, null );
        try {
            if ( cursor.moveToFirst() ) {
                String contactName = cursor.getString( 0 );
                if ( !TextUtils.isEmpty( contactName ) )
                    return contactName;
            }
        } finally {
            cursor.close();
        }

        return phoneNumber;
    }

    /**
     * Sets read=1 on the inbox SMS with this id. Returns true whenever update does not throw, even
     * if no row matched, and false only on an exception.
     */
    public static boolean markAsRead(ContentResolver resolver, long messageId) {
        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            resolver.update( ContentUris.withAppendedId( inboxSmsUri, messageId ), values, null, null );
            return true;
        }
        catch ( Exception ex ) {
            return false;
        }
    }

    // Maps SMS threads to free message threads by the checksum of their recipients.
    public static void syncThreads(Context context) {
        // Without READ_SMS, the mapping table is left unchanged.
        if (!SmsUtils.hasPermission(context, Manifest.permission.READ_SMS))
            return;

        ContentResolver resolver = context.getContentResolver();

        // Any exception in the whole pass is logged and swallowed, so a failing run may have done
        // some deletes without the final insert.
        try {
            ArrayList<ImmutableEntry<Long, Long>> mappedThreads = new ArrayList<ImmutableEntry<Long, Long>>();
            // Snapshot of the existing mapping pairs as (sms thread id, free message thread id).
            Cursor cursor = resolver.query(FreeMessageProvider.smsThreadMappingUri, null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    mappedThreads.ensureCapacity(cursor.getCount());
                    int smsColumn = cursor.getColumnIndex("sms_thread_id");
                    int fmColumn = cursor.getColumnIndex("freemessage_thread_id");
                    do {
                        Long smsThreadId = cursor.getLong(smsColumn);
                        Long fmThreadId = cursor.getLong(fmColumn);
                        mappedThreads.add(new ImmutableEntry(smsThreadId, fmThreadId));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            ArrayList<Long> fmThreads = new ArrayList<Long>();
            // Every free message thread_id known to the free message provider.
            cursor = resolver.query(FreeMessageProvider.threadUri, new String[]{"thread_id"}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    fmThreads.ensureCapacity(cursor.getCount());
                    int column = cursor.getColumnIndex("thread_id");
                    do {
                        fmThreads.add(cursor.getLong(column));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            List<SmsQueries.ThreadRecipients> smsThreads = SmsQueries.getThreadRecipients(resolver);
            ArrayList<ImmutableEntry<Long, Long>> checksumList = new ArrayList<ImmutableEntry<Long, Long>>(smsThreads.size());
            AppLogger.logError("SMSContentProviderHelper", "have sms threads (" + smsThreads.size() + ")");
            for (SmsQueries.ThreadRecipients tr : smsThreads) {
                String[] addresses = tr.getValue();
                // The checksum is taken over the nationally formatted addresses, not the raw ones.
                String[] formattedAddresses = NumberUtil.formatAllNational(addresses);
                long checksum = CsvUtils.checksum(formattedAddresses);
                if (addresses.length == 0) {
                    AppLogger.logError("SMSContentProviderHelper", "    skip this entry");
                    continue;
                }

                // A thread is matched only when its checksum equals an existing free message
                // thread_id; each match becomes an (sms thread id, checksum) pair.
                if (fmThreads.contains(checksum))
                    checksumList.add(new ImmutableEntry(tr.getKey(), checksum));
            }

            ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>(smsThreads.size());
            for (ImmutableEntry threadIds : checksumList) {
                // Pairs already in the mapping table are not inserted again, as judged by
                // ImmutableEntry equality.
                if (mappedThreads.contains(threadIds))
                    continue;
                ContentValues values = new ContentValues();
                values.put("sms_thread_id", ((Long) threadIds.getKey()));
                values.put("freemessage_thread_id", ((Long) threadIds.getValue()));
                toInsert.add(values);
            }

            // cleanup table
            ArrayList<ImmutableEntry<Long, Long>> toDelete = new ArrayList<ImmutableEntry<Long, Long>>(smsThreads.size());
            // Mappings whose free message thread no longer exists are collected for deletion.
            // Mappings to existing free message threads are kept even if the SMS thread is gone.
            for (ImmutableEntry<Long, Long> mappedEntry : mappedThreads) {
                if (fmThreads.contains(mappedEntry.getValue()))
                    continue;
                toDelete.add(mappedEntry);
            }
            for (ImmutableEntry<Long, Long> entry : toDelete) {
                String whereClause = "sms_thread_id=? AND freemessage_thread_id=?";
                String[] whereArgs = new String[]{Long.toString(entry.getKey()), Long.toString(entry.getValue())};
                // Deletes by both ids so that only this exact pair is removed.
                resolver.delete(FreeMessageProvider.smsThreadMappingUri, whereClause, whereArgs);
            }

            // All deletions run before this single bulk insert of the new pairs; with an empty
            // list no row is added.
            resolver.bulkInsert(FreeMessageProvider.smsThreadMappingUri,
                    toInsert.toArray(new ContentValues[toInsert.size()]));
        } catch (Exception ex) {
            AppLogger.logInfoWithError("SMSContentProviderHelper", ex);
        }
    }
}
