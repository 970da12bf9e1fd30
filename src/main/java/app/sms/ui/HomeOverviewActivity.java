/*
 * Home screen that merges SMS threads and free-message threads into one list through a
 * SortedMergeAdapter. onCreate starts a HandlerThread, and its Handler runs conversation loading,
 * debounced adapter updates and new-message handling off the main thread. The SMS adapter renders
 * the shared conversations list that those worker tasks fill. While the screen is resumed, a
 * priority receiver takes incoming SMS and MMS broadcasts; pause unregisters it. Managed dialogs
 * get thread id, names and numbers through Bundle args: onCreateDialog builds each dialog once,
 * and onPrepareDialog rebinds the args and listeners on every show.
 */
package app.sms.ui;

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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import app.contacts.picker.SortedMergeAdapter;
import app.data.model.SmsConversation;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.NotificationHelper;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.SmsReceiverBase;
import app.messaging.notify.SmsUtils;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.UpdateAppDialog;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageThreadsAdapter;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.provider.sms.ThreadOverviewAdapter;
import de.sydevia.mobile.android.smslib.services.BackgroundActivityService;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class HomeOverviewActivity extends ListBaseActivity {

	@Deprecated
	static void setStatus(int aStatus) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Don't call this method!");
	}

	private static final String TAG = "HomeOverviewLibActivity";

	/**
	 * Bundle keys shared by the dialog args that onCreateDialog and onPrepareDialog read; every
	 * dialog showing a thread expects the names and numbers arrays under these keys.
	 */
	private static final String DIALOGDATA_THREADID = "threadId";

	private static final String DIALOGDATA_NAMES = "names";

	private static final String DIALOGDATA_NUMBERS = "numbers";

	private static final String DIALOGDATA_NEW_CONTACTS = "newContacts";

	public static final String ACTION_SHOW_SERVICE_ERROR_SEND_SMS = AppConstants
			.getInstance().actionOf("SHOW_SERVICE_ERROR_SEND");

	public static final String EXTRA_SERIVCE_ERROR_TITLE = AppConstants
			.getInstance().extraOf("SERIVCE_ERROR_TITLE");

	public static final String EXTRA_SERIVCE_ERROR_MESSAGE = AppConstants
			.getInstance().extraOf("SERIVCE_ERROR_MSG");

	/**
	 * Request codes for startActivityForResult; only REQUEST_FIRST_TIME_RECOMMEND changes
	 * behaviour in onActivityResult.
	 */
	private static final int REQUEST_RECOMMEND = 1;

	private static final int REQUEST_FIRST_TIME_RECOMMEND = 2;

	public static final String EXTRA_TEMP_HOME = "TEMP_HOME";

	/**
	 * Key of the nested Bundle that onSaveInstanceState writes and onRestoreInstanceState reads
	 * back.
	 */
	private final String STATE = "de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity:state";

	private final String STATE_NEEDTOSHOWNEWCONTACTSDIALOG = "needToShowNewContactsDialog";

	private final String STATE_CANSHOWNEWCONTACTSDIALOG = "canShowNewContactsDialog";

	/**
	 * Set while the select-contact dialog is built: the first name, or the first number when that
	 * name is empty.
	 */
	String contactName;

	String primaryNumber;

	private String[] contactNumbers;

	private String[] contacts;

	/**
	 * Filled on the worker thread by the conversation callback and rendered by smsProvider.
	 */
	final ArrayList<SmsConversation> conversations = new ArrayList<SmsConversation>();

	private SortedMergeAdapter messageAdapter;

	private Cursor freemessageThreadsCursor;

	FreeMessageThreadsAdapter freemessageAdapter;

	ThreadOverviewAdapter smsProvider;

	/**
	 * Reused by tempHome to hold the thread it forwards to.
	 */
	long threadId;

	String[] threadNames;

	String[] threadNumbers;

	/**
	 * Message codes handled on the worker looper; MESSAGE_UPDATE_SMSADAPTER evaluates to 2 so it
	 * never collides with MESSAGE_GET_NEW_MESSAGES.
	 */
	private static final int MESSAGE_GET_NEW_MESSAGES = 1;

	private static final int MESSAGE_UPDATE_SMSADAPTER = MESSAGE_GET_NEW_MESSAGES + 1;

	/**
	 * Guard for updateConversations: while true, further load requests are dropped instead of
	 * queued.
	 */
	boolean conversationsUpdating;

	private NewMessagesReceiver newMessageReceiver;

	private boolean isDialogNewContactsShowing;

	SharedPreferences preferences;

	private SharedPreferences.Editor settingsEditor;

	/**
	 * Makes showHomeOverview reload the data source only on the first pass; onKeyDown sets it back
	 * to true on Back.
	 */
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

	/**
	 * Sentinel meaning no dialog is pending after an activity result; it is negative, so it
	 * differs from every dialog id above.
	 */
	private static final short DIALOG_ONACTIVITYRESULT_NONE = -1;

	/**
	 * Item ids for the debug submenu, routed in onOptionsItemSelected.
	 */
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

	ConversationThreadsQuery smsHelper;

	ConversationDetailsQuery contactsLoader;

	private HandlerThread backgroundWorker;

	Handler workHandler;

	/**
	 * Mutable static, so it is shared by every instance of the activity in the process.
	 */
	public static boolean forceQuit = false;

	/**
	 * Holds a dialog id from onActivityResult until onResume can show it, because onActivityResult
	 * runs before the activity is resumed.
	 */
	private int showDialogAfterActivityResult = DIALOG_ONACTIVITYRESULT_NONE;

	/**
	 * Row source for the long-click SMS dialog; onPrepareDialog refills it on each show, so one
	 * dialog instance can show two or three options.
	 */
	ArrayAdapter<CharSequence> dialogAdapter;

	/**
	 * Default target for opening a thread, used by tempHome, showSmsThread and
	 * showFreemessageThread2; subclasses may override it to pick another class.
	 */
	protected void onStartMessageThreadActivity(Intent intent) {
		intent.setClass(this, getConfig().getWidgetClass());
	}

	protected void onStartNewMessageActivity(Intent intent) {
		intent.setClass(this, getConfig().getBroadcastClass());
	}

	/**
	 * Click listener that also receives the dialog args, so one instance can serve a dialog that
	 * is reused for different threads.
	 */
	interface DialogClickHandler extends
			DialogInterface.OnClickListener {
		void bindDialog(Bundle args);
	}

	private final DialogClickHandler longClickDialogItemListener = new ChooseRecipientListener(this);

	Runnable conversationsRefresher = new NotifyAdapterRunnable(this);

	Runnable contactsRefresher = new AdapterRefreshRunnable(this);

	/**
	 * Debounces adapter refreshes: each call cancels the pending message and restarts the 250 ms
	 * delay. Three calls 100 ms apart therefore yield one update, 250 ms after the last call.
	 */
	void scheduleConversationUpdate() {
		workHandler.removeMessages(MESSAGE_UPDATE_SMSADAPTER);
		workHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_SMSADAPTER, 250L);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The first-time dialog is not shown here; onResume shows it once the activity is in
		// front, then resets the field.
		case REQUEST_FIRST_TIME_RECOMMEND:
			showDialogAfterActivityResult = DIALOG_FIRST_TIME_MESSAGE;
			break;
		case REQUEST_RECOMMEND:
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.home_overview_notabs;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the worker Handler must exist before onResume calls updateConversations,
		// and both adapters must be built before setSources receives them.
		super.onCreate(savedInstanceState);
		backgroundWorker = new HandlerThread("HomeOverviewWorker");
		backgroundWorker.start();
		workHandler = new Handler(backgroundWorker.getLooper(), new HomeMessageCallback(this));

		preferences = getSharedPreferences("preferences", 0);
		settingsEditor = SmsUtils.asCompatEditor(preferences.edit());

		dialogAdapter = new ArrayAdapter<CharSequence>(
				getDialogContext(),
				android.R.layout.simple_dropdown_item_1line);
		// Disabling auto-notify lets onPrepareDialog clear and add several rows but notify the
		// list only once at the end.
		dialogAdapter.setNotifyOnChange(false);

		setupSMS();

		setupFreemessage();

		messageAdapter = new SortedMergeAdapter(1);
		messageAdapter.setSources(smsProvider, freemessageAdapter);
		applyAdapter(messageAdapter);

		showHomeOverview();
	}

	@Override
	public void onActionsRegistered(List<String> actions) {
		super.onActionsRegistered(actions);
		actions.add(BackgroundActivityService.contactsUpdatedAction);
	}

	@Override
	public void onAction(Context context, Intent intent) {
		super.onAction(context, intent);
		if (BackgroundActivityService.contactsUpdatedAction.equals(intent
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
		AppLogger.logVerbose(TAG, "onresume");
		super.onResume();

		// A new receiver is created on each resume and paired with the unregisterReceiver in
		// onPause. The permission argument limits senders to holders of the component broadcast
		// permission.
		newMessageReceiver = new NewMessagesReceiver();
		registerReceiver(newMessageReceiver, newMessageReceiver.filter,
				AppConstants.getInstance().getComponentAction(
						ComponentType.BROADCAST), null);

		updateConversations();

		tempHome();

		// The else branch runs only when no service error is pending, so a deferred dialog and the
		// outbox send wait until the error intent has been replaced.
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
			if (showDialogAfterActivityResult != DIALOG_ONACTIVITYRESULT_NONE) {
				showDialog(showDialogAfterActivityResult);
				showDialogAfterActivityResult = DIALOG_ONACTIVITYRESULT_NONE;
			}
			// Asks the background service to send any queued outbox messages each time the screen
			// resumes normally.
			startService(new Intent(
					BackgroundActivityService.sendOutboxAction));
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The preference defaults to true, so the prompt appears on the first resume where another
		// package is the default SMS app; after that the stored false suppresses it.
		if (!SmsUtils.isDefaultSmsApp(getApplicationContext())
				&& SmsUtils.hasDefaultSmsPackage(this)
				&& preferences.getBoolean("appShowSmsNotDefault", true)) {
			// show the dialog only once while the app is not
			// the default sms app
			settingsEditor.putBoolean("appShowSmsNotDefault", false).apply();
			SmsUtils.showSmsDialogOnce(this, 0);
		}
	}

	private void showServiceErrorSendSmsDialog(Intent intent) {
		String title = intent.getStringExtra(EXTRA_SERIVCE_ERROR_TITLE);
		String msg = intent.getStringExtra(EXTRA_SERIVCE_ERROR_MESSAGE);
		// Shows nothing unless both title and message extras are non-empty.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(msg)) {
			MessageDialog diag = MessageDialog
					.newInstanceWithTitleText(msg, title, android.R.string.ok);
			// Not cancelable, so the user has to press OK to dismiss it.
			diag.setCancelable(false);
			diag.show(getSupportFragmentManager(),
					ACTION_SHOW_SERVICE_ERROR_SEND_SMS);
		}
	}

	@Override
	protected final boolean setListIntentClass(Intent intent) {
		// already home
		return false;
	}

	@Override
	protected boolean setHomeIntentClass(Intent intent) {
		return false;
	}

	protected void onShowFirstTimeDialog() {
		showDialog(DIALOG_FIRST_TIME_MESSAGE);
	}

	@Override
	protected void onStart() {
		AppLogger.logVerbose(TAG, "onstart");
		super.onStart();

		// Handled on the worker looper by the Handler callback installed in onCreate.
		workHandler.sendEmptyMessage(MESSAGE_GET_NEW_MESSAGES);

		/*
		 * Cancel all pending notifications and disable the receiver for new
		 * sms; newMessageReceiver handles received sms while visible.
		 */
		NotificationHelper.onActivityStarted(this);
		SMSNotificationReceiver.notifyAsync(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		/*
		 * Enable the broadcast receiver.
		 */
		SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle state = new Bundle();
		// Stores the inverse of the showing flag, and restore inverts it back: showing true is
		// saved as false and restored as true. A recreated activity therefore does not open the
		// new-contacts dialog twice.
		state.putBoolean(STATE_CANSHOWNEWCONTACTSDIALOG,
				!isDialogNewContactsShowing);
		outState.putBundle(STATE, state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// The missing-key check covers a Bundle saved without this activity's state.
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

		// Releases the thread query's resources; the next start of loading has to set them up
		// again.
		smsHelper.release();
		// commit flushes any edits still pending on the shared editor before the activity leaves
		// the foreground.
		settingsEditor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the free-message cursor from its adapter before the worker looper stops; quit
		// drops any messages still queued.
		freemessageAdapter.changeCursor(null);
		backgroundWorker.quit();
	}

	@Override
	protected boolean hasCapabilitiesMenu() {
		return true;
	}

	/**
	 * When EXTRA_TEMP_HOME is true, this forwards to a message thread and finishes. The thread is
	 * the first entry of conversations as it stands at this moment. If the intent has no extras, the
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
					// With an empty list, get(0) throws and the catch falls back to
					// conversation 1.
					this.threadId = conversations.get(0).getThreadId();

					// threadId came from the list, so at least one entry matches. If ids repeat,
					// the last match wins.
					for (SmsConversation conversation : conversations) {
						if (conversation.getThreadId() == this.threadId) {
							b.putString(
									"RECEIVERS",
									conversation.getContactNamesJoined());
							b.putString(
									"NUMBERS",
									conversation
											.getContactNames());
						}
					}

					// The thread URI is passed as a string extra, not as intent data, unlike
					// showSmsThread.
					b.putString("THREAD_ID",
							"content://mms-sms/conversations/" + this.threadId);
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
		newMessage.setOnClickListener(new HomeClickListener(this));

		// Reloads the application's data source only the first time the overview is shown, or
		// again after Back has reset the flag.
		if (isFirstTimeShown) {
			((SmsApplication) getApplication()).getDataSource()
					.reload();
			isFirstTimeShown = false;
		}
	}

	/**
	 * Opens the new-message screen, tagging the request with action homeoverview and asking it to
	 * reset its timer.
	 */
	protected void checkSuperCalled() {
		Bundle b = new Bundle();
		Intent next = new Intent();
		b.putString("ACTION", "homeoverview");
		b.putBoolean(AbstractNewMessageActivity.resetTimerKey, true);
		next.putExtras(b);
		onStartNewMessageActivity(next);
		startActivity(next);
	}

	private void setupFreemessage() {
		AppLogger.logVerbose(TAG, "setupFreemessage()");
		// managedQuery ties the cursor's lifecycle to this activity; the adapter built from it is
		// cleared again in onDestroy.
		freemessageThreadsCursor = managedQuery(FreeMessageProvider.threadUri,
				null, null, null, null);
		freemessageAdapter = new FreeMessageThreadsAdapter(this,
				freemessageThreadsCursor, new FreeMessageItemClickCallback(this),
				new FreeMessageLongClickCallback(this));
	}

	private void setupSMS() {
		AppLogger.logVerbose(TAG, "setupSMS()");

		// The thread query reports through ThreadListListener and the details query through
		// ResetSelectionListener; the adapter shares the conversations list by reference.
		smsHelper = new ConversationThreadsQuery(
				getApplicationContext(), new ThreadListListener(this));

		contactsLoader = new ConversationDetailsQuery(
				getContentResolver(), new ResetSelectionListener(this));

		smsProvider = new ThreadOverviewAdapter(this, conversations,
				new SmsItemClickCallback(this), new SmsItemLongClickCallback(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		super.onCreateOptionsMenu(menu1);
		getMenuInflater().inflate(R.menu.home_overview, menu1);

		return true;
	}

	@Override
	protected void onDebugMenuCreated(SubMenu debugMenu) {
		super.onDebugMenuCreated(debugMenu);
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
		// The first two debug items return true directly; every other id, including ones not
		// listed, falls through to the superclass.
		if (itemId == MENU_DEBUG_UPDATEFM) {
			FreeMessageServiceHelper.fetchNewMessages2(this, preferences);
			Toast.makeText(this, "FM update started", Toast.LENGTH_LONG).show();
			result = true;
		} else if (itemId == MENU_DEBUG_DELOUTBOXSMS) {
			// Passing null selection deletes every row the SMS provider URI matches; the toast
			// reports the returned count.
			int del = getContentResolver().delete(
					SMSProvider.smsUri,
					null,
					null);
			Toast.makeText(this, del + " deleted", Toast.LENGTH_LONG).show();
			result = true;
		} else {
			if (itemId == MENU_DEBUG_UPDATECONTACTS) {
				startService(new Intent(
						BackgroundActivityService.updateContactsAction));
			} else if (itemId == MENU_DEBUG_APPUPDATE_FORCE) {
				UpdateAppDialog.newInstanceWithStatus(2).showIfNotVisible(
						getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_NOTIFY) {
				UpdateAppDialog.newInstanceWithStatus(1).showIfNotVisible(
						getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_INCIDENT) {
				UpdateAppDialog.newInstance(3, "Incident",
						"Lorem Ipsum").showIfNotVisible(getSupportFragmentManager());
			} else if (itemId == MENU_DEBUG_APPUPDATE_PULL) {
				startService(new Intent(ApplicationUpdateService.ACTION_PULL));
			} else if (itemId == MENU_DEBUG_NOTIFICATION_FM_BACKGROUND) {
				// Finishing first means the notification is posted while this screen is no longer
				// in front, unlike the foreground variant.
				finish();
				NotificationHelper.notifyNewFreeMessages(this, 42, "+49111222333",
						null, getConfig().getWidgetClass(),
						getConfig().getAlarmClass());
			} else if (itemId == MENU_DEBUG_NOTIFICATION_FM_FOREGROUND) {
				NotificationHelper.notifyNewFreeMessages(this, 42, "+49111222333",
						null, getConfig().getWidgetClass(),
						getConfig().getAlarmClass());
			} else if (itemId == MENU_DEBUG_CRASH) {
				// Throws before super is reached, so the crash propagates out of the menu
				// callback.
				throw new RuntimeException("Manual Crash Test");
			}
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
			// Adapter rows are filled in onPrepareDialog, which runs before each show, so rows are
			// never set here.
			builder.setAdapter(dialogAdapter, longClickDialogItemListener);
			longClickDialogItemListener.bindDialog(args);
			break;

		case DIALOG_SELECT_CONTACT:
			final String[] names = args.getStringArray(DIALOGDATA_NAMES);
			final String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);

			builder.setTitle(R.string.showContact);

			builder.setNegativeButton(R.string.cancel, null);

			builder.setItems(names, new SelectNameListener(this, numbers, names));
			// Precondition: both arrays are non-empty. Example: names {"", "Ann"} and numbers
			// {"+491", "+492"} give contactName "+491" and primaryNumber "+491".
			contactName = TextUtils.isEmpty(names[0]) ? numbers[0]
					: names[0];
			primaryNumber = numbers[0];

			break;

		case DIALOG_SERVICE_ERROR:
			DialogHelper.setupDialogFromBundle(builder, args);
			break;

		case DIALOG_FREEMESSAGE:
			CharSequence[] fmOptions = {
					getString(R.string.showThread),
					getString(R.string.toContacts),
					getString(R.string.deleteThread) };
			builder.setTitle(TextUtils.join(", ", args.getStringArray(DIALOGDATA_NAMES)));
			// The listener closes over this first call's args, so removeDialog on every click or
			// cancel forces a rebuild with fresh args next time.
			builder.setItems(fmOptions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					removeDialog(DIALOG_FREEMESSAGE);
					String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);
					switch (item) {
					// Item positions follow fmOptions: 0 opens the thread, 1 shows the contact, 2
					// asks for delete confirmation.
					case 0:
						showFreemessageThread2(args.getLong(DIALOGDATA_THREADID),
								numbers);
						break;

					case 1:
						String[] receiver_split = args.getStringArray(DIALOGDATA_NAMES);
						if (receiver_split.length > 1) {
							// Removing first makes onCreateDialog run again with these args, which
							// also resets contactName and primaryNumber.
							removeDialog(DIALOG_SELECT_CONTACT);
							showDialog(DIALOG_SELECT_CONTACT, args);
						} else {
							showMessage(numbers[0]);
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
			// The positive button gets a null listener here; onPrepareDialog attaches the real one
			// to the button itself. That replaces the dialog's own click handling, so closing the
			// dialog is left to the attached listener.
			builder.setPositiveButton(R.string.yes, null);
			break;

		case DIALOG_DELETE_FREEMESSAGE:

			builder.setTitle(R.string.home_delete_title);
			builder.setMessage(getString(R.string.deleteThreadMsg));
			builder.setNegativeButton(R.string.no, new EmptyDialogListener(this));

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
			DialogHelper.setupNoNetworkDialog(builder);
			break;

		case DIALOG_NO_CONTACT:
			builder.setTitle(R.string.showContact);
			builder.setMessage(R.string.noContactFound);
			// The OK button gets the same EmptyDialogListener as the negative button of the
			// free-message delete dialog.
			builder.setPositiveButton(getResources()
					.getString(R.string.ok),
					new EmptyDialogListener(this));
			break;
		}
		AlertDialog alert = builder.create();
		return alert;
	}

	protected AlertDialog onCreateFirstTimeDialog(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater
				.from(getDialogContext());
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
		// Not cancelable, so the only exit is the recommend button; its result makes
		// onActivityResult queue this dialog again for onResume.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.recommend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent recommend = new Intent();
				onStartRecommendActivity(recommend);
				// NO_HISTORY keeps the recommend screen off the back stack once the user leaves
				// it.
				recommend.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				recommend.putExtra(
						AbstractNewMessageActivity.dontShowThreadKey,
						true);
				startActivityForResult(recommend, REQUEST_FIRST_TIME_RECOMMEND);
			}
		});
		return builder.create();
	}

	/**
	 * The new generation's ComponentClasses name no recommend screen, so by default nothing is
	 * set. A subclass that has one sets its class on the intent and returns true.
	 */
	protected boolean onStartRecommendActivity(Intent intent) {
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {

		case DIALOG_SMS:
			// Rebinding on every show lets one cached dialog instance act on whichever thread was
			// long-pressed last.
			longClickDialogItemListener.bindDialog(args);
			AlertDialog longClickDialog = (AlertDialog) dialog;
			longClickDialog.setTitle(TextUtils.join(", ", args.getStringArray(DIALOGDATA_NAMES)));
			String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);
			// Only two rows when the numbers resolve to no contact or none converts to E.164.
			// Position 1 then means delete, while in the three-row case it means show contact.
			if (AbstractContactResolver.getInstance().resolveNumbers(this, numbers).size() == 0
					|| NumberUtil.toE164All(numbers).length == 0) {
				dialogAdapter.clear();
				dialogAdapter.add(getString(R.string.showThread));
				dialogAdapter.add(getString(R.string.deleteThread));
				dialogAdapter.notifyDataSetChanged();
			} else {
				dialogAdapter.clear();
				dialogAdapter.add(getString(R.string.showThread));
				dialogAdapter.add(getString(R.string.toContacts));
				dialogAdapter.add(getString(R.string.deleteThread));
				dialogAdapter.notifyDataSetChanged();
			}
			break;
		case DIALOG_DELETE_SMS:
			AlertDialog alertD = (AlertDialog) dialog;
			// Set on each prepare so the delete listener receives the current args, not those of
			// an earlier show.
			alertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new ThreadDeleteListener(this, args));
			break;
		case DIALOG_DELETE_FREEMESSAGE:
			AlertDialog alertF = (AlertDialog) dialog;
			alertF.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new FreeMessageThreadDeleteListener(this, args));

			break;

		default:
			break;
		}

		super.onPrepareDialog(id, dialog, args);
	}

	void deleteConversation(long threadID) {
		// Deleting requires the default SMS app role. Otherwise a one-time prompt appears when
		// some package holds the role, or a not-supported dialog when none does.
		if (SmsUtils.isDefaultSmsApp(HomeOverviewActivity.this)) {
			Uri uriConversation = Uri
					.parse("content://mms-sms/conversations/" + threadID);
			getContentResolver().delete(uriConversation, null, null);
			updateConversations();
		} else if (SmsUtils.hasDefaultSmsPackage(HomeOverviewActivity.this)) {
			SmsUtils.showSmsDialogOnce(HomeOverviewActivity.this,
					R.string.app_is_not_default_delete);
		} else {
			SmsUtils.showSmsNotSupportedDialog(HomeOverviewActivity.this,
					R.string.app_is_not_default_unavailable_delete);
		}
	}

	void deleteByUri(Uri threadURI) {
		try {
			// The last path segment is the free-message thread id: for a URI ending in /17 this
			// parses 17 and looks up the matching SMS thread. A result of -1 means none was found.
			final long fmThreadId = Long.parseLong(threadURI
					.getLastPathSegment());
			final long smsThreadId = SmsQueries
					.getSmsThreadId(
							getContentResolver(), fmThreadId);
			if (smsThreadId != -1L) {
				if (SmsUtils.isDefaultSmsApp(HomeOverviewActivity.this)) {
					deleteConversation(smsThreadId);
				} else if (SmsUtils
						.hasDefaultSmsPackage(HomeOverviewActivity.this)) {
					SmsUtils.showSmsDialogOnce(
							HomeOverviewActivity.this,
							R.string.app_is_not_default_delete);
				} else {
					SmsUtils.showSmsNotSupportedDialog(
							HomeOverviewActivity.this,
							R.string.app_is_not_default_unavailable_delete);
				}
			}
		} catch (Exception ignored) {
		}

		getContentResolver().delete(
				threadURI,
				null,
				null);
	}

	void updateConversations() {
		if (!conversationsUpdating) {
			conversationsUpdating = true;
			AppLogger.logVerbose(TAG, "updateConversations");
			// The load runs on the worker thread; until the flag is cleared again, further calls
			// do nothing.
			workHandler.post(new LoadConversationsTask(this));
		}
	}

	void showSmsThread(long threadId, String[] numbers) {
		AppLogger.logVerbose(TAG, "showSMSThread()");
		Intent next = new Intent();
		onStartMessageThreadActivity(next);
		Bundle b = new Bundle();

		b.putStringArray("IReceiverInfo.NUMBERS", numbers);
		try {
			// The data URI is the conversation URI with the id appended, for example /42 for
			// thread 42; any failure here is swallowed, so no screen opens.
			next.setData(ContentUris.withAppendedId(
					SmsQueries.conversationUri,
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

		// Skips the query while the dialog is already up, which also covers a dialog restored
		// after rotation.
		if (isDialogNewContactsShowing)
			return;

		ArrayList<String> newContacts;
		AppLogger.logVerbose(TAG, "showNewFreemessageContacts()");

		Cursor cur = getContentResolver().query(
				RegistrationProvider.newUri,
				null, null, null, null);
		if (cur != null) {

			if (cur.moveToFirst()) {

				newContacts = new ArrayList<String>(
						cur.getCount());

				do {
					// Each stored number is converted to E.164 before the display-name lookup, so
					// names match however the number was stored.
					String newNum = cur.getString(cur
							.getColumnIndex("phonenumber"));
					String newName = ContactsHelper
							.resolveDisplayName(this,
									NumberUtil.toE164(newNum));
					newContacts.add(newName);
				} while (cur.moveToNext());

				Bundle data = new Bundle();
				data.putStringArrayList(DIALOGDATA_NEW_CONTACTS, newContacts);
				// The flag is set before showing, and onSaveInstanceState then records that the
				// dialog may not be shown again.
				isDialogNewContactsShowing = true;
				showDialog(DIALOG_NEW_CONTACTS, data);

			}
			cur.close();
		}
	}

	void showFreemessageThread2(long threadId, String[] numbers) {
		AppLogger.logVerbose(TAG, "showFreemessageThread() threadId=" + threadId);
		Intent next = new Intent();
		onStartMessageThreadActivity(next);
		// Unlike showSmsThread, the numbers go directly on the intent and failures are not caught.
		next.putExtra("IReceiverInfo.NUMBERS", numbers);
		next.setData(ContentUris.withAppendedId(
				FreeMessageProvider.threadUri, threadId));
		startActivity(next);
	}

	protected void showMessage(String number) {
		ContactsHelper.showOrCreateContact(this, number);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((SmsApplication) getApplication()).setInitialized(true);
			isFirstTimeShown = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	class NewMessagesReceiver extends SmsReceiverBase {

		public final IntentFilter filter = new IntentFilter();

		final HomeOverviewActivity outer = HomeOverviewActivity.this;

		public NewMessagesReceiver() {
			filter.addAction(AppConstants.getInstance().getSmsReceivedAction());
			filter.addAction(AppConstants.getInstance().getMmsReceivedAction());
			// Priority 10 orders this receiver ahead of lower-priority receivers of the ordered
			// SMS and MMS broadcasts.
			filter.setPriority(10);
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			// Aborting the ordered broadcast stops delivery to lower-priority receivers while this
			// screen is resumed; the actual handling runs on the worker thread.
			abortBroadcast();

			AppLogger.logVerbose(TAG, "NewMessagesReceiver onReceive()");
			workHandler.post(new DelayedSetupRunnable(this, context));
		}
	}
}
