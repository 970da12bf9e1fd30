/*
 * Lets the user check messages of one conversation and delete them. onCreate picks the sources
 * from the content type of the intent's data URI: a free-message thread merges free-message, SMS
 * and local SMS adapters, an mms-sms thread merges the two SMS adapters. Each source keeps an
 * id-to-checked map that the reset methods rebuild from its cursor, while selection changes arrive
 * as Handler messages that move two running counts, which in turn enable or disable the menu
 * items. Deletion is confirmed through dialog 1; applyActionBarSettings removes checked free
 * messages and then calls checkSuperCalled for checked SMS, and both put their counts into the
 * result intent created in onResume.
 */
package app.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import app.resources2.LayoutIds;
import app.resources2.MenuIds;
import app.resources2.StringIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.contacts.picker.SortedMergeAdapter;
import app.data.model.QueryMap;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.LongArrays;
import app.messaging.notify.SmsUtils;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageDeleteAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.DeleteThreadAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MessageThreadDeleteActivity extends ListBaseActivity
    implements ActionMarker, Handler.Callback
{

    /**
     * Created anew in each onResume; the delete methods put their counts into it and pass it to
     * setResult, so they rely on onResume having run.
     */
    private Intent mResultIntent;

    private String[] mRecipientNumbers;
    private String[] mRecipientNames;
    private String mRecipientsText;

    /**
     * Merged list adapter built by initFreeMessageLoaders or initSmsLoaders; the reset methods
     * notify it after changing a map so row check states redraw.
     */
    BaseAdapter mAdapter;

    /**
     * Checked items over all sources; handleMessage keeps it within 0 and getTotalCount, and it
     * drives the menu item states and the count in the delete dialog.
     */
    private int mSelectedCount;
    /**
     * Checked SMS items only, remote and local; when above zero, deleting first requires this app
     * to be the default SMS app.
     */
    private int mSmsSelectedCount;

    /**
     * Built with this activity as its Callback, so any message sent to it is handled by
     * handleMessage.
     */
    Handler mUiHandler;

    DeleteThreadAdapter mSmsLocalLoader;
    DeleteThreadAdapter mSmsLoader;
    FreeMessageDeleteAdapter mFreeMessageLoader;

    String mMimeType;

    /**
     * Cursors of the three sources; getTotalCount and the two SMS reset methods treat a null
     * cursor as having no rows.
     */
    Cursor mSmsLocalCursor;
    Cursor mSmsCursor;
    Cursor mFreeMessageCursor;

    /**
     * Per source, message id to checked flag; the reset methods fill them with every row unchecked
     * and the delete methods remove deleted ids. ConcurrentHashMap permits removing entries while
     * iterating its keySet and rejects null values. mMmsChecked marks which ids in mSmsChecked
     * checkSuperCalled deletes through the MMS URI.
     */
    Map<Long, Boolean> mSmsLocalChecked;
    Map<Long, Boolean> mFreeMessageChecked;
    Map<Long, Boolean> mSmsChecked;
    Map<Long, Boolean> mMmsChecked;

    private static final String[] SMS_PROJECTION = new String[] {
        "body",
        "date"
    };

    private static final int[] PROJECTION_IDS = new int[] {
        ViewIds.message,
        ViewIds.sendingDate
    };

    /**
     * Each per-source adapter is given one of these listeners at construction to report its
     * selection changes.
     */
    private final FreeMessageDeleteAdapter.SelectionCallback mFreeMessageListener =
        new FreeMessageReadListener(this);

    private final DeleteThreadAdapter.SelectionListener mSmsListener =
        new SmsReadListener(this);

    private final DeleteThreadAdapter.SelectionListener mLocalSmsListener =
        new SmsDeliveryListener(this);

    final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new MessageLoaderCallbacks(this);

    /**
     * Builds all three adapters without a cursor and merges them in the order free messages, SMS,
     * local SMS; only the RestartLoader2 task is started here, with the thread URI under
     * loaderUri.
     */
    private void initFreeMessageLoaders(Uri uri)
    {
        mFreeMessageLoader = new FreeMessageDeleteAdapter(this, null, mFreeMessageListener);
        mSmsLoader = new DeleteThreadAdapter(this, null, mSmsListener);
        mSmsLocalLoader = new DeleteThreadAdapter(this, null, mLocalSmsListener);
        mAdapter = new SortedMergeAdapter(
            BaseAdapter.IGNORE_ITEM_VIEW_TYPE);
        ((SortedMergeAdapter)mAdapter).setSources(
            mFreeMessageLoader, mSmsLoader, mSmsLocalLoader);

        Bundle args = new Bundle();
        args.putParcelable("loaderUri", uri);
        runOnUiThread(new RestartLoader2(this, args));
    }

    private void initSmsLoaders(Uri uri)
    {
        mSmsLoader = new DeleteThreadAdapter(this, null, mSmsListener);
        mSmsLocalLoader = new DeleteThreadAdapter(this, null, mLocalSmsListener);
        mAdapter = new SortedMergeAdapter(
            BaseAdapter.IGNORE_ITEM_VIEW_TYPE);
        ((SortedMergeAdapter)mAdapter).setSources(
            mSmsLoader, mSmsLocalLoader);

        Bundle args = new Bundle();
        args.putParcelable("loaderUri", uri);
        // runOnUiThread runs the task at once when called on the UI thread, as from onCreate, so
        // RestartLoader0 reads the thread URI before the same bundle is overwritten below.
        runOnUiThread(new RestartLoader0(this, args));

        // The thread URI's last segment is taken as an id, e.g. a URI ending in /42 yields
        // SMSProvider.smsUri with 42 appended for RestartLoader1; a non-numeric segment throws
        // NumberFormatException.
        uri = ContentUris.withAppendedId(SMSProvider.smsUri,
            Long.parseLong(uri.getLastPathSegment()));
        args.putParcelable("loaderUri", uri);
        runOnUiThread(new RestartLoader1(this, args));
    }

    /**
     * Deletes every checked free message, then lets checkSuperCalled delete the checked SMS, then
     * rebuilds the free-message selection. toDelete counts every map entry, checked or not: 5
     * entries with 2 checked give resultCountFM 5 and resultDeletedFM 2.
     */
    final void applyActionBarSettings()
    {
        AppLogger.logInfo("MessageThreadDeleteLibActivity", "delete messages");

        int toDelete = 0;
        int deleted = 0;
        ContentResolver resolver = getContentResolver();

        for (Long freeMessageid : mFreeMessageChecked.keySet())
        {
            toDelete++;
            Boolean checked = mFreeMessageChecked.get(freeMessageid);
            // Unboxing here cannot meet null because ConcurrentHashMap stores no null values.
            if (checked)
            {
                AppLogger.logInfo("MessageThreadDeleteLibActivity",
                    "delete messageID " + freeMessageid);

                // The SMS rows linked to this free message are removed before the free message row
                // itself.
                SmsQueries.deleteSmsForFreeMessage(this, freeMessageid);

                final Uri delUri = ContentUris.withAppendedId(
                    FreeMessageProvider.messagesUri, freeMessageid);
                resolver.delete(delUri, null, null);

                // Removing while iterating keySet is allowed for ConcurrentHashMap; the reset
                // below refills the map from the cursor anyway.
                mFreeMessageChecked.remove(freeMessageid);

                deleted++;
            }
        }
        mResultIntent.putExtra("resultCountFM", toDelete);
        mResultIntent.putExtra("resultDeletedFM", deleted);
        setResult(Activity.RESULT_OK, mResultIntent);

        // Calls setResult again with the same intent, which by then also carries the SMS counts
        // next to the free-message ones.
        checkSuperCalled();

        // resetFreeMessageSelection reads mFreeMessageCursor without a null check, so that cursor
        // must be set at this point.
        resetFreeMessageSelection();
    }

    @Override
    protected boolean shouldShowLogo()
    {
        return false;
    }

    @Override
    protected boolean shouldShowTitle()
    {
        return true;
    }

    @Override
    protected boolean showSettingsMenuItem()
    {
        return false;
    }

    @Override
    protected void applyContentView()
    {
        // Set on the window before super.applyContentView builds the content, so the action bar
        // can split on narrow screens.
        getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        super.applyContentView();
    }

    @Override
    protected CharSequence getCapabilitiesSubtitle(QueryMap queryMap)
    {
        return null;
    }

    /**
     * Delete needs at least one checked item, select all needs fewer checked than getTotalCount,
     * and deselect all needs two or more checked; other items return early and keep their state.
     */
    @Override
    protected void onCapabilitiesMenuItem(MenuItem item)
    {
        super.onCapabilitiesMenuItem(item);

        boolean val = true;

        if (item.getItemId() == ViewIds.menuItemDeleteSelected)
        {
            // don't allow the selection of 0 messages
            val = mSelectedCount > 0;
        }
        else if (item.getItemId() == ViewIds.menuItemSelectAll)
        {
            val = mSelectedCount < getTotalCount();
        }
        else if (item.getItemId() == ViewIds.menuItemDeselectAll)
        {
            val = mSelectedCount > 1;
        }
        else
        {
            return;
        }

        item.setEnabled(val);
    }

    @Override
    protected final boolean setSettingsIntentClass(Intent intent)
    {
        return false;
    }

    /**
     * Codes 1 and 2 move both counts, codes 3 and 4 only the overall count, and each step is
     * clamped to 0 through getTotalCount; e.g. unchecking at 0 gives -1, clamped back to 0.
     * Handled codes refresh the menu and return true; others return false so the Handler falls
     * back to its own handling.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 2:
            {
                // an SMS was unchecked
                mSmsSelectedCount--;
                mSmsSelectedCount = Math.max(mSmsSelectedCount, 0);

                mSelectedCount--;
                mSelectedCount = Math.max(mSelectedCount, 0);
                break;
            }
            case 3:
            {
                // a free message was checked
                mSelectedCount++;
                mSelectedCount = Math.min(mSelectedCount, getTotalCount());
                break;
            }
            case 4:
            {
                // a free message was unchecked
                mSelectedCount--;
                mSelectedCount = Math.max(mSelectedCount, 0);
                break;
            }
            case 1:
            {
                // an SMS was checked
                mSmsSelectedCount++;
                mSmsSelectedCount = Math.min(mSmsSelectedCount, getTotalCount());

                mSelectedCount++;
                mSelectedCount = Math.min(mSelectedCount, getTotalCount());
                break;
            }
            default:
                return false;
        }

        refreshOptionsMenu();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Passing this makes handleMessage the receiver of every message sent to mUiHandler.
        mUiHandler = new Handler(this);

        mSmsChecked = new ConcurrentHashMap<Long, Boolean>();
        mSmsLocalChecked = new ConcurrentHashMap<Long, Boolean>();
        mFreeMessageChecked = new ConcurrentHashMap<Long, Boolean>();
        mMmsChecked = new ConcurrentHashMap<Long, Boolean>();

        final Bundle extras = getIntent().getExtras();
        final Uri data = getIntent().getData();
        // Both the intent's data and extras are required; the data URI's content type selects the
        // sources below.
        mMimeType = getContentResolver().getType(data);

        if (FreeMessageProvider.threadItemType.equals(mMimeType))
        {
            initFreeMessageLoaders(data);
        }
        else if ("vnd.android.cursor.item/sms-chat".equals(mMimeType))
        {
            // This content type is rejected outright with a RuntimeException.
            throw new RuntimeException("vnd.android.cursor.item/sms-chat"
                + "not supported anymore!");
        }
        else if ("vnd.android-dir/mms-sms".equals(mMimeType))
        {
            initSmsLoaders(data);
        }

        // TRANSCRIPT_MODE_NORMAL keeps the list at its end when rows arrive while it is already
        // there, and setSelection with the count starts it at the bottom.
        getCapabilitiesText().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        getCapabilitiesText().setAdapter(mAdapter);
        getCapabilitiesText().setSelection(mAdapter.getCount());

        mRecipientNumbers = extras.getStringArray("IReceiverInfo.NUMBERS");
        // Each recipient number is resolved to a name and the names are joined for the title, e.g.
        // two names give "Name1, Name2".
        mRecipientNames = ContactsHelper.resolveNameArray(this, mRecipientNumbers);
        mRecipientsText = TextUtils.join(
            ", ", mRecipientNames);
        setActionBarTitle(mRecipientsText);
    }

    /**
     * Sums the rows of all non-null cursors, e.g. 3 SMS rows, 2 local rows and a null free-message
     * cursor give 5.
     */
    private int getTotalCount()
    {
        int total = 0;
        if (mSmsCursor != null)
        {
            total += mSmsCursor.getCount();
        }
        if (mSmsLocalCursor != null)
        {
            total += mSmsLocalCursor.getCount();
        }
        if (mFreeMessageCursor != null)
        {
            total += mFreeMessageCursor.getCount();
        }
        return total;
    }

    /**
     * Reset the free message selection.
     */
    final void resetFreeMessageSelection()
    {
        mFreeMessageChecked.clear();

        final int pos = mFreeMessageCursor.getPosition();
        if (mFreeMessageCursor.moveToFirst())
        {
            final int idIdx = mFreeMessageCursor.getColumnIndex(
                "_id");
            do
            {
                final long id = mFreeMessageCursor.getLong(idIdx);
                mFreeMessageChecked.put(id, false);
            }
            while (mFreeMessageCursor.moveToNext());
        }
        mFreeMessageCursor.moveToPosition(pos);

        refreshOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reset the local sms selection.
     */
    final void resetLocalSmsSelection()
    {
        mSmsLocalChecked.clear();

        if (mSmsLocalCursor != null)
        {
            final int pos = mSmsLocalCursor.getPosition();
            if (mSmsLocalCursor.moveToFirst())
            {
                final int idIdx = mSmsLocalCursor.getColumnIndex(
                    "_id");
                do
                {
                    final long id = mSmsLocalCursor.getLong(idIdx);
                    mSmsLocalChecked.put(id, false);
                }
                while (mSmsLocalCursor.moveToNext());
            }
            mSmsLocalCursor.moveToPosition(pos);
        }

        refreshOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reset the sms selection.
     */
    final void resetSmsSelection()
    {
        mSmsChecked.clear();

        if (mSmsCursor != null)
        {
            final int pos = mSmsCursor.getPosition();
            if (mSmsCursor.moveToFirst())
            {
                final int idIdx = mSmsCursor.getColumnIndex(
                    "_id");
                do
                {
                    final long id = mSmsCursor.getLong(idIdx);
                    mSmsChecked.put(id, false);
                }
                while (mSmsCursor.moveToNext());
            }
            mSmsCursor.moveToPosition(pos);
        }

        refreshOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            // Dialog 1 is the delete confirmation; its text depends on the current count, which
            // changes between showings, and the positive button hands off to
            // ConversationTypeListener.
            case 1:
                builder.setTitle(StringResources.delete);
                builder.setMessage(""); // will be set in onPrepareDialog
                builder.setNegativeButton(StringResources.cancel, null);
                builder.setPositiveButton(StringResources.ok,
                    new ConversationTypeListener(this));
                break;

            default:
                return super.onCreateDialog(id);
        }
        return builder.create();
    }

    @Override
    protected int getLayoutResId()
    {
        return LayoutIds.message_thread_delete;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.message_thread_delete, menu);
        // These three ids are the ones onCapabilitiesMenuItem enables or disables.
        trackMenuItem(menu, ViewIds.menuItemDeleteSelected);
        trackMenuItem(menu, ViewIds.menuItemSelectAll);
        trackMenuItem(menu, ViewIds.menuItemDeselectAll);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back clears the overall count before the default key handling runs.
            mSelectedCount = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        AppLogger.logInfo("MessageThreadDeleteLibActivity", "menu selected");
        final int nrMessages;

        // Marks every entry in all maps checked, counting up per entry and clamping to
        // getTotalCount; e.g. 4 rows with 1 already checked reach 5 and clamp to 4. The SMS count
        // is then set from the two SMS map sizes.
        if (item.getItemId() == ViewIds.menuItemSelectAll)
        {
            for (final Long id : mSmsChecked.keySet())
            {
                mSmsChecked.put(id, true);
                mSelectedCount++;
                mSmsSelectedCount++;
            }
            for (final Long id : mSmsLocalChecked.keySet())
            {
                mSmsLocalChecked.put(id, true);
                mSelectedCount++;
                mSmsSelectedCount++;
            }
            for (final Long id : mFreeMessageChecked.keySet())
            {
                mFreeMessageChecked.put(id, true);
                mSelectedCount++;
            }
            nrMessages = Math.min(mSelectedCount, getTotalCount());
            mSmsSelectedCount = mSmsChecked.size() + mSmsLocalChecked.size();
        }
        else if (item.getItemId() == ViewIds.menuItemDeselectAll)
        {
            for (final Long id : mSmsChecked.keySet())
            {
                mSmsChecked.put(id, false);
                mSelectedCount--;
                mSmsSelectedCount--;
            }
            for (final Long id : mSmsLocalChecked.keySet())
            {
                mSmsLocalChecked.put(id, false);
                mSelectedCount--;
                mSmsSelectedCount--;
            }
            for (final Long id : mFreeMessageChecked.keySet())
            {
                mFreeMessageChecked.put(id, false);
                mSelectedCount--;
            }
            nrMessages = Math.max(mSelectedCount, 0);
            mSmsSelectedCount = 0;
        }
        else if (item.getItemId() == ViewIds.menuItemDeleteSelected)
        {
            // With any SMS checked and this app not the default SMS app, a dialog is shown instead
            // of deleting: a one-time one if a default SMS package exists, otherwise a
            // not-supported one. Otherwise, including when only free messages are checked, dialog
            // 1 asks for confirmation.
            boolean hasSmsMessage = mSmsSelectedCount > 0;
            if (hasSmsMessage)
            {
                if (!SmsUtils.isDefaultSmsApp(getApplicationContext()))
                {
                    if (SmsUtils.hasDefaultSmsPackage(this))
                    {
                        SmsUtils.showSmsDialogOnce(
                            this, StringResources.app_is_not_default_delete);
                    }
                    else
                    {
                        SmsUtils.showSmsNotSupportedDialog(this,
                            StringResources.app_is_not_default_unavailable_delete);
                    }
                    return true;
                }
                else
                {
                    AppLogger.logInfo("MessageThreadDeleteLibActivity",
                        "toDelete: " + mSelectedCount);
                    showDialog(1);
                    return true;
                }
            }
            AppLogger.logInfo("MessageThreadDeleteLibActivity",
                "toDelete: " + mSelectedCount);
            showDialog(1);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        // Reached only by select all and deselect all; delete and other items have already
        // returned.
        mSelectedCount = nrMessages;
        refreshOptionsMenu();
        mAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case 1:
                final AlertDialog alertDialog = (AlertDialog)dialog;
                final Resources r = getResources();
                // getQuantityString chooses the plural form for mSelectedCount and also formats
                // that count into the text.
                alertDialog.setMessage(r.getQuantityString(
                    StringIds.deleteSelectedMsg, mSelectedCount, mSelectedCount));
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // State is present only when onSaveInstanceState stored its nested bundle under this key.
        if (savedInstanceState.containsKey(
            "MessageThreadDeleteLibActivity:State"))
        {
            final Bundle state = savedInstanceState.getBundle(
                "MessageThreadDeleteLibActivity:State");

            final long[] fmKeys = state.getLongArray(
                "STATE_FM_KEYS");
            final long[] smsKeys = state.getLongArray(
                "STATE_SMS_KEYS");
            final long[] smsLocalKeys = state.getLongArray(
                "STATE_SMS_LOCAL_KEYS");
            final long[] isMms = state.getLongArray(
                "STATE_IS_MMS_KEYS");

            final boolean[] fmVals = state.getBooleanArray(
                "STATE_FM_VALS");
            final boolean[] smsVals = state.getBooleanArray(
                "STATE_SMS_VALS");
            final boolean[] smsLocalVals = state.getBooleanArray(
                "STATE_SMS_LOCAL_VALS");
            final boolean[] isMmsVals = state.getBooleanArray(
                "STATE_IS_MMS_VALS");

            // Keys and flags are paired by index; a pair is skipped when either array is missing
            // or their lengths differ, and restored entries are added to whatever the maps already
            // hold.
            if (fmKeys != null && fmVals != null
                && fmKeys.length == fmVals.length)
            {
                for (int i = 0; i < fmKeys.length; i++)
                {
                    mFreeMessageChecked.put(fmKeys[i], fmVals[i]);
                }
            }

            if (smsKeys != null && smsVals != null
                && smsKeys.length == smsVals.length)
            {
                for (int i = 0; i < smsKeys.length; i++)
                {
                    mSmsChecked.put(smsKeys[i], smsVals[i]);
                }
            }

            if (smsLocalKeys != null && smsLocalVals != null
                && smsLocalKeys.length == smsLocalVals.length)
            {
                for (int i = 0; i < smsLocalKeys.length; i++)
                {
                    mSmsLocalChecked.put(smsLocalKeys[i], smsLocalVals[i]);
                }
            }

            if (isMms != null && isMmsVals != null
                && isMms.length == isMmsVals.length)
            {
                for (int i = 0; i < isMms.length; i++)
                {
                    mMmsChecked.put(isMms[i], isMmsVals[i]);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mResultIntent = new Intent();
    }

    /**
     * Splits each map into an id array and a flag array, expected to pair by index, converts the
     * boxed arrays to primitive ones through LongArrays, and nests all eight under one key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        final Long[] fmKeys = mFreeMessageChecked.keySet().toArray(
            LongArrays.EMPTY_LONG_OBJECTS);
        final Long[] smsKeys = mSmsChecked.keySet().toArray(
            LongArrays.EMPTY_LONG_OBJECTS);
        final Long[] smsLocalKeys = mSmsLocalChecked.keySet().toArray(
            LongArrays.EMPTY_LONG_OBJECTS);
        final Long[] isMmsKeys = mMmsChecked.keySet().toArray(
            LongArrays.EMPTY_LONG_OBJECTS);

        final Boolean[] fmVals = mFreeMessageChecked.values().toArray(
            LongArrays.EMPTY_BOOLEAN_OBJECTS);
        final Boolean[] smsVals = mSmsChecked.values().toArray(
            LongArrays.EMPTY_BOOLEAN_OBJECTS);
        final Boolean[] smsLocalVals = mSmsLocalChecked.values().toArray(
            LongArrays.EMPTY_BOOLEAN_OBJECTS);
        final Boolean[] isMmsVals = mMmsChecked.values().toArray(
            LongArrays.EMPTY_BOOLEAN_OBJECTS);

        final Bundle state = new Bundle();

        state.putLongArray("STATE_FM_KEYS",
            LongArrays.toLongArray(fmKeys));
        state.putLongArray("STATE_SMS_KEYS",
            LongArrays.toLongArray(smsKeys));
        state.putLongArray("STATE_SMS_LOCAL_KEYS",
            LongArrays.toLongArray(smsLocalKeys));
        state.putLongArray("STATE_IS_MMS_KEYS",
            LongArrays.toLongArray(isMmsKeys));

        state.putBooleanArray("STATE_FM_VALS",
            LongArrays.toBooleanArray(fmVals));
        state.putBooleanArray("STATE_SMS_VALS",
            LongArrays.toBooleanArray(smsVals));
        state.putBooleanArray("STATE_SMS_LOCAL_VALS",
            LongArrays.toBooleanArray(smsLocalVals));
        state.putBooleanArray("STATE_IS_MMS_VALS",
            LongArrays.toBooleanArray(isMmsVals));

        outState.putBundle(
            "MessageThreadDeleteLibActivity:State", state);
    }

    /**
     * Deletes checked SMS and checked local SMS, summing over both maps: toDelete counts every
     * non-null id seen, deleted only the checked ones. Afterwards both counts are zeroed and both
     * SMS maps are refilled as unchecked.
     */
    final void checkSuperCalled()
    {
        AppLogger.logInfo("MessageThreadDeleteLibActivity", "delete messages");

        int toDelete = 0;
        int deleted = 0;
        final Set<Long> keys = mSmsChecked.keySet();
        ContentResolver resolver = getContentResolver();

        for (final Long id : keys)
        {
            if (id != null)
            {
                toDelete++;
                Boolean checked = mSmsChecked.get(id);
                if (checked != null && checked)
                {
                    AppLogger.logInfo("MessageThreadDeleteLibActivity",
                        "delete messageID " + id);

                    // The MMS flag for the same id selects the table; an id absent from
                    // mMmsChecked is deleted as an SMS.
                    checked = mMmsChecked.get(id);
                    final boolean isMms = checked != null
                        && checked;
                    final Uri uri = isMms ? SmsQueries.mmsUri : SmsQueries.smsUri;
                    final Uri delUri = ContentUris.withAppendedId(uri, id);

                    resolver.delete(delUri, null, null);

                    mSmsChecked.remove(id);

                    deleted++;
                }
            }
        }

        for (final Long messageId : mSmsLocalChecked.keySet())
        {
            if (messageId != null)
            {
                toDelete++;
                Boolean checked = mSmsLocalChecked.get(messageId);
                if (checked != null && checked)
                {
                    AppLogger.logInfo("MessageThreadDeleteLibActivity",
                        "delete local messageID " + messageId);

                    // Local messages are always deleted through SMSProvider.smsUri, never the MMS
                    // URI.
                    final Uri delUri = ContentUris.withAppendedId(
                        SMSProvider.smsUri, messageId);
                    resolver.delete(delUri, null, null);

                    mSmsLocalChecked.remove(messageId);

                    deleted++;
                }
            }
        }

        // Added next to any free-message counts the intent already holds, then handed to
        // setResult.
        mResultIntent.putExtra("resultDCountSMS", toDelete);
        mResultIntent.putExtra("resultDeletedSMS", deleted);
        setResult(Activity.RESULT_OK, mResultIntent);

        mSelectedCount = 0;
        mSmsSelectedCount = 0;
        resetSmsSelection();
        resetLocalSmsSelection();
    }
}
