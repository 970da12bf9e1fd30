/*
 * Shows one row per free-message thread and merges into it the SMS conversation that the row links
 * through sms_thread_id, plus the SMS-provider messages stored under that id. For each linked id
 * the adapter caches two cursors, one from SmsQueries.queryConversation and one counting the
 * stored messages. It requeries them when they are reused, deactivates them after each read, and
 * changeCursor closes and clears both caches. getKey and bindView pick the latest of the same
 * three dates, so the sort order and the shown date agree. Clicks on a row reach the constructor's
 * listeners through the holder's ClickTarget and LongClickTarget.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.data.model.Contact;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ComparableAdapter;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.SimpleArraySet;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.ViewBinder;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

import mms.core.text.encoding.EncodedStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FreeMessageThreadsAdapter extends CursorAdapter implements ComparableAdapter<Long> {
    /**
     * Made once per row view in newView and kept in the view's tag. Its two handlers are created
     * with the holder, so they read whatever setThread and setListeners stored last, and that
     * follows the row when the view is recycled.
     */
    class ThreadViewHolder {
        public TextView dateView;
        public TextView bodyView;
        public TextView nameView;
        public ImageView draftIcon;
        public TextView countView;
        public MessageThreadIcon typeIcon;
        public ImageView attachmentIcon;
        ViewBinder<ClickTarget> clickListener;
        ViewFiller<LongClickTarget> longClickListener;
        ClickTarget clickData = new ClickTarget();
        LongClickTarget longClickData = new LongClickTarget();
        public View.OnClickListener clickHandler = new ThreadClickHandler( this );
        public View.OnLongClickListener longClickHandler = new ThreadLongClickHandler( this );

        private ThreadViewHolder() {
        }

        /**
         * Overwrites the existing target objects instead of replacing them, so the handlers
         * already attached see the new thread; both targets share the one contacts array.
         */
        public void setThread( long threadId, String[] recipientNames, String[] contacts ) {
            ClickTarget clickTarget = this.clickData;
            this.clickData.threadId = threadId;
            clickTarget.addresses = contacts;
            LongClickTarget longClickTarget = this.longClickData;
            this.longClickData.threadId = threadId;
            longClickTarget.recipientNames = recipientNames;
            this.longClickData.addresses = contacts;
        }

        public void setListeners( ViewBinder<ClickTarget> clickListener, ViewFiller<LongClickTarget> longClickListener ) {
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }
    }

    /**
     * Passed to the click listener: the thread id and the participant numbers collected in
     * bindView.
     */
    public static class ClickTarget {
        public String[] addresses;
        public long threadId;
    }

    public static class LongClickTarget {
        public String[] addresses;
        public String[] recipientNames;
        public long threadId;
    }

    private final Context context;
    /**
     * Selection arguments for the most recent stored-message query; they are reassigned before
     * each query that needs them.
     */
    private String[] threadIdArgs;
    /**
     * Cursors cached by SMS thread id stay open until the adapter's cursor is changed; they are
     * deactivated after each read and requeried on the next use.
     */
    private final SimpleArraySet<Cursor> smsThreadCursors;
    /**
     * Per-id cursors over SMS-provider rows whose thread_id equals the linked id, with the same
     * lifecycle as smsThreadCursors.
     */
    private final SimpleArraySet<Cursor> freeMessageCursors;
    /**
     * Produces one aggregate row with the message count and the date, sendDate and body columns.
     */
    private final String[] threadProjection = new String[]{"COUNT(*) AS _count", "date", "sendDate", "body"};
    private final String threadSelection = "thread_id=?";
    /**
     * Registered on the SMS conversation cursors that bindView opens, so a change in any of them
     * refreshes the whole list.
     */
    private DataSetObserver observer = new ForwardingObserver( this );
    private final ViewBinder<ClickTarget> clickListener;
    private final ViewFiller<LongClickTarget> longClickListener;
    private final LayoutInflater inflater;

    public FreeMessageThreadsAdapter( Context context, Cursor cursor, ViewBinder<ClickTarget> clickListener, ViewFiller<LongClickTarget> longClickListener ) {
        super( context, cursor );
        this.context = context;
        this.smsThreadCursors = new SimpleArraySet();
        this.freeMessageCursors = new SimpleArraySet();
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.inflater = (LayoutInflater) context.getSystemService( "layout_inflater" );
    }

    @Override
    public Long getKey( int position ) {
        Cursor cursor = (Cursor) super.getItem( position );
        long freeMessageDate = cursor.getLong( cursor.getColumnIndex( "send_timestamp" ) );
        Cursor threadIdc = null;
        long threadId = 0;
        // If reading sms_thread_id throws, threadId stays 0, the lookups are skipped and the key
        // is just send_timestamp.
        try {
            threadId = cursor.getLong( cursor.getColumnIndex( "sms_thread_id" ) );
        } catch ( Exception e ) {
        }
        long smsDate = 0;
        long fmDate = 0;
        if ( threadId != 0 ) {
            Cursor smsCursor = null;
            Cursor sc = null;
            int pos = this.smsThreadCursors.indexOfKey( threadId );
            if ( pos < 0 ) {
                // Without READ_SMS nothing is cached, so the lookup is tried again on every call
                // and smsDate stays 0.
                if ( SmsUtils.hasPermission( this.context, "android.permission.READ_SMS" ) ) {
                    sc = SmsQueries.queryConversation( this.context.getContentResolver(), Long.valueOf( threadId ) );
                    // No observer is registered on cursors opened here, unlike those opened in
                    // bindView.
                    this.smsThreadCursors.put( threadId, sc );
                    smsCursor = sc;
                }
            } else {
                sc = this.smsThreadCursors.get( threadId );
                if ( sc != null ) {
                    // A cached cursor was deactivated after its last read, so it is requeried
                    // before it is used again.
                    sc.requery();
                }
                smsCursor = sc;
            }
            pos = this.freeMessageCursors.indexOfKey( threadId );
            if ( pos < 0 ) {
                this.threadIdArgs = new String[]{Long.toString( threadId )};
                threadIdc = this.context.getContentResolver().query( SMSProvider.smsUri, this.threadProjection, this.threadSelection, this.threadIdArgs, null );
                this.freeMessageCursors.put( threadId, threadIdc );
            } else {
                threadIdc = this.freeMessageCursors.get( threadId );
                if ( threadIdc != null ) {
                    threadIdc.requery();
                }
            }
            if ( smsCursor != null && smsCursor.moveToFirst() ) {
                try {
                    smsDate = smsCursor.getLong( smsCursor.getColumnIndex( "date" ) );
                } finally {
                    // Deactivating in finally releases the cached cursor's data between uses, even
                    // when a read throws.
                    smsCursor.deactivate();
                }
            }
            if ( threadIdc != null && threadIdc.moveToFirst() ) {
                try {
                    fmDate = threadIdc.getLong( threadIdc.getColumnIndex( "sendDate" ) );
                    // A sendDate of zero or less falls back to the date column.
                    if ( fmDate <= 0 ) {
                        fmDate = threadIdc.getLong( threadIdc.getColumnIndex( "date" ) );
                    }
                } finally {
                    threadIdc.deactivate();
                }
            }
        }
        // The key is the latest of the free message, the SMS thread and the thread's stored messages
        if ( smsDate < freeMessageDate ) {
            // Example: send_timestamp 500 and smsDate 300 reach this branch; fmDate 700 makes the
            // key 700, while fmDate 400 leaves it at 500.
            if ( fmDate >= freeMessageDate ) {
                freeMessageDate = fmDate;
            }
        } else if ( fmDate < smsDate ) {
            // smsDate is at least send_timestamp here, so the larger of smsDate and fmDate wins;
            // equal values take the final branch and yield fmDate.
            freeMessageDate = smsDate;
        } else {
            freeMessageDate = fmDate;
        }
        return Long.valueOf( freeMessageDate );
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        Cursor threadIdc;
        String body;
        String dateText;
        int freeMessageCount;
        MessageThreadIcon.ThreadIconType iconType;
        MessageThreadIcon messageThreadIcon;
        // thread_id selects the free-message thread queried below through FreeMessageProvider;
        // sms_thread_id selects the linked conversation used by the caches.
        long threadId = cursor.getLong( cursor.getColumnIndex( "thread_id" ) );
        ThreadViewHolder holder = (ThreadViewHolder) view.getTag();
        long smsDate = 0;
        long fmDate = 0;
        long smsThreadId = 0;
        try {
            smsThreadId = cursor.getLong( cursor.getColumnIndex( "sms_thread_id" ) );
        } catch ( Exception e ) {
        }
        AppLogger.logVerbose( "FreeMessageThreadsAdapter", "display thread with fm-id=" + threadId + " sms-id=" + smsThreadId );
        int snippetHasAttachment = 0;
        int smsCount = 0;
        String dateSms = "";
        String snippet = "";
        String bodyFm = "";
        freeMessageCount = 0;
        // Repeats getKey's cache lookup, but also reads the message count, the attachment flag and
        // the snippet.
        if ( smsThreadId != 0 ) {
            Cursor smsCursor = null;
            Cursor sc = null;
            int pos = this.smsThreadCursors.indexOfKey( smsThreadId );
            if ( pos < 0 ) {
                if ( SmsUtils.hasPermission( context, "android.permission.READ_SMS" ) ) {
                    sc = SmsQueries.queryConversation( context.getContentResolver(), Long.valueOf( smsThreadId ) );
                    sc.registerDataSetObserver( this.observer );
                    this.smsThreadCursors.put( smsThreadId, sc );
                    smsCursor = sc;
                }
            } else {
                sc = this.smsThreadCursors.get( smsThreadId );
                if ( sc != null ) {
                    sc.requery();
                }
                smsCursor = sc;
            }
            if ( smsCursor != null && smsCursor.moveToFirst() ) {
                try {
                    smsDate = smsCursor.getLong( smsCursor.getColumnIndex( "date" ) );
                    smsCount = smsCursor.getInt( smsCursor.getColumnIndex( "message_count" ) );
                    snippetHasAttachment = smsCursor.getInt( smsCursor.getColumnIndex( "has_attachment" ) );
                    snippet = EncodedStrings.toDisplayString( context, EncodedStrings.fromCursor( smsCursor, smsCursor.getColumnIndex( "snippet" ), smsCursor.getColumnIndex( "snippet_cs" ) ) );
                    // dateSms holds the SMS snippet, or the no_subject string when the snippet is
                    // empty.
                    dateSms = TextUtils.isEmpty( snippet ) ? context.getString( StringResources.no_subject ) : snippet;
                } finally {
                    smsCursor.deactivate();
                }
            }
            pos = this.freeMessageCursors.indexOfKey( smsThreadId );
            if ( pos < 0 ) {
                this.threadIdArgs = new String[]{Long.toString( smsThreadId )};
                threadIdc = context.getContentResolver().query( SMSProvider.smsUri, this.threadProjection, this.threadSelection, this.threadIdArgs, null );
                this.freeMessageCursors.put( smsThreadId, threadIdc );
            } else {
                threadIdc = this.freeMessageCursors.get( smsThreadId );
                if ( threadIdc != null ) {
                    threadIdc.requery();
                }
            }
            if ( threadIdc != null && threadIdc.moveToFirst() ) {
                try {
                    fmDate = threadIdc.getLong( threadIdc.getColumnIndex( "sendDate" ) );
                    if ( fmDate <= 0 ) {
                        fmDate = threadIdc.getLong( threadIdc.getColumnIndex( "date" ) );
                    }
                    bodyFm = threadIdc.getString( threadIdc.getColumnIndex( "body" ) );
                    // The count of stored messages under the linked id; it is added to the row's
                    // total below.
                    freeMessageCount = threadIdc.getInt( threadIdc.getColumnIndex( "_count" ) );
                } finally {
                    threadIdc.deactivate();
                }
            }
        }
        Uri messagesUri = ContentUris.withAppendedId( FreeMessageProvider.threadUri, threadId );
        // Walks every message of the free-message thread once, collecting its ids and participant
        // numbers.
        Cursor messageCursor = context.getContentResolver().query( messagesUri, null, null, null, null );
        List<String> messageIds = new ArrayList();
        Set<String> addresses = new HashSet();
        List<String> names = new ArrayList( 0 );
        try {
            if ( messageCursor.moveToFirst() ) {
                int idColumn = messageCursor.getColumnIndex( "_id" );
                int stateColumn = messageCursor.getColumnIndex( "message_state" );
                int senderColumn = messageCursor.getColumnIndex( "sender" );
                int receiverColumn = messageCursor.getColumnIndex( "receiver" );
                do {
                    String sender;
                    String messageId = Long.toString( messageCursor.getLong( idColumn ) );
                    // The contains check keeps the ids unique for the IN list below.
                    if ( !messageIds.contains( messageId ) ) {
                        messageIds.add( messageId );
                    }
                    // Received messages name the sender, all others the receivers
                    switch ( Contact.fromValue( messageCursor.getInt( stateColumn ) ) ) {
                        case INBOX:
                            sender = messageCursor.getString( senderColumn );
                            break;
                        default:
                            sender = messageCursor.getString( receiverColumn );
                            break;
                    }
                    // One field can hold several comma-separated numbers; each is passed through
                    // NumberUtil.toE164, and the HashSet keeps entries that come out equal only
                    // once.
                    for ( String sendNumber : Arrays.asList( TextUtils.split( sender, "," ) ) ) {
                        addresses.add( NumberUtil.toE164( sendNumber ) );
                    }
                } while ( messageCursor.moveToNext() );
                // Names are resolved only when the thread has at least one message; otherwise the
                // names list stays empty.
                names.addAll( ContactsHelper.resolveNames( context, addresses ) );
            }
        } finally {
            messageCursor.close();
        }
        String namesText = TextUtils.join( ", ", names );
        String addressesText = TextUtils.join( ", ", addresses );
        String[] allProjection = new String[]{"COUNT(*)"};
        // Builds freemessage_id IN (...) from the collected ids; with no messages the list inside
        // the parentheses is empty.
        String allWhere = "freemessage_id IN (" + TextUtils.join( ",", messageIds.toArray( new String[messageIds.size()] ) );
        allWhere = allWhere + ")";
        // The resulting count is used only to choose the mixed icon.
        Cursor allCursor = context.getContentResolver().query( FreeMessageProvider.smsMappingUri, allProjection, allWhere, null, null );
        int allMessageCount = 0;
        if ( allCursor != null ) {
            try {
                if ( allCursor.moveToFirst() ) {
                    allMessageCount = allCursor.getInt( 0 );
                }
            } finally {
                allCursor.close();
            }
        }
        // fmId starts as this row's send_timestamp and ends up as the date that is shown.
        long fmId = cursor.getLong( cursor.getColumnIndex( "send_timestamp" ) );
        String snippetFm = cursor.getString( cursor.getColumnIndex( "body" ) );
        // Show date and text of the newest of free message, SMS thread and stored thread messages
        if ( smsDate < fmId ) {
            // The stored message's date and body replace the row's own only when that date is not
            // older.
            if ( fmDate >= fmId ) {
                fmId = fmDate;
                snippetFm = bodyFm;
            }
        } else if ( fmDate < smsDate ) {
            // Example: with send_timestamp 500, fmDate 600 and smsDate 800, the SMS date and
            // snippet win.
            fmId = smsDate;
            snippetFm = dateSms;
        } else {
            // This branch is reached when smsDate is at least send_timestamp and fmDate is at
            // least smsDate, so the stored message's date and body are shown.
            fmId = fmDate;
            snippetFm = bodyFm;
        }
        dateText = SmsUtils.formatRelativeDate( context, new Date( fmId ) );
        body = snippetFm;
        holder.dateView.setText( dateText );
        holder.bodyView.setText( body );
        holder.nameView.setText( namesText );
        int fmMessageCount = cursor.getInt( cursor.getColumnIndex( "message_count" ) );
        // The total is the SMS conversation's message_count, plus this row's message_count, plus
        // the stored messages' count; for example 2, 3 and 1 show "(6)".
        holder.countView.setText( "(" + ( smsCount + fmMessageCount + freeMessageCount ) + ")" );
        messageThreadIcon = holder.typeIcon;
        // Any linked SMS or mapped message gives the mixed icon; otherwise more than one distinct
        // number marks a group of free messages.
        if ( smsCount > 0 || allMessageCount > 0 ) {
            iconType = MessageThreadIcon.ThreadIconType.MULTI_MIX;
        } else if ( addresses.size() > 1 ) {
            iconType = MessageThreadIcon.ThreadIconType.MULTI_FREEMESSAGE;
        } else {
            iconType = MessageThreadIcon.ThreadIconType.SINGLE_FREEMESSAGE;
        }
        messageThreadIcon.setType( iconType );
        if ( snippetHasAttachment == 1 ) {
            // 0 is View.VISIBLE and 8 is View.GONE.
            holder.attachmentIcon.setVisibility( 0 );
        } else {
            holder.attachmentIcon.setVisibility( 8 );
        }
        holder.draftIcon.setVisibility( 8 );
        holder.setThread( threadId, names.toArray( new String[names.size()] ), addresses.toArray( new String[addresses.size()] ) );
        // Stored on the holder so that the handlers created with it can reach the listeners when
        // the row is clicked.
        holder.setListeners( this.clickListener, this.longClickListener );
        view.setOnClickListener( holder.clickHandler );
        view.setOnLongClickListener( holder.longClickHandler );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup root ) {
        // Every row uses the same layout; all per-thread data is filled in later by bindView.
        View v = this.inflater.inflate( LayoutIds.home_overview_row, root, false );
        ThreadViewHolder holder = new ThreadViewHolder();
        holder.dateView = (TextView) v.findViewById( ViewIds.date );
        holder.bodyView = (TextView) v.findViewById( ViewIds.message );
        holder.nameView = (TextView) v.findViewById( ViewIds.name );
        holder.draftIcon = (ImageView) v.findViewById( ViewIds.draft_icon );
        holder.countView = (TextView) v.findViewById( ViewIds.message_count );
        holder.typeIcon = (MessageThreadIcon) v.findViewById( ViewIds.type_icon );
        holder.attachmentIcon = (ImageView) v.findViewById( ViewIds.attachment_icon );
        v.setTag( holder );
        return v;
    }

    @Override
    public void changeCursor( Cursor cursor ) {
        // The cached per-thread cursors belong to the old list, so they are closed with it.
        for ( SimpleArraySet<Cursor> cache : Arrays.asList( this.smsThreadCursors, this.freeMessageCursors ) ) {
            for ( int i = 0; i < cache.size(); i++ ) {
                // A query may have returned null and that null was cached, so it is skipped here.
                if ( cache.valueAt( i ) != null ) {
                    cache.valueAt( i ).close();
                }
            }
            cache.clear();
        }
        super.changeCursor( cursor );
    }
}
