package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.fragments.SimpleTextDialogFragment;
import de.sydevia.mobile.android.smslib.fragments.UpdateAppDialogFragment;
import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.provider.SortedMergeAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageThreadsAdapter;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.AbstractNotificationReceiver;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NotificationHelper;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.OnClickWithDataListener;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;

import java.util.ArrayList;
import java.util.List;

public abstract class HomeOverviewLibActivity extends ListLibActivity {

    protected abstract void onStartMarketPage();

	/**
	 * Always throws. Kept only so existing callers fail loudly.
	 */
	@Deprecated
	static void setStatus(int aStatus) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Don't call this method!");
	}

	private static final String TAG = "HomeOverviewLibActivity";

	private static final String DIALOGDATA_THREADID = "threadId";

	private static final String DIALOGDATA_NAMES = "names";

	private static final String DIALOGDATA_NUMBERS = "numbers";

	private static final String DIALOGDATA_NEW_CONTACTS = "newContacts";

	public static final String ACTION_SHOW_SERVICE_ERROR_SEND_SMS = ApplicationConstants
			.getInstance().getIntentAction("SHOW_SERVICE_ERROR_SEND");

	public static final String EXTRA_SERIVCE_ERROR_TITLE = ApplicationConstants
			.getInstance().getIntentExtra("SERIVCE_ERROR_TITLE");

	public static final String EXTRA_SERIVCE_ERROR_MESSAGE = ApplicationConstants
			.getInstance().getIntentExtra("SERIVCE_ERROR_MSG");

	private static final int REQUEST_RECOMMEND = 1;

	private static final int REQUEST_FIRST_TIME_RECOMMEND = 2;

	public static final String EXTRA_TEMP_HOME = "TEMP_HOME";

	private final String STATE = "de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity:state";

	private final String STATE_NEEDTOSHOWNEWCONTACTSDIALOG = "needToShowNewContactsDialog";

	private final String STATE_CANSHOWNEWCONTACTSDIALOG = "canShowNewContactsDialog";

	private String contactSelected;

	private String contactNumberSelected;

	private String[] contactNumbers;

	private String[] contacts;

	/**
	 * Filled on the worker thread by the conversation callback and rendered by messageSmsAdapter.
	 */
	private final ArrayList<ThreadObject> list_items = new ArrayList<ThreadObject>();

	private SortedMergeAdapter messageAdapter;

	private Cursor freemessageThreadsCursor;

	private FreeMessageThreadsAdapter freemessageAdapter;

	private SMSAdapter messageSmsAdapter;

	private long threadID;

	private String[] nameSelected;

	private String[] numberSelected;

	private static final int MESSAGE_GET_NEW_MESSAGES = 1;

	private static final int MESSAGE_UPDATE_SMSADAPTER = MESSAGE_GET_NEW_MESSAGES + 1;

	private boolean mActiveFlag;

	private NewMessagesReceiver newMessageReceiver;

	private boolean isDialogNewContactsShowing;

	private SharedPreferences settings;

	private SharedPreferences.Editor settingsEditor;

	private boolean isFirstTimeShown = true;

	private static final short DIALOG_SMS = 101;

	private static final short DIALOG_RATE_APP = 102;

	private static final short DIALOG_DELETE_SMS = 103;

	private static final short DIALOG_SELECT_CONTACT = 104;

	private static final short DIALOG_NO_CONTACT = 105;

	private static final short DIALOG_SERVICE_ERROR = 106;

	private static final short DIALOG_FIRST_TIME_MESSAGE = 107;

	private static final short DIALOG_FREEMESSAGE = 108;

	private static final short DIALOG_DELETE_FREEMESSAGE = 109;

	private static final short DIALOG_NEW_CONTACTS = 110;

	private static final short DIALOG_ENABLE_FREEMESSAGE = 111;

	private static final short DIALOG_ONACTIVITYRESULT_NONE = -1;

	private static final int MENU_DEBUG_UPDATEFM = 103;

	private static final int MENU_DEBUG_DELOUTBOXSMS = 104;

	private static final int MENU_DEBUG_UPDATECONTACTS = 105;

	private static final int MENU_DEBUG_APPUPDATE_FORCE = 106;

	private static final int MENU_DEBUG_APPUPDATE_NOTIFY = 107;

	private static final int MENU_DEBUG_APPUPDATE_INCIDENT = 108;

	private static final int MENU_DEBUG_APPUPDATE_PULL = 109;

	private static final int MENU_DEBUG_NOTIFICATION_FM_FOREGROUND = 110;

	private static final int MENU_DEBUG_NOTIFICATION_FM_BACKGROUND = 111;

	private static final int MENU_DEBUG_CRASH = 112;

	private ConversationThreadsAccess mConversationsAccess;

	private ConversationDetailsAccess mSmsDetailsAccess;

	private HandlerThread backgroundWorker;

	private Handler handler;

	public static boolean forceQuit = false;

	private int showDialogAfterActivityResult = DIALOG_ONACTIVITYRESULT_NONE;

	private final OnClickWithDataListener<SMSAdapter.ClickData> smsClickListener = new OnClickWithDataListener<SMSAdapter.ClickData>() {

		@Override
		public void onClick(View v, SMSAdapter.ClickData data) {
			threadID = data.id;
			nameSelected = data.names;
			numberSelected = data.numbers;
			showSMSThread(data.id, data.numbers);
		}
	};

	private final OnLongClickWithDataListener<SMSAdapter.ClickData> smsLongClickListener = new OnLongClickWithDataListener<SMSAdapter.ClickData>() {

		@Override
		public void onLongClick(View v, SMSAdapter.ClickData data) {
			threadID = data.id;
			nameSelected = data.names;
			numberSelected = data.numbers;
			Bundle bundle = new Bundle();
			bundle.putLong(DIALOGDATA_THREADID, data.id);
			bundle.putStringArray(DIALOGDATA_NAMES, data.names);
			bundle.putStringArray(DIALOGDATA_NUMBERS, data.numbers);
			showDialog(DIALOG_SMS, bundle);
		}
	};

	private final OnClickWithDataListener<FreeMessageThreadsAdapter.ClickData> freemessageClickListener = new OnClickWithDataListener<FreeMessageThreadsAdapter.ClickData>() {

		@Override
		public void onClick(View v, FreeMessageThreadsAdapter.ClickData data) {
			showFreemessageThread(data.id, data.numbers);
		}

	};

	private final OnLongClickWithDataListener<FreeMessageThreadsAdapter.LongClickData> freemessageLongClickListener = new OnLongClickWithDataListener<FreeMessageThreadsAdapter.LongClickData>() {

		@Override
		public void onLongClick(View v,
				FreeMessageThreadsAdapter.LongClickData data) {

			Bundle bundle = new Bundle();
			bundle.putLong(DIALOGDATA_THREADID, data.id);

			bundle.putStringArray(DIALOGDATA_NAMES, data.names);
			bundle.putStringArray(DIALOGDATA_NUMBERS, data.numbers);
			showDialog(DIALOG_FREEMESSAGE, bundle);
		}

	};

	private ArrayAdapter<CharSequence> longClickDialogAdapter;

	/**
	 * The router supplies the concrete message thread class. Subclasses may override this to
	 * target another class.
	 */
	protected void onStartMessageThreadActivity(Intent intent) {
		intent.setClass(this, getActivityImplRouter().getMessageThreadClass());
	}

	protected void onStartNewMessageActivity(Intent intent) {
		intent.setClass(this, getActivityImplRouter().getNewMessageClass());
	}

	private interface DialogItemClickListener extends
			DialogInterface.OnClickListener {
		void setDialogArguments(Bundle args);
	}

	/**
	 * One listener instance serves every DIALOG_SMS showing. Its arguments are replaced in
	 * onCreateDialog and again in onPrepareDialog, so a click acts on the thread that was
	 * long-pressed last.
	 */
	private final DialogItemClickListener longClickDialogItemListener = new DialogItemClickListener() {

		private Bundle dialogArgs;

		@Override
		public void setDialogArguments(Bundle args) {
			dialogArgs = args;
		}

		@Override
		public void onClick(DialogInterface dialog, int item) {
			String names[] = dialogArgs.getStringArray(DIALOGDATA_NAMES);
			String numbers[] = dialogArgs.getStringArray(DIALOGDATA_NUMBERS);
			long threadId = dialogArgs.getLong(DIALOGDATA_THREADID);

			// Exactly three entries means onPrepareDialog added the "to contacts" option. The item
			// indexes below must follow the order of the add() calls there: show, contacts, delete
			// with three entries, or show, delete with two.
			if (longClickDialogAdapter.getCount() == 3) {
				switch (item) {
				case 0:
					showSMSThread(threadId, numbers);
					break;

				case 1:
					if (names.length > 1) {
						// DIALOG_SELECT_CONTACT bakes its item list in at creation and has no
						// onPrepareDialog case. It is removed first so that it is rebuilt with
						// these arguments.
						removeDialog(DIALOG_SELECT_CONTACT);
						showDialog(DIALOG_SELECT_CONTACT, dialogArgs);
					} else {
						showContact(numbers[0]);
					}
					break;

				case 2:
					showDialog(DIALOG_DELETE_SMS, dialogArgs);
					break;
				}
			} else {
				switch (item) {
				case 0:
					showSMSThread(threadId, numbers);
					break;

				case 1:
					showDialog(DIALOG_DELETE_SMS, dialogArgs);
					break;
				}
			}
		}
	};

	private Runnable runMessageSmsAdapterNotify = new Runnable() {
		@Override
		public void run() {
			messageSmsAdapter.notifyDataSetChanged();
		}
	};

	private Runnable runMessageFmAdapterNotify = new Runnable() {
		@Override
		public void run() {
			freemessageAdapter.notifyDataSetChanged();
		}
	};

	private void triggerUpdateSmsAdapter() {
		// Debounces refreshes: a burst of change notifications gives a single adapter refresh 250
		// ms after the last one.
		handler.removeMessages(MESSAGE_UPDATE_SMSADAPTER);
		handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_SMSADAPTER, 250L);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FIRST_TIME_RECOMMEND:
			// Returning from the recommend screen opened by the first-time dialog shows that
			// dialog again. Other request codes go to super.
			showDialogAfterActivityResult = DIALOG_FIRST_TIME_MESSAGE;
			break;
		case REQUEST_RECOMMEND:
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.home_overview_notabs;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundWorker = new HandlerThread("HomeOverviewWorker");
		backgroundWorker.start();
		// The handler runs on the worker looper, not the UI thread, so adapter notifications from
		// its work go through runOnUiThread.
		handler = new Handler(backgroundWorker.getLooper(), handlerCallback);

		settings = getSharedPreferences("preferences", 0);
		settingsEditor = Utils.compatEditor(settings.edit());

		longClickDialogAdapter = new ArrayAdapter<CharSequence>(
				getThemedDialogContext(),
				android.R.layout.simple_dropdown_item_1line);
		// With auto-notify off, clear() and add() in onPrepareDialog don't redraw one by one. The
		// list refreshes once, on the explicit notifyDataSetChanged() after it is filled.
		longClickDialogAdapter.setNotifyOnChange(false);

		setupSMS();

		setupFreemessage();

		messageAdapter = new SortedMergeAdapter(1);
		// setupSMS() and setupFreemessage() must run first, because they create the two adapters
		// merged here.
		messageAdapter.setAdapters(messageSmsAdapter, freemessageAdapter);
		getListView().setAdapter(messageAdapter);

		showHomeOverview();
	}

	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		super.getServiceBroadcastActions(actions);
		actions.add(BackgroundActivityService.BROADCAST_CONTACTS_UPDATED);
	}

	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);
		if (BackgroundActivityService.BROADCAST_CONTACTS_UPDATED.equals(intent
				.getAction())) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onresume");
		super.onResume();

		newMessageReceiver = new NewMessagesReceiver();
		// Registered in onResume and unregistered in onPause, with a new instance each time. Only
		// senders holding the app's broadcast permission can reach it.
		registerReceiver(newMessageReceiver, newMessageReceiver.filter,
				ApplicationConstants.getInstance().getPermission(
						ApplicationPermission.BROADCAST), null);

		updateConversations();

		tempHome();

		// getIntent() here is the intent last set by onNewIntent, or a clone set below.
		if (ACTION_SHOW_SERVICE_ERROR_SEND_SMS.equals(getIntent().getAction())) {
			showServiceErrorSendSmsDialog(getIntent());
			// Avoid that dialog is shown for every activity rotation.
			// Change the intent's action
			Intent clone = (Intent) getIntent().clone();
			clone.setAction(Intent.ACTION_VIEW);
			clone.removeExtra(EXTRA_SERIVCE_ERROR_TITLE);
			clone.removeExtra(EXTRA_SERIVCE_ERROR_MESSAGE);
			setIntent(clone);
		} else {
			// onActivityResult runs before onResume, so the dialog it requested is shown here and
			// then cleared, which shows it once. While a service error intent is being handled it
			// stays pending until a later resume.
			if (showDialogAfterActivityResult != DIALOG_ONACTIVITYRESULT_NONE) {
				showDialog(showDialogAfterActivityResult);
				showDialogAfterActivityResult = DIALOG_ONACTIVITYRESULT_NONE;
			}
			// Each resume asks the service to send queued outbox messages, except when a service
			// error is being shown.
			startService(new Intent(
					BackgroundActivityService.ACTION_SEND_MESSAGES_FROM_OUTBOX));
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		if (!Utils.isDefaultSmsApp(getApplicationContext())
				&& Utils.isSmsSupported(this)
				&& settings.getBoolean("appShowSmsNotDefault", true)) {
			// show the dialog only once while the app is not
			// the default sms app
			settingsEditor.putBoolean("appShowSmsNotDefault", false).apply();
			Utils.showNotDefaultSMSAppDialog(this);
		}
	}

	private void showServiceErrorSendSmsDialog(Intent intent) {
		String title = intent.getStringExtra(EXTRA_SERIVCE_ERROR_TITLE);
		String msg = intent.getStringExtra(EXTRA_SERIVCE_ERROR_MESSAGE);
		// The dialog appears only when both title and message are non-empty. It cannot be
		// cancelled and is tagged with the action string.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg)) {
			SimpleTextDialogFragment diag = SimpleTextDialogFragment
					.newInstance(msg, title, android.R.string.ok);
			diag.setCancelable(false);
			diag.show(getSupportFragmentManager(),
					ACTION_SHOW_SERVICE_ERROR_SEND_SMS);
		}
	}

	@Override
	protected final boolean onStartHomeActivity(Intent intent) {
		// already home
		return false;
	}

	@Override
	protected boolean onStartContactSelectionActivity(Intent intent) {
		return false;
	}

	protected void onShowFirstTimeDialog() {
		showDialog(DIALOG_FIRST_TIME_MESSAGE);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onstart");
		super.onStart();

		handler.sendEmptyMessage(MESSAGE_GET_NEW_MESSAGES);

		/*
		 * Cancel all pending notifications and disable the receiver for new
		 * sms; newMessageReceiver handles received sms while visible.
		 */
		NotificationHelper.cancelNewMessages(this);
		SMSNotificationReceiver.disable(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		/*
		 * Enable the broadcast receiver.
		 */
		SMSNotificationReceiver.enable(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the negated showing flag is stored, and restore negates it back. Without a saved
		// STATE bundle, the field keeps its default of false.
		Bundle state = new Bundle();
		state.putBoolean(STATE_CANSHOWNEWCONTACTSDIALOG,
				!isDialogNewContactsShowing);
		outState.putBundle(STATE, state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		if (inState != null && inState.containsKey(STATE)) {
			Bundle state = inState.getBundle(STATE);
			isDialogNewContactsShowing = !state
					.getBoolean(STATE_CANSHOWNEWCONTACTSDIALOG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(newMessageReceiver);

		// Releases the conversation access while paused and commits any pending preference edits.
		mConversationsAccess.release();
		settingsEditor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		backgroundWorker.quit();
	}

	@Override
	protected boolean isUpdateCapabilities() {
		return true;
	}

	/**
	 * When EXTRA_TEMP_HOME is true, this forwards to a message thread and finishes. The thread is
	 * the second entry of list_items as it stands at this moment. If the intent has no extras, the
	 * NPE is caught by the outer catch and nothing happens.
	 */
	private void tempHome() {

		Intent getFirstTemp = getIntent();
		Bundle getFirstTempExtras = getFirstTemp.getExtras();

		try {
			if (getFirstTempExtras.getBoolean(EXTRA_TEMP_HOME)) {
				Intent next = new Intent();
				Bundle b = new Bundle();
				try {
					// With fewer than two entries, get(1) throws and the catch falls back to
					// conversation 1.
					this.threadID = list_items.get(1).get_id();

					// threadID came from the list, so at least one entry matches. If ids repeat,
					// the last match wins.
					for (ThreadObject conversation : list_items) {
						if (conversation.get_id() == this.threadID) {
							b.putString(
									"RECEIVERS",
									conversation.listConversationPartners());
							b.putString(
									"NUMBERS",
									conversation
											.listConversationPartnerNumbers());
						}
					}

					b.putString("THREAD_ID",
							"content://mms-sms/conversations/" + this.threadID);
				} catch (Exception e) {
					b.putString("THREAD_ID",
							"content://mms-sms/conversations/1");
				}
				next.putExtras(b);
				onStartMessageThreadActivity(next);
				startActivity(next);
				finish();
			}
		} catch (Exception e) {
		}
	}

	void showHomeOverview() {
		Button newMessage = (Button) findViewById(R.id.newMessage);
		newMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewMessage();
			}
		});

		// Startup is reported once per visit. Pressing back resets the flag, so the next showing
		// reports it again.
		if (isFirstTimeShown) {
			((SmsLibApplication) getApplication()).getStatisticsApi()
					.notifyStartup();
			isFirstTimeShown = false;
		}
	}

	protected void showNewMessage() {
		Bundle b = new Bundle();
		Intent next = new Intent();
		b.putString("ACTION", "homeoverview");
		b.putBoolean(NewMessageLibActivity.EXTRA_RESET_TIMER, true);
		next.putExtras(b);
		onStartNewMessageActivity(next);
		startActivity(next);
	}

	private void setupFreemessage() {
		Log.d(TAG, "setupFreemessage()");
		// managedQuery ties the cursor's lifecycle to this activity.
		freemessageThreadsCursor = managedQuery(FreeMessageProvider.CONTENT_URI_THREAD,
				null, null, null, null);
		freemessageAdapter = new FreeMessageThreadsAdapter(this,
				freemessageThreadsCursor, freemessageClickListener,
				freemessageLongClickListener);
	}

	private void setupSMS() {
		Log.d(TAG, "setupSMS()");

		mConversationsAccess = new ConversationThreadsAccess(
				getApplicationContext(), new IConversationThreadsCallback() {

					@Override
					public void updateThreads(
							final List<ThreadObject> aListOfThreads) {
						// The list is rebuilt on the worker thread. Details are fetched blocking
						// for each thread, and the UI is notified after each one, so rows fill in
						// one by one.
						handler.post(new Runnable() {
							@Override
							public void run() {
								list_items.clear();
								list_items.ensureCapacity(aListOfThreads.size());
								list_items.addAll(aListOfThreads);
								for (ThreadObject threadObject : list_items) {
									mSmsDetailsAccess.queryDetailsBlocking(
											HomeOverviewLibActivity.this,
											threadObject);
									runOnUiThread(runMessageSmsAdapterNotify);
								}
							}
						});
					}

					@Override
					public void notifyDone() {
						// update is done, set flag to false
						mActiveFlag = false;
					}

					@Override
					public void notifyDataChanged() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								updateConversations();
								triggerUpdateSmsAdapter();
							}
						});
					}
				});

		mSmsDetailsAccess = new ConversationDetailsAccess(
				getContentResolver(), new IConversationDetailsCallback() {

					@Override
					public void notifyDataChanged() {
						triggerUpdateSmsAdapter();
					}
				});

		messageSmsAdapter = new SMSAdapter(this, list_items,
				smsClickListener, smsLongClickListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		super.onCreateOptionsMenu(menu1);
		getSupportMenuInflater().inflate(R.menu.home_overview, menu1);

		return true;
	}

	@Override
	protected void onCreateOptionsDebugMenu(SubMenu debugMenu) {
		super.onCreateOptionsDebugMenu(debugMenu);
		debugMenu.add(0, MENU_DEBUG_UPDATEFM, 0, "Update FM");
		debugMenu.add(0, MENU_DEBUG_DELOUTBOXSMS, 0, "DEL outbox SMS");
		debugMenu.add(0, MENU_DEBUG_UPDATECONTACTS, 0, "Force Update Contacts");
		debugMenu.add(0, MENU_DEBUG_CRASH, 0, "Crash!");

		final SubMenu forceUpdate = debugMenu.addSubMenu("App Update");
		forceUpdate.add(0, MENU_DEBUG_APPUPDATE_FORCE, 0, "Force Update");
		forceUpdate.add(0, MENU_DEBUG_APPUPDATE_NOTIFY, 0, "Notify Update");
		forceUpdate.add(0, MENU_DEBUG_APPUPDATE_INCIDENT, 0, "Notify Incident");
		forceUpdate.add(0, MENU_DEBUG_APPUPDATE_PULL, 0, "Pull Now");

		final SubMenu notif = debugMenu.addSubMenu("Notification");
		notif.add(0, MENU_DEBUG_NOTIFICATION_FM_BACKGROUND, 0, "FM background");
		notif.add(0, MENU_DEBUG_NOTIFICATION_FM_FOREGROUND, 0, "FM forground");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		final int itemId = item.getItemId();
		if (itemId == MENU_DEBUG_UPDATEFM) {
			FreeMessageServiceHelper.fetchNewMessages(this, settings);
			Toast.makeText(this, "FM update started", Toast.LENGTH_LONG).show();
			result = true;
		} else if (itemId == MENU_DEBUG_DELOUTBOXSMS) {
			int del = getContentResolver().delete(
					SMSProvider.CONTENT_URI,
					null,
					null);
			Toast.makeText(this, del + " deleted", Toast.LENGTH_LONG).show();
			result = true;
		} else {
			if (itemId == MENU_DEBUG_UPDATECONTACTS) {
				startService(new Intent(
						BackgroundActivityService.ACTION_UPDATE_CONTACTS));
			} else if (itemId == MENU_DEBUG_APPUPDATE_FORCE) {
				UpdateAppDialogFragment.newInstance(2).show(
						getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_NOTIFY) {
				UpdateAppDialogFragment.newInstance(1).show(
						getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_INCIDENT) {
				UpdateAppDialogFragment.newInstance(3, "Incident",
						"Lorem Ipsum").show(getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_PULL) {
				startService(new Intent(ApplicationUpdateService.ACTION_PULL_UDPATE));
			} else if (itemId == MENU_DEBUG_NOTIFICATION_FM_BACKGROUND) {
				// Finishing before posting means the activity is no longer shown when the
				// notification arrives.
				finish();
				NotificationHelper.notifyNewMessages(this, 42, 1, "+49111222333",
						null, getActivityImplRouter().getMessageThreadClass(),
						getActivityImplRouter().getHomeOverviewClass());
			} else if (itemId == MENU_DEBUG_NOTIFICATION_FM_FOREGROUND) {
				NotificationHelper.notifyNewMessages(this, 42, 1, "+49111222333",
						null, getActivityImplRouter().getMessageThreadClass(),
						getActivityImplRouter().getHomeOverviewClass());
			} else if (itemId == MENU_DEBUG_CRASH) {
				// Deliberately throws from the debug menu.
				throw new RuntimeException("Manual Crash Test");
			}
			// Debug items handled in this branch still go on to super, which decides the result.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);

		switch (id) {

		case DIALOG_SMS:
			builder.setTitle(TextUtils.join(", ", args.getStringArray(DIALOGDATA_NAMES)));
			builder.setAdapter(longClickDialogAdapter, longClickDialogItemListener);
			longClickDialogItemListener.setDialogArguments(args);
			break;

		case DIALOG_SELECT_CONTACT:
			final String[] names = args.getStringArray(DIALOGDATA_NAMES);
			final String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);

			builder.setTitle(R.string.showContact);

			builder.setNegativeButton(R.string.cancel, null);

			builder.setItems(names, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {

					// item indexes both arrays, since they were given in the same order.
					contactNumberSelected = numbers[item];
					contactSelected = TextUtils.isEmpty(names[item]) ? numbers[item]
							: names[item];
					showContact(numbers[item]);

				}
			});
			// Names and numbers are parallel arrays. The first entry is preselected, and an empty
			// name falls back to its number.
			contactSelected = TextUtils.isEmpty(names[0]) ? numbers[0]
					: names[0];
			contactNumberSelected = numbers[0];

			break;

		case DIALOG_SERVICE_ERROR:
			DialogHelper.createErrorDialog(builder, args);
			break;

		case DIALOG_FREEMESSAGE:
			CharSequence[] fmOptions = {
					getString(R.string.showThread),
					getString(R.string.toContacts),
					getString(R.string.deleteThread) };
			builder.setTitle(TextUtils.join(", ", args.getStringArray(DIALOGDATA_NAMES)));
			builder.setItems(fmOptions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Removed on every click and on cancel so the next long-press rebuilds it with
					// new arguments, since onPrepareDialog does not refresh this dialog.
					removeDialog(DIALOG_FREEMESSAGE);
					String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);
					switch (item) {
					case 0:
						showFreemessageThread(args.getLong(DIALOGDATA_THREADID),
								numbers);
						break;

					case 1:
						String[] receiver_split = args.getStringArray(DIALOGDATA_NAMES);
						if (receiver_split.length > 1) {
							removeDialog(DIALOG_SELECT_CONTACT);
							showDialog(DIALOG_SELECT_CONTACT, args);
						} else {
							showContact(numbers[0]);
						}
						break;

					case 2:
						showDialog(DIALOG_DELETE_FREEMESSAGE, args);
						break;

					default:
						break;
					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_FREEMESSAGE);
				}
			});
			break;

		case DIALOG_DELETE_SMS:
			builder.setTitle(R.string.home_delete_title);
			builder.setMessage(getString(R.string.deleteThreadMsg));
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, null);
			break;

		case DIALOG_DELETE_FREEMESSAGE:

			builder.setTitle(R.string.home_delete_title);
			builder.setMessage(getString(R.string.deleteThreadMsg));
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// dismiss Dialog
				}
				
			});

			builder.setPositiveButton(R.string.yes, null);
			break;

		default:
			return super.onCreateDialog(id, args);
		}
		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);

		switch (id) {
		// no network connection
		case 1000:
			DialogHelper.createNoNetworkConnectionDialog(builder);
			break;

		case DIALOG_NO_CONTACT:
			builder.setTitle(R.string.showContact);
			builder.setMessage(R.string.noContactFound);
			builder.setPositiveButton(getResources()
					.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		}
		AlertDialog alert = builder.create();
		return alert;
	}

	protected AlertDialog onCreateFirstTimeDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater
				.from(getThemedDialogContext());
		TextView title = (TextView) inflater.inflate(R.layout.dialog_title,
				null);
		title.setText(getString(R.string.disclaimer_title));
		builder.setCustomTitle(title);
		View content = inflater.inflate(R.layout.disclaimer_overlay_content,
				null);
		((TextView) content.findViewById(R.id.text1))
				.setText(getString(R.string.disclaimer_text1));
		((TextView) content.findViewById(R.id.text2))
				.setText(getString(R.string.disclaimer_text2));
		builder.setView(content);
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.recommend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent recommend = new Intent();
				onStartRecommendActivity(recommend);
				// NO_HISTORY keeps the recommend screen out of the back stack. Its request code
				// brings the first-time dialog back in onActivityResult.
				recommend.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				recommend.putExtra(
						NewMessageLibActivity.EXTRA_DONT_SHOW_THREAD_AFTER_SENT,
						true);
				startActivityForResult(recommend, REQUEST_FIRST_TIME_RECOMMEND);
			}
		});
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {

		case DIALOG_SMS:
			// onCreateDialog runs only once per dialog id, so the arguments, title and option list
			// are refreshed here on every showing.
			longClickDialogItemListener.setDialogArguments(args);
			AlertDialog longClickDialog = (AlertDialog) dialog;
			longClickDialog.setTitle(TextUtils.join(", ", args.getStringArray(DIALOGDATA_NAMES)));
			String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);
			// The contacts entry is offered only when the numbers give at least one unique
			// receiver and normalize to a non-empty array.
			if (Data.getInstance().getUniqueReceivers(this, numbers).size() == 0
					|| NumberUtil.normalizeNumber(numbers).length == 0) {
				longClickDialogAdapter.clear();
				longClickDialogAdapter.add(getString(R.string.showThread));
				longClickDialogAdapter.add(getString(R.string.deleteThread));
				longClickDialogAdapter.notifyDataSetChanged();
			} else {
				longClickDialogAdapter.clear();
				longClickDialogAdapter.add(getString(R.string.showThread));
				longClickDialogAdapter.add(getString(R.string.toContacts));
				longClickDialogAdapter.add(getString(R.string.deleteThread));
				longClickDialogAdapter.notifyDataSetChanged();
			}
			break;
		case DIALOG_DELETE_SMS:
			AlertDialog alertD = (AlertDialog) dialog;
			// The builder set this button with a null listener. The handler set here on the button
			// view takes the place of the default dismiss, so it dismisses itself. It is set again
			// on every showing so it uses the current thread id.
			alertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteSmsThread(args.getLong(DIALOGDATA_THREADID));
							dismissDialogSilent(DIALOG_DELETE_SMS);
						}
					});
			break;
		case DIALOG_DELETE_FREEMESSAGE:
			AlertDialog alertF = (AlertDialog) dialog;
			alertF.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteFreemessageThread(ContentUris
									.withAppendedId(
											FreeMessageProvider.CONTENT_URI_THREAD,
											args.getLong(DIALOGDATA_THREADID)));
							dismissDialogSilent(DIALOG_DELETE_FREEMESSAGE);
						}
					});

			break;

		default:
			break;
		}

		super.onPrepareDialog(id, dialog, args);
	}

	private void deleteSmsThread(long threadID) {
		// Only the default SMS app may delete from the SMS provider. Otherwise an explanatory
		// dialog is shown, and it differs depending on whether the device supports SMS at all.
		if (Utils.isDefaultSmsApp(HomeOverviewLibActivity.this)) {
			Uri uriConversation = Uri
					.parse("content://mms-sms/conversations/" + threadID);
			getContentResolver().delete(uriConversation, null, null);
			updateConversations();
		} else if (Utils.isSmsSupported(HomeOverviewLibActivity.this)) {
			Utils.showNotDefaultSMSAppDialog(HomeOverviewLibActivity.this,
					R.string.app_is_not_default_delete);
		} else {
			Utils.showSmsNotSupportedDialog(HomeOverviewLibActivity.this,
					R.string.app_is_not_default_unavailable_delete);
		}
	}

	private void deleteFreemessageThread(Uri threadURI) {
		try {
			// The freemessage thread id is the URI's last path segment. If parsing or the lookup
			// throws, the SMS side is skipped silently. The freemessage thread itself is always
			// deleted below.
			final long fmThreadId = Long.parseLong(threadURI
					.getLastPathSegment());
			final long smsThreadId = SMSContentProviderHelper
					.getSMSThreadIDFromFreemessageThread(
							getContentResolver(), fmThreadId);
			// -1 means no SMS thread is linked to this freemessage thread.
			if (smsThreadId != -1L) {
				if (Utils.isDefaultSmsApp(HomeOverviewLibActivity.this)) {
					deleteSmsThread(smsThreadId);
				} else if (Utils
						.isSmsSupported(HomeOverviewLibActivity.this)) {
					Utils.showNotDefaultSMSAppDialog(
							HomeOverviewLibActivity.this,
							R.string.app_is_not_default_delete);
				} else {
					Utils.showSmsNotSupportedDialog(
							HomeOverviewLibActivity.this,
							R.string.app_is_not_default_unavailable_delete);
				}
			}
		} catch (Exception ignored) {
		}

		// Runs even when the SMS side was skipped or threw.
		getContentResolver().delete(
				threadURI,
				null,
				null);
	}

	private void updateConversations() {
		// Only one refresh runs at a time. Calls made while the flag is set are dropped, not
		// queued. notifyDone() clears it.
		if (!mActiveFlag) {
			mActiveFlag = true;
			Log.d(TAG, "updateConversations");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// create SMS-Thread <-> Freemessage-Thread mapping
					SMSContentProviderHelper
							.updateSmsThreadFreemessageThreadMapping(HomeOverviewLibActivity.this);
					mConversationsAccess.queryAllConversationsExcludeFreemessage();
					runOnUiThread(runMessageSmsAdapterNotify);
					runOnUiThread(runMessageFmAdapterNotify);
				}
			});
		}
	}

	void showSMSThread(long threadId, String[] numbers) {
		Log.d(TAG, "showSMSThread()");
		Intent next = new Intent();
		onStartMessageThreadActivity(next);
		Bundle b = new Bundle();

		// This key must match the one the message thread activity reads.
		b.putStringArray("IReceiverInfo.NUMBERS", numbers);
		try {
			next.setData(ContentUris.withAppendedId(
					SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS,
					threadId));

			next.putExtras(b);
			startActivity(next);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a dialog listing the display names of newly registered
	 * freemessage contacts.
	 */
	private void showNewFreemessageContacts() {

		// Prevents a second copy of the dialog. The flag is kept across rotation through saved
		// state.
		if (isDialogNewContactsShowing)
			return;

		ArrayList<String> newContacts;
		Log.d(TAG, "showNewFreemessageContacts()");

		Cursor cur = getContentResolver().query(
				RegistrationProvider.CONTENT_URI_NEW,
				null, null, null, null);
		if (cur != null) {

			if (cur.moveToFirst()) {

				newContacts = new ArrayList<String>(
						cur.getCount());

				do {
					String newNum = cur.getString(cur
							.getColumnIndex("phonenumber"));
					String newName = ContactsHelper
							.getDisplayNameByNumber(this,
									NumberUtil.getNumberAsE164(newNum));
					newContacts.add(newName);
				} while (cur.moveToNext());

				Bundle data = new Bundle();
				data.putStringArrayList(DIALOGDATA_NEW_CONTACTS, newContacts);
				isDialogNewContactsShowing = true;
				showDialog(DIALOG_NEW_CONTACTS, data);

			}
			cur.close();
		}
	}

	private void showFreemessageThread(long threadId, String[] numbers) {
		Log.d(TAG, "showFreemessageThread() threadId=" + threadId);
		Intent next = new Intent();
		onStartMessageThreadActivity(next);
		next.putExtra("IReceiverInfo.NUMBERS", numbers);
		next.setData(ContentUris.withAppendedId(
				FreeMessageProvider.CONTENT_URI_THREAD, threadId));
		startActivity(next);
	}

	protected void showContact(String number) {
		ContactsHelper.showOrCreateContact(this, number);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Pressing back marks the application as needing an update and re-arms the startup report.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((SmsLibApplication) getApplication()).setNeedsUpdate(true);
			isFirstTimeShown = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles new-message broadcasts while this screen is resumed. It plays the sound and fetches
	 * freemessages on the worker thread.
	 */
	private class NewMessagesReceiver extends AbstractNotificationReceiver {

		public final IntentFilter filter = new IntentFilter();

		public NewMessagesReceiver() {
			filter.setPriority(10);
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			// abortBroadcast has effect only on ordered broadcasts. With priority 10 this receiver
			// runs before lower-priority receivers and stops them while the activity is resumed.
			abortBroadcast();

			Log.d(TAG, "NewMessagesReceiver onReceive()");
			handler.post(new Runnable() {
				@Override
				public void run() {
					playNotificationSound(context);
					FreeMessageServiceHelper
							.fetchNewMessages(
									HomeOverviewLibActivity.this, settings);
				}
			});
		}
	}

	/**
	 * Handles worker-thread messages: the fetch requested in onStart and the debounced SMS adapter
	 * refresh.
	 */
	private final Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			switch (msg.what) {
			// Runs on the worker thread. Returning false for unknown codes leaves them to
			// Handler.handleMessage.
			case MESSAGE_GET_NEW_MESSAGES:
				FreeMessageServiceHelper.fetchNewMessages(
						HomeOverviewLibActivity.this, settings);
				break;
			case MESSAGE_UPDATE_SMSADAPTER:
				// If the SMS adapter has not been built yet, the message is reported as unhandled.
				if (messageSmsAdapter != null) {
					runOnUiThread(runMessageSmsAdapterNotify);
					Log.d(TAG, "updated messageSmsAdapter");
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
			}
			return handled;
		}
	};
}
