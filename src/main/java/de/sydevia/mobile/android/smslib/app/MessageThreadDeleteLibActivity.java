/*
 * Lists the messages of one conversation with a checkbox per row and deletes the checked ones
 * after the user confirms. The content type of the intent data picks the mode. A free-message
 * thread merges free messages, the matching system SMS/MMS thread and locally stored SMS into one
 * list, while an mms-sms thread merges only the two SMS sources. Cursor loaders feed the adapters,
 * and each finished load rebuilds that source's map from message id to checked flag. Row toggles
 * reach the activity through state-access listeners, which update those maps and post counter
 * changes to a Handler; the counters then drive the action bar items and the confirmation text.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.provider.SortedMergeAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageDeleteAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMessageDeleteAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMmsProjection;
import de.sydevia.mobile.android.smslib.util.ArrayUtils;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.Utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the messages of a conversation and allows to delete the selected
 * ones.
 */
public abstract class MessageThreadDeleteLibActivity
		extends ListLibActivity implements IReceiverInfo, Handler.Callback
{
	/**
	 * Result extras: COUNT holds how many ids the matching checked-state maps held when deletion
	 * ran, and DELETED holds how many of them were deleted; the SMS pair covers both the system
	 * and the local SMS maps.
	 */
	public static final String EXTRA_RESULT_COUNT_SMS = "resultDCountSMS";
	public static final String EXTRA_RESULT_DELETED_SMS = "resultDeletedSMS";
	public static final String EXTRA_RESULT_COUNT_FM = "resultCountFM";
	public static final String EXTRA_RESULT_DELETED_FM = "resultDeletedFM";

	private static final String TAG = MessageThreadDeleteLibActivity.class
			.getSimpleName();
	/**
	 * Key of the nested Bundle that onSaveInstanceState writes and onRestoreInstanceState reads;
	 * the STATE_* keys below live inside that bundle as parallel key and value arrays, one pair
	 * per map.
	 */
	private static final String STATE = TAG + ":State";
	private static final String STATE_FM_KEYS = "STATE_FM_KEYS";
	private static final String STATE_FM_VALS = "STATE_FM_VALS";
	private static final String STATE_SMS_KEYS = "STATE_SMS_KEYS";
	private static final String STATE_SMS_VALS = "STATE_SMS_VALS";
	private static final String STATE_SMS_LOCAL_KEYS = "STATE_SMS_LOCAL_KEYS";
	private static final String STATE_SMS_LOCAL_VALS = "STATE_SMS_LOCAL_VALS";
	private static final String STATE_IS_MMS_KEYS = "STATE_IS_MMS_KEYS";
	private static final String STATE_IS_MMS_VALS = "STATE_IS_MMS_VALS";

	private static final int DIALOG_DELETE_MESSAGES = 1;

	/**
	 * Codes the state-access listeners post to handler. Each SMS code falls through in
	 * handleMessage into the matching general code, so an SMS toggle moves both counters.
	 */
	private static final int MSG_INCREASE_SMS_DEL_COUNTER = 1;
	private static final int MSG_DECREASE_SMS_DEL_COUNTER = 2;
	private static final int MSG_INCREASE_DEL_COUNTER = 3;
	private static final int MSG_DECREASE_DEL_COUNTER = 4;

	private static final String[] smsFrom = new String[]
	{ "body", "date" };
	private static final int[] smsTo = new int[]
	{ R.id.message, R.id.sendingDate };

	/**
	 * Loader ids that loaderCallback switches on; in free-message mode the SMS and local-SMS
	 * loaders are only started after the free-message load has finished.
	 */
	private static final int LOADER_ID_SMS = 0;
	private static final int LOADER_ID_SMS_LOCAL = 1;
	private static final int LOADER_ID_FM = 2;

	private BaseAdapter messageAdapter;
	protected String selectedContactNumberToCall;
	private Cursor smsMessages;
	private Cursor smsMessagesLocally;
	private Cursor freemessageCursor;

	/**
	 * Number of checked rows across all sources, kept within 0..getMaxMessagesCount(); it enables
	 * the action bar items and sets the dialog text.
	 */
	private int numberOfMessagesToDelete;
	/**
	 * Checked rows from the two SMS sources only; when it is above zero, deletion first requires
	 * the app to be the default SMS app.
	 */
	private int numberOfSmsToDelete;
	private String mimeType;
	private String[] allNames;
	private String name;
	private String[] allNumbers;
	private String threadID;
	/**
	 * Result intent, recreated on every onResume, so counts from an earlier resume are dropped;
	 * both delete methods add extras to it and pass it to setResult.
	 */
	private Intent result;
	/**
	 * Maps message id to checked flag, one map per source; the init*StateList methods fill them
	 * with false for every cursor row, and deletion removes the ids it deleted.
	 */
	private Map<Long, Boolean> isRowCheckedSMS;
	private Map<Long, Boolean> isRowCheckedSMSLocal;
	private Map<Long, Boolean> isRowCheckedFM;
	/**
	 * Maps message id to MMS flag and is filled only through the SMS listeners' onChange; ids that
	 * were never toggled are treated as SMS when deleted.
	 */
	private Map<Long, Boolean> isMmsMap;
	private FreeMessageDeleteAdapter fmAdapter;
	private SmsMessageDeleteAdapter smsAdapter;
	private SmsMessageDeleteAdapter smsLocalAdapter;
	private Handler handler;

	@Override
	protected boolean isShowSettingsOptionsMenuItem()
	{
		return false;
	}

	@Override
	protected boolean isShowActionBarLogo()
	{
		return false;
	}

	@Override
	protected boolean isShowActionBarTitle()
	{
		return true;
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.message_thread_delete;
	}

	@Override
	protected void onSetContentView()
	{
		// Split the action bar when the screen is narrow
		this.getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);

		super.onSetContentView();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The Handler is created on the thread that runs onCreate, so handleMessage runs on the
		// main thread alongside the menu and dialog code that also changes the counters.
		handler = new Handler(this);

		// ConcurrentHashMap lets the delete and select loops change or remove entries while
		// iterating over the key sets, without a ConcurrentModificationException.
		isRowCheckedSMS = new ConcurrentHashMap<Long, Boolean>();
		isRowCheckedSMSLocal = new ConcurrentHashMap<Long, Boolean>();
		isRowCheckedFM = new ConcurrentHashMap<Long, Boolean>();
		isMmsMap = new ConcurrentHashMap<Long, Boolean>();

		Bundle extras = getIntent().getExtras();

		Uri uri = getIntent().getData();
		// The content type of the data uri chooses which adapters and loaders are set up; the old
		// sms-chat type is rejected with a RuntimeException.
		mimeType = getContentResolver().getType(uri);

		// Get messages from Freemessage:
		if (FreeMessageProvider.CONTENT_TYPE_THREAD.equals(mimeType))
			setupForFreemessage(uri);
		else if ("vnd.android.cursor.item/sms-chat".equals(mimeType))
			throw new RuntimeException("vnd.android.cursor.item/sms-chatnot supported anymore!");
		else if ("vnd.android-dir/mms-sms".equals(mimeType))
			setupForMmsSms(uri);

		// Normal transcript mode keeps the list at the bottom when rows arrive while it is already
		// scrolled there; setSelection with the count jumps to the last row.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		getListView().setAdapter(messageAdapter);
		getListView().setSelection(messageAdapter.getCount());

		// Participant numbers from the extras are mapped to display names and joined with ", " for
		// the header, so two contacts show as their two names separated by a comma.
		allNumbers = extras.getStringArray("IReceiverInfo.NUMBERS");
		allNames = ContactsHelper.getDisplayNamesByNumbers(this, allNumbers);
		name = TextUtils.join(", ", allNames);
		setHeaderTitleText(name);
	}

	/**
	 * Runs on the main thread for messages posted by the state-access listeners. The SMS cases
	 * have no break, so they fall through into the general case: checking an SMS while one free
	 * message is already checked takes numberOfSmsToDelete from 0 to 1 and
	 * numberOfMessagesToDelete from 1 to 2. Other codes return false.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;

		switch (msg.what)
		{
			case MSG_INCREASE_SMS_DEL_COUNTER:
				numberOfSmsToDelete++;
				// Clamped to the total row count so repeated increases cannot exceed the number of
				// messages on screen; decreases are clamped at zero the same way.
				numberOfSmsToDelete = Math.min(numberOfSmsToDelete,
						getMaxMessagesCount());

			case MSG_INCREASE_DEL_COUNTER:
				numberOfMessagesToDelete++;
				numberOfMessagesToDelete = Math.min(numberOfMessagesToDelete,
						getMaxMessagesCount());
				updateManagedActionBarItems();
				break;

			case MSG_DECREASE_SMS_DEL_COUNTER:
				numberOfSmsToDelete--;
				numberOfSmsToDelete = Math.max(numberOfSmsToDelete, 0);

			case MSG_DECREASE_DEL_COUNTER:
				numberOfMessagesToDelete--;
				numberOfMessagesToDelete = Math.max(numberOfMessagesToDelete, 0);
				updateManagedActionBarItems();
				break;

			default:
				handled = false;
		}

		return handled;
	}

	@Override
	protected final boolean onStartContactSelectionActivity(Intent extras)
	{
		return false;
	}

	@Override
	protected final boolean onStartHomeActivity(Intent extras)
	{
		return false;
	}

	@Override
	protected final boolean onStartRecommendActivity(Intent extras)
	{
		return false;
	}

	@Override
	protected final boolean onStartSettingsActivity(Intent extras)
	{
		return false;
	}

	@Override
	protected boolean onStartInfoActivity(Intent extras)
	{
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Prepare the starting/stopping result:
		result = new Intent();
	}

	@Override
	protected CharSequence onUpdateCapabilitiesInfo(
			AbstractCapabilitesInfo capabilitesInfo)
	{
		return null;
	}

	/**
	 * Flattens each map into a long[] of keys and a boolean[] of values in one nested bundle;
	 * onRestoreInstanceState pairs them back by index, so key i belongs with value i.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// convert map keys and values into object arrays:
		final Long[] arrayFMKeys = isRowCheckedFM.keySet().toArray(
				ArrayUtils.EMPTY_LONG_OBJECT_ARRAY);
		final Long[] arraySMSKeys = isRowCheckedSMS.keySet().toArray(
				ArrayUtils.EMPTY_LONG_OBJECT_ARRAY);
		final Long[] arraySMSLocalKeys = isRowCheckedSMSLocal.keySet().toArray(
				ArrayUtils.EMPTY_LONG_OBJECT_ARRAY);
		final Long[] arrayIsMMSKeys = isMmsMap.keySet().toArray(
				ArrayUtils.EMPTY_LONG_OBJECT_ARRAY);
		final Boolean[] arrayFMVals = isRowCheckedFM.values().toArray(
				ArrayUtils.EMPTY_BOOLEAN_OBJECT_ARRAY);
		final Boolean[] arraySMSVals = isRowCheckedSMS.values().toArray(
				ArrayUtils.EMPTY_BOOLEAN_OBJECT_ARRAY);
		final Boolean[] arraySMSLocalVals = isRowCheckedSMSLocal.values()
				.toArray(ArrayUtils.EMPTY_BOOLEAN_OBJECT_ARRAY);
		final Boolean[] arrayIsMMSVals = isMmsMap.values().toArray(
				ArrayUtils.EMPTY_BOOLEAN_OBJECT_ARRAY);

		// Convert back to (primitive) data for the Bundle:
		Bundle state = new Bundle();
		// ArrayUtils.toPrimitive turns the boxed arrays into the primitive arrays that Bundle
		// stores.
		state.putLongArray(STATE_FM_KEYS, ArrayUtils.toPrimitive(arrayFMKeys));
		state.putLongArray(STATE_SMS_KEYS, ArrayUtils.toPrimitive(arraySMSKeys));
		state.putLongArray(STATE_SMS_LOCAL_KEYS,
				ArrayUtils.toPrimitive(arraySMSLocalKeys));
		state.putLongArray(STATE_IS_MMS_KEYS,
				ArrayUtils.toPrimitive(arrayIsMMSKeys));
		state.putBooleanArray(STATE_FM_VALS, ArrayUtils.toPrimitive(arrayFMVals));
		state.putBooleanArray(STATE_SMS_VALS,
				ArrayUtils.toPrimitive(arraySMSVals));
		state.putBooleanArray(STATE_SMS_LOCAL_VALS,
				ArrayUtils.toPrimitive(arraySMSLocalVals));
		state.putBooleanArray(STATE_IS_MMS_VALS,
				ArrayUtils.toPrimitive(arrayIsMMSVals));
		outState.putBundle(STATE, state);
	}

	/**
	 * Acts only when the saved bundle is present. It restores each map whose key and value arrays
	 * both exist and have equal length; a mismatched pair is skipped and that map keeps its
	 * contents. Entries are added with put, so ids already in a map are overwritten.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(STATE))
		{
			Bundle state = savedInstanceState.getBundle(STATE);

			long[] arrayFMKeys = state.getLongArray(STATE_FM_KEYS);
			long[] arraySMSKeys = state.getLongArray(STATE_SMS_KEYS);
			long[] arraySMSLocalKeys = state.getLongArray(STATE_SMS_LOCAL_KEYS);
			long[] arrayIsMMSKeys = state.getLongArray(STATE_IS_MMS_KEYS);
			boolean[] arrayFMVals = state.getBooleanArray(STATE_FM_VALS);
			boolean[] arraySMSVals = state.getBooleanArray(STATE_SMS_VALS);
			boolean[] arraySMSLocalVals = state.getBooleanArray(STATE_SMS_LOCAL_VALS);
			boolean[] arrayIsMMSVals = state.getBooleanArray(STATE_IS_MMS_VALS);

			if (arrayFMKeys != null && arrayFMVals != null
					&& arrayFMKeys.length == arrayFMVals.length)
			for (int i = 0; i < arrayFMKeys.length; i++)
				isRowCheckedFM.put(arrayFMKeys[i], arrayFMVals[i]);

			if (arraySMSKeys != null && arraySMSVals != null
					&& arraySMSKeys.length == arraySMSVals.length)
				for (int i = 0; i < arraySMSKeys.length; i++)
					isRowCheckedSMS.put(arraySMSKeys[i], arraySMSVals[i]);
			
			if (arraySMSLocalKeys != null && arraySMSLocalVals != null
					&& arraySMSLocalKeys.length == arraySMSLocalVals.length)
				for (int i = 0; i < arraySMSLocalKeys.length; i++)
					isRowCheckedSMSLocal.put(arraySMSLocalKeys[i], arraySMSLocalVals[i]);

			if (arrayIsMMSKeys != null && arrayIsMMSVals != null
					&& arrayIsMMSKeys.length == arrayIsMMSVals.length)
				for (int i = 0; i < arrayIsMMSKeys.length; i++)
					isMmsMap.put(arrayIsMMSKeys[i], arrayIsMMSVals[i]);
		}
	}

	// Freemessages
	private void setupForFreemessage(Uri uri)
	{
		// All three adapters start without a cursor and get theirs through swapCursor in
		// onLoadFinished. Only the free-message loader starts here, because the two SMS queries
		// are built from the loaded free-message thread.
		fmAdapter = new FreeMessageDeleteAdapter(this, null, fmStateAccess);
		smsAdapter = new SmsMessageDeleteAdapter(this, null, smsStateAccess);
		smsLocalAdapter = new SmsMessageDeleteAdapter(this, null, smsLocalStateAccess);
		// The merged adapter is what the list view shows and what notifyDataSetChanged is called
		// on after any state change.
		messageAdapter = new SortedMergeAdapter(-1);
		((SortedMergeAdapter) messageAdapter).setAdapters(fmAdapter,
				smsAdapter, smsLocalAdapter);

		// Load freemessages:
		Bundle loaderArgs = new Bundle();
		// onCreateLoader reads the target uri back from the loaderUri key.
		loaderArgs.putParcelable("loaderUri", uri);
		getSupportLoaderManager().initLoader(LOADER_ID_FM, loaderArgs,
				loaderCallback);
	}

	/**
	 * Clears isRowCheckedFM and refills it with false for every free-message row, so earlier
	 * checks are dropped after each load or deletion. The cursor position is saved and restored
	 * around the walk because the adapter reads the same cursor.
	 */
	private void initFreemessageStateList()
	{
		// reset list:
		isRowCheckedFM.clear();

		// initialize list:
		int curPos = freemessageCursor.getPosition();
		if (freemessageCursor.moveToFirst())
		{
			int colIdx = freemessageCursor.getColumnIndex("_id");

			do
			{
				long messageID = freemessageCursor.getLong(colIdx);
				isRowCheckedFM.put(messageID, false);
			} while (freemessageCursor.moveToNext());
		}
		freemessageCursor.moveToPosition(curPos);

		updateManagedActionBarItems();
		// update view:
		messageAdapter.notifyDataSetChanged();
	}

	// SMS/MMS
	private void setupForMmsSms(Uri threadUri)
	{
		// System SMS/MMS rows are queried from the thread uri itself, and local rows from
		// SMSProvider.CONTENT_URI with the thread id appended.
		smsAdapter = new SmsMessageDeleteAdapter(this, null, smsStateAccess);
		smsLocalAdapter = new SmsMessageDeleteAdapter(this, null, smsLocalStateAccess);
		messageAdapter = new SortedMergeAdapter(-1);
		((SortedMergeAdapter) messageAdapter).setAdapters(smsAdapter, smsLocalAdapter);

		// Load SMS:
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable("loaderUri", threadUri);
		getSupportLoaderManager().initLoader(LOADER_ID_SMS, loaderArgs,
				loaderCallback);

		// Load local SMS:
		Uri uri = ContentUris.withAppendedId(SMSProvider.CONTENT_URI,
				Long.parseLong(threadUri.getLastPathSegment()));
		// loaderUri now holds the local uri, built from the thread uri's last path segment parsed
		// as a long: a thread uri ending in 42 gives SMSProvider.CONTENT_URI/42, and a non-numeric
		// segment makes Long.parseLong throw NumberFormatException.
		loaderArgs.putParcelable("loaderUri", uri);
		getSupportLoaderManager().initLoader(LOADER_ID_SMS_LOCAL, loaderArgs,
				loaderCallback);
	}

	/**
	 * Resets isRowCheckedSMS to false for every row of the current system SMS cursor; a null
	 * cursor, as after a loader reset, leaves the map empty. It still refreshes the action bar and
	 * the merged list, and it keeps the cursor at the position the adapter left it.
	 */
	private void initSmsStateList()
	{
		// reset list:
		isRowCheckedSMS.clear();

		// initialize list:
		if (smsMessages != null)
		{
			int curPos = smsMessages.getPosition();
			if (smsMessages.moveToFirst())
			{
				int colIdx = smsMessages.getColumnIndex("_id");

				do
				{
					long messageID = smsMessages.getLong(colIdx);
					isRowCheckedSMS.put(messageID, false);
				} while (smsMessages.moveToNext());
			}
			smsMessages.moveToPosition(curPos);
		}

		updateManagedActionBarItems();
		// update view:
		messageAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same reset as initSmsStateList for the local SMS map and cursor, kept separate because each
	 * loader delivers its data on its own.
	 */
	private void initSmsLocalStateList()
	{
		// reset list:
		isRowCheckedSMSLocal.clear();

		// initialize list:
		if (smsMessagesLocally != null)
		{
			int curPos = smsMessagesLocally.getPosition();
			if (smsMessagesLocally.moveToFirst())
			{
				int colIdx = smsMessagesLocally.getColumnIndex("_id");

				do
				{
					long messageID = smsMessagesLocally.getLong(colIdx);
					isRowCheckedSMSLocal.put(messageID, false);
				} while (smsMessagesLocally.moveToNext());
			}
			smsMessagesLocally.moveToPosition(curPos);
		}

		updateManagedActionBarItems();
		// update view:
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the delete confirmation once. The message is set empty here so the dialog has a
	 * message area that onPrepareDialog fills with the current count each time it is shown. OK
	 * deletes according to the mode chosen in onCreate, and the free-message path also deletes the
	 * checked SMS.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder adb;
		adb = new AlertDialog.Builder(this);

		switch (id)
		{
			case DIALOG_DELETE_MESSAGES:
			{
				adb.setTitle(R.string.delete);
				adb.setMessage("");
				adb.setNegativeButton(R.string.cancel, null);
				adb.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								if (mimeType.equals(FreeMessageProvider.CONTENT_TYPE_THREAD))
									deleteFreeMessages();
								else if (mimeType.equals("vnd.android-dir/mms-sms"))
									deleteSmsMessages();
							}
						});

				dialog = adb.create();

				break;
			}

			default:
				// Any other dialog id is left to the base class.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Deletes every checked id of the system and local SMS maps through the content resolver, then
	 * reports the totals and resets the state. maxNum counts every non-null key seen and numDel
	 * only the deleted ones: with 4 system and 2 local rows, 3 of them checked, the result holds
	 * COUNT_SMS 6 and DELETED_SMS 3.
	 */
	private void deleteSmsMessages()
	{
		Log.i(TAG, "delete messages");

		int maxNum = 0;
		int numDel = 0;

		// delete all checked messages
		Set<Long> messageKeys = isRowCheckedSMS.keySet();
		ContentResolver cr = getContentResolver();

		for (Long key : messageKeys)
		{
			if (key != null)
			{
				maxNum++;

				Boolean isCheckedSms = isRowCheckedSMS.get(key);
				if (isCheckedSms != null && isCheckedSms)
				{
					Log.i(TAG, "delete messageID " + key);
					// An id counts as MMS only if a listener recorded isMms true for it; otherwise
					// the SMS uri is used.
					final Boolean isMms = isMmsMap.get(key);
					Uri uri;
					if (isMms != null && isMms)
						uri = SMSContentProviderHelper.CONTENT_URI_MMS;
					else
						uri = SMSContentProviderHelper.CONTENT_URI_SMS;

					cr.delete(ContentUris.withAppendedId(uri, key), null, null);

					// Removing the current key during iteration is allowed by ConcurrentHashMap's
					// weakly consistent iterator.
					isRowCheckedSMS.remove(key);
					numDel++;
				}
			}
		}
		
		// delete all checked messages locally
		messageKeys = isRowCheckedSMSLocal.keySet();
		for (Long key : messageKeys)
		{
			if (key != null)
			{
				maxNum++;

				Boolean isCheckedSmsLocal = isRowCheckedSMSLocal.get(key);
				if (isCheckedSmsLocal != null && isCheckedSmsLocal)
				{
					Log.i(TAG, "delete local messageID " + key);
					// Local rows are deleted from SMSProvider by message id.
					cr.delete(ContentUris.withAppendedId(SMSProvider.CONTENT_URI, key), null, null);

					isRowCheckedSMSLocal.remove(key);
					numDel++;
				}
			}
		}

		// Write number of deleted messages to caller:
		result.putExtra(EXTRA_RESULT_COUNT_SMS, maxNum);
		result.putExtra(EXTRA_RESULT_DELETED_SMS, numDel);
		setResult(RESULT_OK, result);

		// update list:
		numberOfMessagesToDelete = 0;
		numberOfSmsToDelete = 0;

		// Remaining rows are marked unchecked to match the zeroed counters, and the action bar and
		// list are refreshed.
		initSmsStateList();
		initSmsLocalStateList();
	}

	/**
	 * For each checked free message, deletes its corresponding SMS through
	 * SMSContentProviderHelper first and then the free message itself by id; COUNT_FM and
	 * DELETED_FM are filled like the SMS totals. It then runs deleteSmsMessages for the SMS rows
	 * checked in the merged list, which also resets both counters, and finally marks the remaining
	 * free messages unchecked.
	 */
	private void deleteFreeMessages()
	{
		Log.i(TAG, "delete messages");
		ContentResolver cr = getContentResolver();

		int maxNum = 0;
		int numDel = 0;

		// delete all checked messages
		Set<Long> messageKeys = isRowCheckedFM.keySet();
		for (Long key : messageKeys)
		{
			maxNum++;

			Boolean isCheckFm = isRowCheckedFM.get(key);
			if (isCheckFm)
			{
				Log.i(TAG, "delete messageID " + key);

				// delete corresponding SMS
				SMSContentProviderHelper.deleteCorrespondingSMSMessage(this, key);

				// delete Freemessage:
				cr.delete(
						ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI, (long) key),
						null, null);

				isRowCheckedFM.remove(key);
				numDel++;
			}
		}

		// Write number of deleted messages to caller:
		result.putExtra(EXTRA_RESULT_COUNT_FM, maxNum);
		result.putExtra(EXTRA_RESULT_DELETED_FM, numDel);
		setResult(RESULT_OK, result);

		// delete the checked SMS/MMS too:
		deleteSmsMessages();

		// update list:
		initFreemessageStateList();
	}
	
	/**
	 * Registers the three items as managed, so updateManagedActionBarItems refreshes their enabled
	 * state through onUpdateMangedActionBarItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.message_thread_delete, menu);

		addManagedActionBarItem(menu, R.id.menuItemDeleteSelected);
		addManagedActionBarItem(menu, R.id.menuItemSelectAll);
		addManagedActionBarItem(menu, R.id.menuItemDeselectAll);

		return true;
	}

	/**
	 * Enables items from numberOfMessagesToDelete: delete needs at least one checked row, select
	 * all needs fewer checked rows than the total, and deselect all needs at least two checked.
	 * With 5 rows and 1 checked, delete and select all are enabled but deselect all is not.
	 */
	@Override
	protected void onUpdateMangedActionBarItem(MenuItem item)
	{
		super.onUpdateMangedActionBarItem(item);

		if (item.getItemId() == R.id.menuItemDeleteSelected)
		{
			item.setEnabled(numberOfMessagesToDelete > 0);
		}
		else if (item.getItemId() == R.id.menuItemSelectAll)
		{
			item.setEnabled(numberOfMessagesToDelete < getMaxMessagesCount());
		}
		else if (item.getItemId() == R.id.menuItemDeselectAll)
		{
			item.setEnabled(numberOfMessagesToDelete > 1);
		}
	}

	/**
	 * Total row count over the three cursors, where a cursor not yet loaded or already reset
	 * counts as 0; 5 system SMS, 3 local SMS and no free-message cursor give 8. It is the upper
	 * clamp for the selection counters.
	 */
	private int getMaxMessagesCount()
	{
		int count = 0;
		
		count += smsMessages != null ? smsMessages.getCount() : 0;
		count += smsMessagesLocally != null ? smsMessagesLocally.getCount() : 0;
		count += freemessageCursor != null ? freemessageCursor.getCount(): 0;
		
		return count;
	}

	/**
	 * Handles select all, deselect all and delete selected; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		Log.i(TAG, "menu selected");

		if (item.getItemId() == R.id.menuItemSelectAll)
		{
			// select every checkbox:
			Set<Long> messageKeys = isRowCheckedSMS.keySet();

			// Select all raises the counters once per key, even for rows already checked, and only
			// numberOfMessagesToDelete is clamped afterwards: with 3 rows of which 1 is checked,
			// the counter goes from 1 to 4 and is then clamped to 3.
			for (Long key : messageKeys)
			{
				isRowCheckedSMS.put(key, true);
				numberOfMessagesToDelete++;
				numberOfSmsToDelete++;
			}
			
			messageKeys = isRowCheckedSMSLocal.keySet();

			for (Long key : messageKeys)
			{
				isRowCheckedSMSLocal.put(key, true);
				numberOfMessagesToDelete++;
				numberOfSmsToDelete++;
			}

			messageKeys = isRowCheckedFM.keySet();
			for (Long key : messageKeys)
			{
				isRowCheckedFM.put(key, true);
				numberOfMessagesToDelete++;
			}

			numberOfMessagesToDelete = Math.min(numberOfMessagesToDelete,
					getMaxMessagesCount());

			updateManagedActionBarItems();
			messageAdapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.menuItemDeselectAll)
		{
			// deselect every checkbox:
			Set<Long> messageKeys = isRowCheckedSMS.keySet();
			// Deselect all lowers the counters once per key, and both counters are then clamped at
			// zero.
			for (Long key : messageKeys)
			{
				isRowCheckedSMS.put(key, false);
				numberOfMessagesToDelete--;
				numberOfSmsToDelete--;
			}

			messageKeys = isRowCheckedSMSLocal.keySet();
			for (Long key : messageKeys)
			{
				isRowCheckedSMSLocal.put(key, false);
				numberOfMessagesToDelete--;
				numberOfSmsToDelete--;
			}
			
			messageKeys = isRowCheckedFM.keySet();
			for (Long key : messageKeys)
			{
				isRowCheckedFM.put(key, false);
				numberOfMessagesToDelete--;
			}

			numberOfMessagesToDelete = Math.max(numberOfMessagesToDelete, 0);
			numberOfSmsToDelete = Math.max(numberOfSmsToDelete, 0);

			updateManagedActionBarItems();
			messageAdapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.menuItemDeleteSelected)
		{
			// Any checked SMS means deletion writes to the system SMS store, which is only
			// attempted when the app is the default SMS app; otherwise one of two dialogs explains
			// why, depending on whether the device supports SMS. With only free messages checked,
			// the confirmation is shown directly.
			boolean needSmsDelete = (numberOfSmsToDelete > 0);

			if (needSmsDelete)
			{
				if (Utils.isDefaultSmsApp(getApplicationContext()))
				{
					Log.i(TAG, "toDelete: " + numberOfMessagesToDelete);
					showDialog(DIALOG_DELETE_MESSAGES);
				}
				else
				{
					if (Utils.isSmsSupported(this))
						Utils.showNotDefaultSMSAppDialog(this, R.string.app_is_not_default_delete);
					else
						Utils.showSmsNotSupportedDialog(this, R.string.app_is_not_default_unavailable_delete);
				}
			}
			else
			{
				Log.i(TAG, "toDelete: " + numberOfMessagesToDelete);
				showDialog(DIALOG_DELETE_MESSAGES);
			}
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_DELETE_MESSAGES:
				AlertDialog dlg = (AlertDialog) dialog;
				// Runs before each showing of the dialog, so the plural text reflects the current
				// numberOfMessagesToDelete, which is passed both as the quantity and as the format
				// argument.
				dlg.setMessage(getResources().getQuantityString(
						R.plurals.deleteSelectedMsg,
						numberOfMessagesToDelete, numberOfMessagesToDelete));
				break;

			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back clears the selection counter before the base class handles the key; the checked
		// maps stay as they are.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			numberOfMessagesToDelete = 0;

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One callback serves all three loaders and tells them apart by loader id, keeping the cursor
	 * fields, the adapters and the checked maps in step.
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallback = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		// Drops the cursor from the adapter and from the field, so getMaxMessagesCount and the
		// init methods treat that source as absent; the checked map for that source is not cleared
		// here.
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			switch (loader.getId())
			{
				case LOADER_ID_SMS:
					smsAdapter.swapCursor(null);
					smsMessages = null;
					break;

				case LOADER_ID_SMS_LOCAL:
					smsLocalAdapter.swapCursor(null);
					smsMessagesLocally = null;
					break;

				case LOADER_ID_FM:
					fmAdapter.swapCursor(null);
					freemessageCursor = null;
					break;

				default:
					break;
			}

			updateManagedActionBarItems();
		}

		// Gives the new cursor to its adapter and field, then rebuilds that source's checked map,
		// which clears its earlier checks.
		@Override
		public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
		{
			switch (loader.getId())
			{
				case LOADER_ID_SMS:
					smsAdapter.swapCursor(cursor);
					smsMessages = cursor;
					initSmsStateList();
					break;

				case LOADER_ID_SMS_LOCAL:
					smsLocalAdapter.swapCursor(cursor);
					smsMessagesLocally = cursor;
					initSmsLocalStateList();
					break;

				case LOADER_ID_FM:
					fmAdapter.swapCursor(cursor);
					freemessageCursor = cursor;

					// Load corresponding SMS:
					Bundle loaderArgs = new Bundle();
					// onCreateLoader will read loaderUri, loaderWhere and loaderWhereArgs for the
					// system SMS query from the bundle the helper fills from the free-message
					// cursor.
					SMSContentProviderHelper.getCorrespondingSMSThread(loader.getContext(), freemessageCursor, loaderArgs);
					// initLoader reuses an existing loader with the same id and ignores the new
					// args, so a later free-message reload does not restart the SMS query with new
					// arguments.
					getSupportLoaderManager().initLoader(LOADER_ID_SMS, loaderArgs, this);

					// Load local (received/sent) SMS:
					if (freemessageCursor.moveToFirst())
					{
						// The SMS thread id comes from the first free-message row, so an empty
						// cursor starts no local loader. The cursor stays at row 0, which
						// initFreemessageStateList then keeps as the position it restores.
						long threadID = SMSContentProviderHelper.getSMSThreadIDFromFreemessageThread(freemessageCursor);
						Uri uri = ContentUris.withAppendedId(SMSProvider.CONTENT_URI_THREAD, threadID);
						loaderArgs.putParcelable("loaderUri", uri);
						getSupportLoaderManager().initLoader(LOADER_ID_SMS_LOCAL, loaderArgs, this);
					}

					initFreemessageStateList();
					break;

				default:
					break;
			}

			// Scroll list to bottom:
			getListView().setSelection(messageAdapter.getCount());
		}

		// Builds a CursorLoader from the uri under loaderUri: free messages with all columns and
		// the default order, system SMS/MMS with SmsMmsProjection and the optional where clause,
		// and local SMS with a fixed four-column projection. Both SMS queries sort by date
		// ascending, and an unknown id yields null.
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			CursorLoader loader = null;
			String[] smsProjection =
			{ "_id", "date", "type", "body" };
			Uri uri = args.getParcelable("loaderUri");

			switch (id)
			{
				case LOADER_ID_FM:
					loader = new CursorLoader(
							MessageThreadDeleteLibActivity.this, uri, null, null,
							null, null);
					break;

				case LOADER_ID_SMS:
					// In mms-sms mode no where keys are set, so both lookups return null and the
					// whole thread is queried.
					String where = args.getString("loaderWhere");
					String[] whereArgs = args.getStringArray("loaderWhereArgs");

					loader = new CursorLoader(
							MessageThreadDeleteLibActivity.this, uri, SmsMmsProjection.PROJECTION,
							where, whereArgs, "date ASC");
					break;

				case LOADER_ID_SMS_LOCAL:
					loader = new CursorLoader(
							MessageThreadDeleteLibActivity.this, uri, smsProjection,
							null, null, "date ASC");
					break;

				default:
					break;
			}

			return loader;
		}
	};

	/**
	 * Called by the free-message adapter when a row's checkbox changes; it stores the flag and
	 * posts a general counter change, so free messages never touch numberOfSmsToDelete.
	 */
	private final FreeMessageDeleteAdapter.StateAccessListener fmStateAccess = new FreeMessageDeleteAdapter.StateAccessListener()
	{
		@Override
		public void onChange(long messageId, boolean isChecked)
		{
			isRowCheckedFM.put(messageId, isChecked);
			handler.sendEmptyMessage(isChecked ? MSG_INCREASE_DEL_COUNTER
					: MSG_DECREASE_DEL_COUNTER);
		}

		@Override
		public boolean getState(long messageId)
		{
			// Ids missing from the map read as unchecked.
			final Boolean isSelected = isRowCheckedFM.get(messageId);

			return isSelected == null ? false : isSelected;
		}
	};
	
	/**
	 * For system SMS/MMS rows it records, besides the checked flag, whether the row is an MMS,
	 * which deleteSmsMessages uses to pick the delete uri, and it posts an SMS counter change.
	 */
	private final SmsMessageDeleteAdapter.StateAccessListener smsStateAccess = new SmsMessageDeleteAdapter.StateAccessListener()
	{
		@Override
		public void onChange(long messageId, boolean isChecked, boolean isMms)
		{
			isRowCheckedSMS.put(messageId, isChecked);
			isMmsMap.put(messageId, isMms);

			handler.sendEmptyMessage(isChecked ? MSG_INCREASE_SMS_DEL_COUNTER
					: MSG_DECREASE_SMS_DEL_COUNTER);
		}

		@Override
		public boolean getState(long messageId)
		{
			final Boolean isSelected = isRowCheckedSMS.get(messageId);

			return isSelected == null ? false : isSelected;
		}
	};
	
	/**
	 * Same as smsStateAccess but writes isRowCheckedSMSLocal; both listeners share isMmsMap, which
	 * is keyed by message id.
	 */
	private final SmsMessageDeleteAdapter.StateAccessListener smsLocalStateAccess = new SmsMessageDeleteAdapter.StateAccessListener()
	{
		@Override
		public void onChange(long messageId, boolean isChecked, boolean isMms)
		{
			isRowCheckedSMSLocal.put(messageId, isChecked);
			isMmsMap.put(messageId, isMms);

			handler.sendEmptyMessage(isChecked ? MSG_INCREASE_SMS_DEL_COUNTER
					: MSG_DECREASE_SMS_DEL_COUNTER);
		}

		@Override
		public boolean getState(long messageId)
		{
			final Boolean isSelected = isRowCheckedSMSLocal.get(messageId);

			return isSelected == null ? false : isSelected;
		}
	};
}
