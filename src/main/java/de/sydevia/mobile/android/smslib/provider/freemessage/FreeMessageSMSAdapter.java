/*
 * Shows one free-message conversation merged with SMS messages in a single sorted list by handing
 * child adapters to the merging base class. The free-message cursor drives everything: it feeds
 * its own adapter, selects the matching SMS thread, and, through a registered observer, re-selects
 * that thread whenever its data changes. When the cursor has rows, a third adapter adds SMS
 * messages queried by thread id. The adapter set is fixed once the constructor finishes.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;

import de.sydevia.mobile.android.smslib.provider.SortedMergeAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMessageAdapter;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;

public class FreeMessageSMSAdapter extends SortedMergeAdapter {

  private final Activity context;
  private DataSetObserver dataObserver;
  private SmsMessageAdapter smsAdapter;
  private FreeMessageAdapter fmAdapter;

  /**
   * Swaps the SMS adapter's cursor for a fresh lookup built from the free-message adapter's
   * current cursor, so the SMS part follows changes in the free-message data.
   */
  private class DataObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      FreeMessageSMSAdapter.this.smsAdapter.changeCursor(SMSContentProviderHelper
          .getCorrespondingSMSThread(context, fmAdapter.getCursor()));
    }
  }

  public FreeMessageSMSAdapter(final Activity context,
      final Cursor freemessageCursor,
      final OnLongClickWithDataListener longListener,
      final FreeMessageAdapter.OpenMessageStatesViewCallback openMessageStatesViewCallback) {
    super(-1);

    this.context = context;

    this.dataObserver = new DataObserver();
    // Without this registration, the SMS adapter would keep showing the thread found at
    // construction after the free-message data changes.
    freemessageCursor.registerDataSetObserver(dataObserver);

    fmAdapter = new FreeMessageAdapter(context, freemessageCursor, longListener,
        openMessageStatesViewCallback);

    final Cursor smsThreadCur = SMSContentProviderHelper
        .getCorrespondingSMSThread(context, freemessageCursor);
    smsAdapter = new SmsMessageAdapter(context, smsThreadCur, longListener);

    // This is false for an empty cursor, and then no thread id is read and only two adapters are
    // merged. It also leaves the cursor on its first row before the thread id is read.
    if (freemessageCursor.moveToFirst()) {
      String[] projection = { "_id", "date", "type", "body" };
      long threadId = SMSContentProviderHelper
          .getSMSThreadIDFromFreemessageThread(freemessageCursor);
      Uri uri = ContentUris.withAppendedId(SMSProvider.CONTENT_URI_THREAD,
          threadId);
      // Because this is a managed query, the activity handles the cursor's lifecycle; the rows
      // come newest first.
      Cursor smsMessagesLocally = context.managedQuery(uri, projection,
          null, null, "date DESC");

      SmsMessageAdapter smsAdapterLocally = new SmsMessageAdapter(
          context, smsMessagesLocally, longListener);
      // This goes through super because this class's own setAdapters ignores every call.
      super
          .setAdapters(fmAdapter,
              smsAdapter,
              smsAdapterLocally);
    } else {
      super.setAdapters(
          fmAdapter,
          smsAdapter);
    }
    
    
  }

  /**
   * Calls made on this object, including calls through a base-class reference, change nothing and
   * report no error.
   */
  @Override
  public final void setAdapters(SortedDataAccessAdapter<Long>... adapters) {
    // never allow a change on these adapters at runtime
  };
}
