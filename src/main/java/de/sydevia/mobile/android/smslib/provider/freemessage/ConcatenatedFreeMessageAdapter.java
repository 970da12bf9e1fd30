/*
 * Combines free messages and related SMS into one list through SortedMergeAdapter, and its sources
 * are set only here. The constructor wraps the given cursor in a FreeMessageAdapter and wraps the
 * cursor that SmsQueries.loadSmsForCursor returns for it in a MessageThreadAdapter. If the given
 * cursor has a first row, it adds a third adapter over that row's SMS thread, newest first. An
 * observer on the given cursor swaps in a freshly loaded SMS cursor whenever that cursor reports a
 * change.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DataSetObserver;

import app.contacts.picker.SortedMergeAdapter;
import app.messaging.notify.ComparableAdapter;

import de.sydevia.mobile.android.smslib.provider.sms.MessageThreadAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

public class ConcatenatedFreeMessageAdapter extends SortedMergeAdapter {
    private final Activity activity;
    private DataSetObserver cursorObserver;
    private FreeMessageAdapter threads;
    private MessageThreadAdapter smsAdapter;

    private class CursorChangeObserver extends DataSetObserver {
        private CursorChangeObserver() {
        }

        @Override
        public void onChanged() {
            // Loads from the cursor that the threads adapter holds when the change is reported,
            // which is not necessarily the cursor passed to the constructor.
            ConcatenatedFreeMessageAdapter.this.smsAdapter.changeCursor( SmsQueries.loadSmsForCursor( ConcatenatedFreeMessageAdapter.this.activity, ConcatenatedFreeMessageAdapter.this.threads.getCursor() ) );
        }
    }

    public ConcatenatedFreeMessageAdapter( Activity activity, Cursor cursor, ViewFiller viewFill, FreeMessageAdapter.ItemClickListener listener ) {
        super( -1 );
        this.activity = activity;
        this.cursorObserver = new CursorChangeObserver();
        cursor.registerDataSetObserver( this.cursorObserver );
        this.threads = new FreeMessageAdapter( activity, cursor, viewFill, listener );
        Cursor c = SmsQueries.loadSmsForCursor( activity, cursor );
        this.smsAdapter = new MessageThreadAdapter( activity, c, viewFill );
        ComparableAdapter[] adapters;
        // moveToFirst also leaves the cursor on the row that getThreadId reads next; an empty
        // cursor gets only two sources.
        if ( cursor.moveToFirst() ) {
            String[] projection = new String[]{"_id", "date", "type", "body"};
            long fmThreadId = SmsQueries.getThreadId( cursor );
            Cursor messages = activity.managedQuery( ContentUris.withAppendedId( SMSProvider.threadUri, fmThreadId ), projection, null, null, "date DESC" );
            adapters = new ComparableAdapter[]{this.threads, this.smsAdapter, new MessageThreadAdapter( activity, messages, viewFill )};
        } else {
            adapters = new ComparableAdapter[]{this.threads, this.smsAdapter};
        }
        // Calls the superclass directly, because the override below ignores every call.
        super.setSources( adapters );
    }

    // Sources are fixed once in the constructor
    @Override
    public final void setSources( ComparableAdapter<Long>... sources ) {
    }
}
