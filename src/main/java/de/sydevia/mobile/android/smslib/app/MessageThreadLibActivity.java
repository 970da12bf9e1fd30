/*
 * Shows one conversation thread, either a device SMS/MMS thread or a free-message thread, chosen
 * by the MIME type of the URI in the starting intent, and lets the user write and send a reply.
 * onCreate resolves that URI and calls setupForFreemessage or setupForMmsSms, which fill
 * allReceiverNumbers and attach a list adapter. onResume then splits those numbers into
 * freemessageNumbers and nonFreemessageNumbers, either locally or through RegistrationService with
 * a timeout posted to the handler, and checkReceiversForFreemessageFinish picks SMS, free-message
 * or invalid mode. The mode decides which text watcher runs on the input field, and the watchers'
 * accept and decline callbacks, together with checkedReceivers and the two number lists, enable or
 * disable the send button. Service broadcasts for send results, registration checks and fetched
 * messages arrive in onReceiveServiceBroadcast, and the activity can switch between the SMS view
 * and the free-message view of the same conversation.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Telephony;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.fragments.DefaultSmsAppDialog;
import de.sydevia.mobile.android.smslib.fragments.MissingSenderNumberDialog;
import de.sydevia.mobile.android.smslib.fragments.SimpleTextDialogFragment;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.model.MessageStateType;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.model.Registration;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.model.SMSMultiRecipients;
import de.sydevia.mobile.android.smslib.model.ThreadObject;
import de.sydevia.mobile.android.smslib.provider.SortedMergeAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageSMSAdapter;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMessageAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMmsProjection;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationServiceResponse;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.AbstractNotificationReceiver;
import de.sydevia.mobile.android.smslib.util.AbstractTextLengthWatcher;
import de.sydevia.mobile.android.smslib.util.Callback;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.FreeMessageTextWatcher;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NotificationHelper;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.SilentErrorReport;
import de.sydevia.mobile.android.smslib.util.SmsTextWatcher;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MessageThreadLibActivity extends ListLibActivity implements IMessageAccess, IReceiverInfo, SmsTextWatcher.IMessagePriceInfo {

	/**
	 * Created and registered in onResume with the filter below and a broadcast permission, and
	 * unregistered in onPause, so it only acts while the thread is in the foreground. It either
	 * reloads the free-message view for a new message from a current partner or aborts an ordered
	 * broadcast whose sender is one of the partners.
	 */
	private class NewMessagesReceiver extends AbstractNotificationReceiver {

		/**
		 * We are interested in both SMS and MMS messages
		 * 
		 */
		public final IntentFilter filter;

		public NewMessagesReceiver() {
			super();

			// A fresh filter is built per receiver instance; priority 10 places this receiver
			// ahead of priority-0 receivers of the same ordered broadcast, which is what makes the
			// abortBroadcast call below effective against them.
			filter = new IntentFilter();
			filter.addAction(ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast());
			filter.addAction(ApplicationConstants.getInstance().getSpecialMMSReceiverBroadcast());
			filter.setPriority(10);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle intentExtras = intent.getExtras();
			Log.d(TAG, "NewMessagesReceiver " + intent.getAction());

			// Three cases follow: free-message-only view with an SMS/MMS action, SMS-only view
			// with the fetched-messages action, and every other combination, which only normalizes
			// the sender and may abort the broadcast.
			String action = intent.getAction();

			// we are in FM mode and a new SMS/MMS has arrived
			if (isSetupForFreemessage && !isSetupForSMS && (action.equals(ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast()) || action.equals(ApplicationConstants.getInstance().getSpecialMMSReceiverBroadcast()))) {
				// The sender is looked up from the SMS thread id carried in the extras; the reload
				// itself uses the id in the last path segment of uriConversation, that is the
				// free-message thread already shown, not the SMS thread id from the broadcast.
				long threadId = intentExtras.getLong("thread_id");
				String sender = SMSContentProviderHelper.getSenderFromThread(getContentResolver(), threadId);
				if (Arrays.asList(allReceiverNumbers).contains(sender)) {

					restartForFreemessage(Long.parseLong(uriConversation.getLastPathSegment()));
				}

			} else if (isSetupForSMS && !isSetupForFreemessage && action.equals(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED)) {

				// Here the thread id and sender come straight from the extras, and the broadcast's
				// own thread id is handed to restartForFreemessage.
				long threadId = intentExtras.getLong("thread_id");
				// check if it's the active thread
				String sender = intentExtras.getString("sender");
				if (Arrays.asList(allReceiverNumbers).contains(sender)) {
					restartForFreemessage(threadId);
				}
			} else {
				// Fallback case: the raw sender in recentSenderID is parsed into a Phone; an
				// unparsable number returns without aborting, so the broadcast continues to other
				// receivers.
				String recentSender = intent.getStringExtra("recentSenderID");
				Phone phone = null;
				try {
					phone = new Phone(recentSender);
				} catch (NumberParseException e) {
					return;
				}

				// The comparison below is a plain string match, so it succeeds only if the partner
				// number in allReceiverNumbers is written in the same E.164 form.
				recentSender = phone.getNumberE164();

				if (Arrays.asList(allReceiverNumbers).contains(recentSender)) {
					abortBroadcast();
				}

			}

		}

	}

	/**
	 * Intent data flag.
	 */
	@Deprecated
	public static final String EXTRA_THREAD_URI = "THREAD_ID";

	public static final int TAG_THREAD_ID = 4096;

	@Deprecated
	public static Intent intentOverride;

	public static String TAG = "MessageThreadLibActivity";
	/**
	 * Columns of the conversation query in setupForMmsSms; the ct_t column is later read by
	 * setSMSFromDraftIfAvailable and hasUnreadMessages to tell multipart MMS rows from SMS rows.
	 */
	public static final String[] ALL_THREADS_PROJECTIONS = new String[] { "_id", "date", "message_count", "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment",
			"m_type", "ct_t" };

	/**
	 * Columns of the query against SMSProvider for the locally stored messages of the same thread
	 * id, sorted newest first.
	 */
	public static final String[] LOCAL_PROJECTIONS = new String[] { "_id", "date", "type", "body" };
	/**
	 * Boolean intent extra; when true onCreate asks FreeMessageServiceHelper to fetch new messages
	 * right after the thread view is set up.
	 */
	public static String EXTRA_FETCH_NEW_MESSAGES = "MessageThreadLibActivity.FETCH_NEW_MESSAGES";

	public static boolean isDraft = false;

	/**
	 * Request code for the delete screen started from the options menu; its result is evaluated in
	 * onActivityResult.
	 */
	private static final int REQUEST_DELETE_MESSAGES = 1;

	/**
	 * Managed dialog ids; the ones that need a Bundle (long press, number selection, service
	 * error) are built in onCreateDialog(int, Bundle), the rest in onCreateDialog(int).
	 */
	private static final int DIALOG_AUTHERROR = 1;
	private static final int DIALOG_SENDERROR = 2;
	private static final int DIALOG_BILLING_ACCOUNT_UNKNOWN = 3;
	private static final int DIALOG_BILLING_ACCOUNT_EXHAUSTED = 4;
	private static final int DIALOG_NUMBER_BLOCKED = 5;
	private static final int DIALOG_NO_VALID_PAYMENT = 6;
	private static final int DIALOG_NOINTERNET = 7;
	private static final int DIALOG_NUMBER_NOT_VERIFIED = 8;
	private static final int DIALOG_LONGPRESS = 9;
	private static final int DIALOG_DELETE = 10;
	private static final int DIALOG_SELECT_CONTACT = 11;
	private static final int DIALOG_SELECT_NUMBER = 12;

	private static final int DIALOG_NO_FREEMESSAGEREG = 13;
	private static final int DIALOG_SERVICE_ERROR = 14;
	private static final int DIALOG_CALL_CONTACT = 15;
	private static final int DIALOG_CANCEL_NEW_MESSAGE = 16;

	/**
	 * Value of the type column that marks a draft row in the SMS provider; compared as a string in
	 * setSMSFromDraftIfAvailable.
	 */
	private static final String SMS_TYPE_DRAFT = "3";

	/**
	 * Key of the nested Bundle that onSaveInstanceState writes; the STATE_* keys below name the
	 * entries inside that Bundle, read back in onCreate and onRestoreInstanceState.
	 */
	private static final String STATE = "de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity";
	private static final String STATE_MESSAGE = "message";
	private static final String STATE_CHECKEDRECEIVERS = "checkedReceivers";
	private static final String STATE_SMS_NUMBERS = "smsNumbers";
	private static final String STATE_FM_NUMBERS = "fmNumbers";

	private static final String STATE_IS_MODE_FREEMESSAGE = "isModeFreemessage";
	private static final String STATE_IS_MODE_SMS = "isModeSms";

	/**
	 * Keys of the argument Bundle that itemLongClickWithData builds and onCreateDialog(int,
	 * Bundle) reads to choose the long-press menu.
	 */
	private static final String DIALOGDATA_SUCCESS = "success";
	private static final String DIALOGDATA_MESSAGE = "message";
	private static final String DIALOGDATA_ISFREEMESSAGE = "isFreeMessage";
	private static final String DIALOGDATA_MESSAGEID = "messageId";
	private static final String DIALOGDATA_NAME = "name";
	private static final String DIALOGDATA_NUMBERS = "numbers";

	private static final int MESSAGE_FETCH_NEW_MESSAGES = 1;

	/**
	 * Posted with a delay after a registration check is sent to the service; if it fires,
	 * handlerCallback falls back to the local check, and a service reply removes it first.
	 */
	private static final int MESSAGE_CHECK_RECEIVERS_TIMEOUT = 2;

	/**
	 * Delay in milliseconds for that timeout; 10000 ms is 10 seconds, well inside the range of a
	 * short.
	 */
	private static final short TIMEOUT_CHECK_RECEIVERS_MSEC = 10000;

	/**
	 * One fixed id, so each notification from showNotification replaces the previous one instead
	 * of stacking.
	 */
	private static final int YOURAPP_NOTIFICATION_ID = 111;

	/** messages into this thread */
	private Cursor mmsSmsMessages;

	/** sms messages for the avove thread */
	private Cursor smsMessagesLocally;

	/**
	 * Which kind of list is shown; each flag is set at the end of its setup method and the
	 * opposite one is cleared by restartForFreemessage or restartForSMS after a switch.
	 */
	private boolean isSetupForSMS;
	private boolean isSetupForFreemessage;

	/**
	 * Display names of the partners joined by commas, set by the async conversation callback or
	 * expandNumbersToNames; split on commas for the contact dialogs, so its order must match
	 * allReceiverNumbers.
	 */
	private String allReceiverNames;

	/**
	 * Partner numbers of the shown conversation, taken from the intent extra, the SMS sender, the
	 * free-message cursor or the async conversation lookup; index i pairs with the i-th name in
	 * the contact selection dialog.
	 */
	private String[] allReceiverNumbers;

	/**
	 * Input field; its text is copied into newMessageText by the active watcher and replayed into
	 * it when the mode changes.
	 */
	private EditText message;
	/**
	 * URI currently shown, which can change after a restart; threadURI stays the URI the activity
	 * was started with.
	 */
	private Uri uriConversation;
	private ListAdapter messageAdapter;
	private ListAdapter freemessageAdapter;
	private Cursor freemessageCursor;

	/**
	 * Partners registered for free messages; together with nonFreemessageNumbers it splits the
	 * valid partner numbers in two. CopyOnWriteArrayList iterators work on a snapshot, so removing
	 * entries after a loop over an iterator does not throw.
	 */
	private CopyOnWriteArrayList<String> freemessageNumbers;

	/**
	 * Partners that get a plain SMS; proceedSendSms sends only to this list.
	 */
	private CopyOnWriteArrayList<String> nonFreemessageNumbers;

	/**
	 * True once the split of partner numbers is final for this activity; activateSendButton
	 * requires it, and it is saved and restored across recreation.
	 */
	private boolean checkedReceivers;

	private SharedPreferences settings;

	private Uri threadURI;

	private TwoDrawablesButton buttonSend;

	private TextView charsLeft;

	private TextView messages_needed;

	private String clickedMessage;

	private String selectedMessageTag;

	/**
	 * Text that sendSMS sends: set to the field text when a watcher accepts the length, to an
	 * empty string when it declines, replayed into the field on mode changes and set to null once
	 * handed to the sender.
	 */
	private String newMessageText;

	private SmsTextWatcher smsMessageWatcher;

	private FreeMessageTextWatcher freemessageTextWatcher;

	/**
	 * Mode flags written only by setSMSMode, setFreemessageMode and setInvalidMode; both false
	 * means invalid mode, otherwise exactly one is true.
	 */
	private boolean isFreemessageMode;

	private boolean isSmsMode;
	private Handler handler;

	private NotificationManager mNotificationManager;

	/**
	 * Flags for the deprecated number-check flow in handleCheckNumberResponse and for the sent
	 * notification in handleSentSMSResponse.
	 */
	private boolean sendCurrently = false;
	private boolean checkedCurrently = false;
	private String selectedContactToAdd = "";
	private String selectedContactNumberToAdd = null;
	/**
	 * The two values of selectStatus, which the OK button of the contact dialog reads to decide
	 * between adding a contact and placing a call.
	 */
	final int SELECT_TO_ADD = 0;

	final int SELECT_TO_CALL = 1;

	private int selectStatus;

	private IAsyncConversationCallback mAsyncConversationCallback;

	private BroadcastReceiver responseReceiver;

	private NewMessagesReceiver receiverNewMessages;

	private PredefinedMessageShaker myPredefinedMessageShaker;

	boolean isFailedMessage = false;

	private String webdeAccountLevel = null;

	private Hashtable<Object, String> messageIDs = new Hashtable<Object, String>();

	/**
	 * SMS thread linked to the shown free-message thread, read from the free-message cursor; -1
	 * means no link, which keeps onActivityResult from switching to an SMS view.
	 */
	private long smsThreadId = -1;
	private long fmThreadId = -1;

	@Override
	protected int getListDirection() {
		return -1;
	}

	@Override
	public String getMessageText() {
		return message.getText().toString();
	}

	/**
	 * newMessageText is stored before the field changes; setText then runs the active watcher,
	 * which may overwrite it again. aMessageText must not be null, since its length is used to put
	 * the cursor at the end.
	 */
	@Override
	public void setMessageText(String aMessageText) {
		newMessageText = aMessageText;
		message.setText(aMessageText);
		message.setSelection(aMessageText.length());
	}

	@Override
	protected boolean isShowActionBarShowHomeAsUp() {
		return true;
	}

	@Override
	protected boolean isShowActionBarLogo() {
		return false;
	}

	@Override
	protected boolean isShowActionBarTitle() {
		return true;
	}

	/** may be overriden to disable hiding the soft input... */
	protected boolean isHideSoftInputUponSend() {
		return false;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.message_thread;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler exists before anything can post to it: set*Mode posts button changes and
		// checkReceiversForFreemessage posts the timeout.
		handler = new Handler(handlerCallback);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		freemessageNumbers = new CopyOnWriteArrayList<String>();
		nonFreemessageNumbers = new CopyOnWriteArrayList<String>();

		// Keeps the soft keyboard hidden when the thread opens, so the message list is visible
		// first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// this has to get async from selecting all numbers and names from sms
		// this will then call setupForMmsSms
		mAsyncConversationCallback = new IAsyncConversationCallback() {

			@Override
			public final void notify(final ThreadObject aConversation) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The callback may arrive after the user has left; in that case it does
						// nothing. Otherwise it fills names and numbers and calls setupForMmsSms
						// again, which now passes the names check and builds the adapters. The
						// call uses threadURI, not the possibly changed uriConversation.
						if ((isFinishing() == false)) {
							allReceiverNames = aConversation.listConversationPartners();

							allReceiverNumbers = aConversation.listConversationPartnerNumbersAsArray();

							setHeaderTitleText(allReceiverNames);

							// sms
							setupForMmsSms(threadURI);

						}
					}
				});

			}
		};

		// Mode 0 is a private preference file; the keys read from it here are freemessage_mode,
		// ownerPhone and senderNumber.
		settings = getSharedPreferences("preferences", 0);
		charsLeft = (TextView) findViewById(R.id.charsLeft);
		messages_needed = (TextView) findViewById(R.id.messages_needed);
		message = (EditText) findViewById(R.id.message_input);
		buttonSend = (TwoDrawablesButton) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks are ignored while the button is disabled; onClickSendButton checks the
				// same state again.
				if (buttonSend.isEnabled()) {
					if (isHideSoftInputUponSend()) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}

					onClickSendButton();
				}

			}

		});

		// Both watchers report to the same textWatcherHandler; only one of them is attached to the
		// field at a time, chosen by setSMSMode or setFreemessageMode.
		smsMessageWatcher = new SmsTextWatcher(this, this, charsLeft, messages_needed, textWatcherHandler);
		freemessageTextWatcher = new FreeMessageTextWatcher(this, charsLeft, messages_needed, textWatcherHandler);

		Bundle intentExtras = getIntent().getExtras();
		// The URI is resolved in this order: intent data, then the deprecated EXTRA_THREAD_URI
		// string, then a thread_id extra. For example thread_id 42 becomes the SMS conversations
		// content URI with 42 appended.
		threadURI = getIntent().getData();

		if (threadURI != null) {
			Log.i(TAG, "uri: " + threadURI);
			// Credentials are loaded only when the URI came as intent data, not when it was built
			// from extras.
			CredentialLocker.loadCredentials(this);
		} else if (intentExtras != null) {
			String threadUri = intentExtras.getString(EXTRA_THREAD_URI);
			if (threadUri != null) {
				threadURI = Uri.parse(threadUri);
			} else if (intentExtras.containsKey("thread_id")) {
				long smsThreadId = intentExtras.getLong("thread_id");
				threadURI = ContentUris.withAppendedId(SMSContentProviderHelper.CONTENT_URI_SMS_CONVERSATIONS, smsThreadId);
			}
		}

		// Without a URI the thread cannot be shown: a silent report is sent, a toast is shown and
		// the activity navigates to its parent; everything else in onCreate is in the else branch.
		if (threadURI == null) {
			SilentErrorReport report = new SilentErrorReport("URI is empty. error-2304");

			Intent starterIntent = getIntent();
			report.addExtraInfo("Intent: " + starterIntent);
			report.addExtraInfo("Extras: " + intentExtras);

			((SmsLibApplication) getApplication()).sendSilentReport(report);
			Log.w(TAG, report);
			Toast.makeText(this, "Beim Anzeigen der Konversation ist leider ein Fehler aufgetreten. (error-2304)", Toast.LENGTH_SHORT).show();
			navigateToParent();
		} else {

			// The provider's MIME type for the URI decides the setup: the free-message thread
			// type, a rejected sms-chat item type that throws, or the mms-sms directory type.
			String mime = getContentResolver().getType(threadURI);

			if (FreeMessageProvider.CONTENT_TYPE_THREAD.equals(mime)) {

				setupForFreemessage(threadURI);

			} else if ("vnd.android.cursor.item/sms-chat".equals(mime)) {
				throw new RuntimeException("vnd.android.cursor.item/sms-chat" + "not supported anymore!");
			} else if ("vnd.android-dir/mms-sms".equals(mime)) {

				// get receiver numbers from intent
				String[] numbers = getIntent().getStringArrayExtra("IReceiverInfo.NUMBERS");
				// Receiver numbers come preferably from the IReceiverInfo.NUMBERS extra, the same
				// key that moreOptions and the delete menu item put on their intents.
				if (numbers != null && numbers.length > 0) {
					allReceiverNumbers = numbers;
				} else {
					Log.w(TAG, "EXTRA_RECEIVER_NUMBERS not supplied");
					// Without that extra, the sender of the SMS conversation is asked for; a null
					// result leaves the array unset.
					String smsSender = SMSContentProviderHelper.getSenderFromSmsConversation(getContentResolver(), threadURI);
					if (smsSender != null) {
						allReceiverNumbers = new String[] { smsSender };
					}

					// Falls back to an empty array so later code sees no partners instead of null;
					// checkReceiversForFreemessage skips the check for an empty array.
					if (allReceiverNumbers == null) {
						Log.w(TAG, "receiver list is still null; couldn't fetch from contentprovider");
						allReceiverNumbers = new String[] {};
					}

				}

				// At this point allReceiverNames is still unset, so this call only checks the
				// cursors and starts the async conversation lookup, whose callback calls
				// setupForMmsSms again with names filled in.
				setupForMmsSms(threadURI);

			} else {
				SilentErrorReport report = new SilentErrorReport("Unknown thread type. error-3127");

				Intent starterIntent = getIntent();
				report.addExtraInfo("Mime type:" + mime);
				report.addExtraInfo("Intent: " + starterIntent);
				report.addExtraInfo("Extras: " + intentExtras);

				((SmsLibApplication) getApplication()).sendSilentReport(report);
				Log.w(TAG, report);
				Toast.makeText(this, "Beim Anzeigen der Konversation ist leider ein Fehler aufgetreten. (error-3127)", Toast.LENGTH_SHORT).show();
				navigateToParent();
				// Returning here skips the fetch request and the state restore for an unknown
				// thread type.
				return;
			}

			if (intentExtras != null && intentExtras.getBoolean(EXTRA_FETCH_NEW_MESSAGES, false)) {
				// fetch new messages if requested by the starter
				FreeMessageServiceHelper.fetchNewMessages(this, settings);
			}

			// activity state changed during lifecycle, restore
			if (savedInstanceState != null && savedInstanceState.containsKey(STATE)) {
				// The saved lists are appended to the freshly created ones. The saved mode is
				// re-applied only if the receivers had been checked; both or neither flag set
				// leads to invalid mode. Because checkedReceivers is restored, the later call in
				// onResume keeps these lists.
				Bundle state = savedInstanceState.getBundle(STATE);
				String[] fmNums = state.getStringArray(STATE_FM_NUMBERS);
				if (fmNums != null) {
					freemessageNumbers.addAll(Arrays.asList(fmNums));
				}
				String[] nFmNums = state.getStringArray(STATE_SMS_NUMBERS);
				if (nFmNums != null) {
					nonFreemessageNumbers.addAll(Arrays.asList(nFmNums));
				}

				isFreemessageMode = state.getBoolean(STATE_IS_MODE_FREEMESSAGE);
				isSmsMode = state.getBoolean(STATE_IS_MODE_SMS);

				// restore
				checkedReceivers = state.getBoolean(STATE_CHECKEDRECEIVERS);

				if (checkedReceivers) {
					if (isFreemessageMode && !isSmsMode) {
						setFreemessageMode();
					} else if (!isFreemessageMode && isSmsMode) {
						setSMSMode();
					} else {
						setInvalidMode();
					}
				}

			}

		}

	}

	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return true;
	}

	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		super.getServiceBroadcastActions(actions);

		// Each action added here is handled by a branch of onReceiveServiceBroadcast; the
		// superclass actions stay in the list.
		actions.add(SMSSendService.BROADCAST_SERVICE_RESPONSE);
		actions.add(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE);
		actions.add(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED);
		actions.add(RegistrationService.BROADCAST_SERVICE_RESPONSE);

	}

	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);

		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// back from FreeMessageService
		if (FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED.equals(action)) {
			// Scrolls to the newest message only when the fetched thread id equals the last path
			// segment of threadURI; a non-numeric segment is caught and logged.
			Log.d(TAG, action + " " + extras.getLong("thread_id"));
			try {
				long threadId = Long.parseLong(threadURI.getLastPathSegment());
				if (extras.getLong("thread_id") == threadId) {
					moveListToLastMessage();
				}
			} catch (NumberFormatException e) {
				// we haven't a valid threadURI
				Log.w(TAG, e);
			}

		} else if (NumberVerificationService2.BROADCAST_SERVICE_RESPONSE.equals(action)) {
			// Number verification reply: on success the capabilities are refreshed and
			// CHECK_NUMBER replies go on to handleCheckNumberResponse; on failure a service error
			// dialog is built from the error type.
			Parcelable parcel = extras.getParcelable(NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE);
			NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(parcel);

			if (response.isSuccess()) {
				updateCapabilitiesInfo();

				if (response.action == NumberVerificationServiceAction.CHECK_NUMBER) {
					handleCheckNumberResponse(response.isSuccess());
				}
			} else {
				showDialog(DIALOG_SERVICE_ERROR, DialogHelper.getErrorFrom(this, response.getErrorType()));
			}

		} else if (RegistrationService.BROADCAST_SERVICE_RESPONSE.equals(action)) {

			// clear any timeouts
			handler.removeMessages(MESSAGE_CHECK_RECEIVERS_TIMEOUT);

			// The pending timeout is removed first. If checkedReceivers is already true, the
			// timeout has already run the local check, so this reply is late; by default it is
			// still processed, and subclasses may return false to drop it.
			if (checkedReceivers) {
				if (!isProcessLateReceiverCheckResponse()) {
					// we timed out, skip any further processing
					Log.w(TAG, "checkReceiversForFreemessage() skipping to process service response");
					return;
				} else {
					Log.w(TAG, "checkReceiversForFreemessage() response is late, still processing it");
				}
			}

			Parcelable parcel = extras.getParcelable(RegistrationService.BROADCAST_EXTRA_SERVICE_RESPONSE);
			RegistrationServiceResponse response = new RegistrationServiceResponse(parcel);

			// Marked as checked before the split is updated, so activateSendButton in
			// checkReceiversForFreemessageFinish can enable the button whatever the reply was.
			checkedReceivers = true;

			if (response.isExceptional()) {

				// When the failure is one of the three no-network errors, the split falls back to
				// the local registration store instead of showing an error.
				if (ServiceError.isOneOf(response.getErrorType(), BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION, BaseServiceError.UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION,
						BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION)) {
					// no active network connection -> fallback to the local registration store

					// move currently unregistered numbers to freemessage conversation partners
					ContentResolver resolver = getContentResolver();
					// The iterator is a snapshot of the list, so the registered numbers are
					// collected in garbage and removed after the loop.
					Iterator<String> it = nonFreemessageNumbers.iterator();

					ArrayList<String> garbage = new ArrayList<String>(3);

					synchronized (nonFreemessageNumbers) {
						while (it.hasNext()) {
							String number = it.next();
							if (RegistrationProvider.isNumberRegistered(resolver, number)) {
								freemessageNumbers.add(number);
								garbage.add(number);
							}
						}

						nonFreemessageNumbers.removeAll(garbage);
					}
				} else {
					// Any other error shows the service error dialog; an exception while showing
					// it is only logged, and checkReceiversForFreemessageFinish still runs.
					try {
						showDialog(DIALOG_SERVICE_ERROR, DialogHelper.getErrorFrom(this, response));
					} catch (Exception ex) {
						Log.e(TAG, "", ex);
					}
				}

			} else {

				// For CHECK_REGISTRATION each number reported as registered and still in the SMS
				// list moves to the free-message list; numbers not reported as registered stay SMS
				// receivers. Other actions leave the split unchanged.
				switch (response.action) {

					case CHECK_REGISTRATION:

						for (Registration reg : response.getRegistrations()) {
							if (reg.isRegistered) {
								if (nonFreemessageNumbers.contains(reg.number)) {
									nonFreemessageNumbers.remove(reg.number);
									freemessageNumbers.add(reg.number);
								}
							}
						}

						break;
					default:
						break;

				}

			}

			// Runs for every outcome of the reply and picks the mode from the updated lists.
			checkReceiversForFreemessageFinish();

		} else {

			// Remaining actions carry their request type as a string extra; only a send response
			// from SMSSendService for ACTION_SEND_SMS is acted on.
			String reqTypeOrdinal = intent.getStringExtra("requestType");

			String respTypeOrdinal = intent.getStringExtra("responseType");

			intent.getStringExtra("responseBody");

			int errorCode = intent.getIntExtra("errorCode", 0);

			Log.v(TAG, "onReceive type " + respTypeOrdinal + " errorCode=" + errorCode + " action=" + reqTypeOrdinal);

			if (SMSSendService.BROADCAST_SERVICE_RESPONSE.equals(action) && SMSSendService.ACTION_SEND_SMS.equals(reqTypeOrdinal)) {
				// sent sms response

				String xuiStatus = intent.getStringExtra("errorCodeXUI");
				// A non-empty errorCodeXUI extra shows an error dialog first; the reload and the
				// sent handling below still run afterwards.
				if (! TextUtils.isEmpty(xuiStatus)) {
					handleErrorResponse(xuiStatus);
				}

				restartForFreemessageIfMeaningful();

				handleSentSMSResponse();

			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the delete request is handled here; any other request code goes to the superclass.
		switch (requestCode) {
			case REQUEST_DELETE_MESSAGES:
				if (resultCode == RESULT_OK) {
					// In the free-message view, deleting every message switches to the linked SMS
					// thread. For example resultCountFM 5 and resultDeletedFM 5 with smsThreadId
					// 12 calls restartForSMS(12); a count of 0 never switches.
					if (isSetupForFreemessage) {
						int numFM = data.getIntExtra("resultCountFM", 0);
						int numFMdel = data.getIntExtra("resultDeletedFM", 0);

						if ((numFM != 0) && (numFMdel != 0) && (numFMdel == numFM) && (smsThreadId != -1)) {
							restartForSMS(smsThreadId);
						}
					} else if (isSetupForSMS) {
						// In the SMS view, deleting every SMS message closes the activity; the
						// extras are read with the keys resultDCountSMS and resultDeletedSMS
						// exactly as written.
						int numSMS = data.getIntExtra("resultDCountSMS", 0);
						int numSMSdel = data.getIntExtra("resultDeletedSMS", 0);

						if ((numSMS != 0) && (numSMSdel != 0) && (numSMSdel == numSMS)) {
							finish();
						}
					}
				}
				break;
			default:

				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the field state, the checked flag, both mode flags and both number lists into one
		// nested Bundle under STATE.
		Bundle state = new Bundle();
		state.putParcelable(STATE_MESSAGE, message.onSaveInstanceState());
		state.putBoolean(STATE_CHECKEDRECEIVERS, checkedReceivers);
		state.putBoolean(STATE_IS_MODE_FREEMESSAGE, isFreemessageMode);
		state.putBoolean(STATE_IS_MODE_SMS, isSmsMode);

		// freemessage numbers
		state.putStringArray(STATE_FM_NUMBERS, freemessageNumbers.toArray(new String[freemessageNumbers.size()]));

		// nonFreemessageNumbers
		state.putStringArray(STATE_SMS_NUMBERS, nonFreemessageNumbers.toArray(new String[nonFreemessageNumbers.size()]));
		outState.putBundle(STATE, state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instate) {
		super.onRestoreInstanceState(instate);

		// Restores the field text and copies it into newMessageText, so sendSMS has the restored
		// text even if no watcher has run for it yet.
		if (instate.containsKey(STATE)) {
			Bundle state = instate.getBundle(STATE);
			message.onRestoreInstanceState(state.getParcelable(STATE_MESSAGE));
			newMessageText = message.getText().toString();
		}
	}

	protected void onStartMessageThreadDeleteActivity(Intent intent) {
		// Only sets the target class from the activity router; the caller adds the extras and
		// starts the intent.
		intent.setClass(this, getActivityImplRouter().getMessageThreadDeleteClass());
	}

	/**
	 * Calls {@link Intent#setClass(Context, Class)} upon <code>intent</code>.
	 * 
	 * @param intent
	 *            the intent to start the <code>MessageThread</code> editor
	 *            activity for editing a new message.
	 */
	protected void onStartNewMessageActivity(Intent intent) {
		// The class comes from the activity router, so an application can replace the new-message
		// screen without changing this class.
		intent.setClass(this, getActivityImplRouter().getNewMessageClass());
	}

	@Override
	protected boolean onStartRecommendActivity(Intent intent) {
		return false;
	}

	private void setupForFreemessage(Uri uri) {
		// Queries the free-message thread with managedQuery, builds its adapter and derives the
		// partner numbers from the first row before attaching the adapter.
		Log.d(TAG, "setupForFreemessage() " + uri);
		uriConversation = uri;

		freemessageCursor = (Cursor) managedQuery(uri, null, null, null, null);
		freemessageAdapter = new FreeMessageSMSAdapter(this, freemessageCursor, itemLongClickWithData, openMessageStatesViewCallback);

		{
			// get the receivers
			int curPos = freemessageCursor.getPosition();

			// The first row is read only to find the partners; the cursor position is saved before
			// and restored after, so the adapter sees the cursor where it was.
			boolean cursorUsed = freemessageCursor.moveToFirst();

			if (cursorUsed) {
				// The linked SMS thread id is read from the same first row; onActivityResult uses
				// it to switch to the SMS view.
				smsThreadId = SMSContentProviderHelper.getSMSThreadIDFromFreemessageThread(freemessageCursor);

				String from = freemessageCursor.getString(freemessageCursor.getColumnIndex("sender"));

				String to = freemessageCursor.getString(freemessageCursor.getColumnIndex("receiver"));

				final int type = freemessageCursor.getInt(freemessageCursor.getColumnIndex("message_state"));
				// The stored state number of the first row is mapped to MessageStateType, which
				// decides whether the partners are in the sender or the receiver column.
				MessageStateType state = MessageStateType.valueOf(type);

				ArrayList<String> partners = new ArrayList<String>();

				// Only an incoming row (INBOX) takes the partners from the sender column; SENT,
				// OUTBOX, QUEUED, FAILED and any other state use the receiver column. Each column
				// holds comma-separated numbers, so a value with two numbers yields two partners.
				switch (state) {

					case INBOX:
						for (String partner : TextUtils.split(from, ",")) {
							String partnerNumber = NumberUtil.getNumberAsE164(partner);
							partners.add(partnerNumber);
						}

						break;

					case SENT:
						// fall through
					case OUTBOX:
						// fall through
					case QUEUED:
						// fall through
					case FAILED:

						for (String partner : TextUtils.split(to, ",")) {
							String partnerNumber = NumberUtil.getNumberAsE164(partner);
							partners.add(partnerNumber);
						}

						break;

					default:

						for (String partner : TextUtils.split(to, ",")) {
							String partnerNumber = NumberUtil.getNumberAsE164(partner);
							partners.add(partnerNumber);
						}

						break;
				}

				// Every partner is converted with NumberUtil.getNumberAsE164 before it is stored,
				// so the receiver's E.164 comparison can match them. An empty cursor leaves
				// allReceiverNumbers unchanged.
				allReceiverNumbers = partners.toArray(new String[partners.size()]);

			}

			// reset older position in cursor
			freemessageCursor.moveToPosition(curPos);
		}

		// The selection is set to the adapter count so the list opens at its newest end.
		getListView().setAdapter(freemessageAdapter);
		getListView().setSelection(freemessageAdapter.getCount());

		// Set only after the adapter is attached; the receiver and
		// restartForFreemessageIfMeaningful test this flag.
		isSetupForFreemessage = true;
	}

	/**
	 * check if all the conversation partners have registered for free message receiving, enable proper TextChangeWatchers, update all UI elements and enable the send button if needed
	 */
	private void checkReceiversForFreemessage() {
		// get all receiver numbers for this conversation
		Log.d(TAG, "checkReceiversForFreemessage");

		// A fresh check runs only once per activity and only when partners are known. Otherwise
		// the existing split is kept, except that with free messages switched off in the settings
		// all free-message numbers move back to the SMS list. onResume calls this every time.
		if (!checkedReceivers && allReceiverNumbers != null && allReceiverNumbers.length != 0) {

			// Every check starts with all partners as SMS receivers; NumberUtil then drops the
			// numbers it treats as invalid, so the split only holds valid numbers.
			synchronized (freemessageNumbers) {
				freemessageNumbers.clear();
			}
			synchronized (nonFreemessageNumbers) {
				nonFreemessageNumbers.clear();
				nonFreemessageNumbers.addAll(Arrays.asList(allReceiverNumbers));
			}

			List<String> validNums = NumberUtil.removeInvalidNumbers(nonFreemessageNumbers);

			synchronized (nonFreemessageNumbers) {
				nonFreemessageNumbers.clear();
				nonFreemessageNumbers.addAll(validNums);
			}

			// With free messages off in the settings, every valid number stays an SMS receiver and
			// the check is complete at once.
			boolean fmActive = settings.getBoolean("freemessage_mode", false);
			if (fmActive) {

				// remote checking strategy

				if (isCheckReceiversAtService()) {

					// check the local registration store for numbers we
					// potentially know

					if (!isCheckFreemessageReceiversAtService()) {

						// move registered numbers to freemessage conversation
						// partners
						ContentResolver contentResolver = getContentResolver();
						// Local pre-pass, run only when a subclass returns false from
						// isCheckFreemessageReceiversAtService: numbers known to the local
						// registration store move to the free-message list before the service is
						// asked.
						ArrayList<String> swap = new ArrayList<String>(2);

						for (String number : nonFreemessageNumbers) {
							if (RegistrationProvider.isNumberRegistered(contentResolver, number)) {
								swap.add(number);
								freemessageNumbers.add(number);
							}
						}
						nonFreemessageNumbers.removeAll(swap);

					}

					// ask our service if there are more

					if (nonFreemessageNumbers.size() > 0) {

						// next, get registered state of the remaining numbers
						// from the service

						checkedReceivers = false;
						// checkedReceivers stays false while the service works, which keeps the
						// send button disabled; the reply in onReceiveServiceBroadcast or the
						// timeout in handlerCallback later sets it to true.
						Intent checkNumbers = new Intent(RegistrationService.ACTION_CHECK_REGISTRATION);
						checkNumbers.putExtra(RegistrationService.EXTRA_OWNER_PHONE_NUMBER, settings.getString("ownerPhone", ""));
						checkNumbers.putExtra(RegistrationService.EXTRA_PHONE_NUMBERS, (String[]) nonFreemessageNumbers.toArray(new String[0]));

						// The owner number comes from the ownerPhone preference, and the service
						// receives only the numbers still in the SMS list.
						startService(checkNumbers);
						Log.d(TAG, "checkReceiversForFreemessage started service");

						// If no reply arrives within 10 seconds, handlerCallback runs
						// checkReceiversForFreemessageLocally; a reply that arrives after that is
						// treated as late.
						handler.sendEmptyMessageDelayed(MESSAGE_CHECK_RECEIVERS_TIMEOUT, TIMEOUT_CHECK_RECEIVERS_MSEC);

					} else {
						// we asked all for this activity
						checkedReceivers = true;

						// No numbers left to ask about, so the split is final without a service
						// call.
						checkReceiversForFreemessageFinish();
					}

				} else {

					// check locally
					checkReceiversForFreemessageLocally();

				}

			} else {
				// no FM mode active
				checkedReceivers = true;
				checkReceiversForFreemessageFinish();
				Log.d(TAG, "checkReceiversForFreemessage didn't start service");
			}

		} else {
			// Reached when already checked or when there are no partners; with no partners both
			// lists are empty and the finish step picks invalid mode.
			Log.d(TAG, "checkReceiversForFreemessage checkedReceivers=" + checkedReceivers + ", allReceiverNumbers=" + Arrays.toString(allReceiverNumbers));
			boolean fmActive = settings.getBoolean("freemessage_mode", false);
			// Free messages turned off in the settings since the check: all free-message numbers
			// fall back to SMS.
			if (!fmActive && (freemessageNumbers.size() > 0)) {
				synchronized (nonFreemessageNumbers) {
					nonFreemessageNumbers.addAll(freemessageNumbers);
				}
				synchronized (freemessageNumbers) {
					freemessageNumbers.clear();
				}

			}
			checkReceiversForFreemessageFinish();
		}
	}

	private void checkReceiversForFreemessageLocally() {
		// Moves every number known to the local registration store into the free-message list,
		// skipping duplicates, and always marks the check as done. Used by the timeout and by
		// subclasses that do not check at the service.
		Log.d(TAG, "checkReceiversForFreemessageLocally");

		// move numbers known in the local registration store to the freemessage numbers
		ContentResolver resolver = getContentResolver();
		// Matches are collected first and removed after the loop, since the loop walks a snapshot
		// iterator of the list.
		ArrayList<String> garbage = new ArrayList<String>(nonFreemessageNumbers.size());
		Iterator<String> it = nonFreemessageNumbers.iterator();
		while (it.hasNext()) {
			String num = it.next();
			if (RegistrationProvider.isNumberRegistered(resolver, num)) {
				synchronized (freemessageNumbers) {
					if (!freemessageNumbers.contains(num)) {
						freemessageNumbers.add(num);
					}
				}
				garbage.add(num);
			}
		}

		synchronized (nonFreemessageNumbers) {
			nonFreemessageNumbers.removeAll(garbage);
		}

		checkedReceivers = true;

		checkReceiversForFreemessageFinish();
	}

	/** common actions upon checking receivers for FM */
	private void checkReceiversForFreemessageFinish() {
		// Any SMS-only partner forces SMS mode for the whole message; free-message mode needs
		// every partner registered; no partner at all gives invalid mode. For example three
		// partners with two registered leave one SMS number, so SMS mode is chosen.
		Log.d(TAG, "checkReceiversForFreemessageFinish (nFM=" + nonFreemessageNumbers.size() + "; FM=" + freemessageNumbers.size() + ")");
		if (nonFreemessageNumbers.size() > 0) {
			setSMSMode();
		} else if (freemessageNumbers.size() > 0) {
			setFreemessageMode();
		} else {
			// no receivers -> send button not active
			setInvalidMode();
		}
		updateManagedActionBarItems();
	}

	private void setupForMmsSms(Uri uri) {
		// Builds the SMS/MMS view in two passes: the cursors are checked on every call, but the
		// adapters are built only once partner names are known; otherwise an async lookup is
		// started whose callback calls this method again.
		Log.d(TAG, "setupForSms() " + uri);
		uriConversation = uri;

		if (getContentResolver().getType(uriConversation) != null) {
			// Both queries run only when the provider knows the URI's type; otherwise the cursors
			// keep their earlier values, possibly null. The local query filters by the thread id
			// in the last path segment.
			mmsSmsMessages = managedQuery(uriConversation, ALL_THREADS_PROJECTIONS, null, null, "date ASC");

			String[] selectionArgs = new String[] { uriConversation.getLastPathSegment() };

			smsMessagesLocally = managedQuery(SMSProvider.CONTENT_URI, LOCAL_PROJECTIONS, "thread_id" + "=?", selectionArgs, "date" + " DESC");
		}

		boolean cursorNull = ((mmsSmsMessages == null) || (smsMessagesLocally == null));

		// With null cursors, or no rows in either query, there is nothing to show: a silent report
		// with the row counts is sent and the activity navigates to its parent.
		if (cursorNull || (mmsSmsMessages.getCount() == 0 && smsMessagesLocally.getCount() == 0)) {
			Log.w(TAG, "no sms messages in thread. cancelling...");

			SilentErrorReport report = new SilentErrorReport("No SMS available. error-2501");

			report.addExtraInfo((mmsSmsMessages != null) ? "smsMessages= #" + mmsSmsMessages.getCount() : "smsMessages=" + mmsSmsMessages);
			report.addExtraInfo((smsMessagesLocally != null) ? "smsMessagesLocally= #" + smsMessagesLocally.getCount() : "smsMessagesLocally=" + smsMessagesLocally);

			report.addExtraInfo("Intent: " + getIntent());
			report.addExtraInfo("Extras: " + getIntent().getExtras());

			((SmsLibApplication) getApplication()).sendSilentReport(report);

			navigateToParent();
			return;
		}

		// Names must be non-empty and numbers set; on the first call from onCreate the names are
		// missing, so the else branch runs.
		if (!TextUtils.isEmpty(allReceiverNames) && allReceiverNumbers != null) {
			// The draft is loaded and deleted before the list cursor below is queried, so the
			// deleted draft does not appear as a list row.
			setSMSFromDraftIfAvailable();

			// Marks the thread read only when there is an unread row, so opening an already read
			// thread writes nothing.
			if (hasUnreadMessages(uriConversation)) {
				markAllMessagesRead(uriConversation);
			}

			Cursor mmsSmsMessagesSpecial = null;
			try {
				// A failing query is caught and reported, and the adapter below then receives a
				// null cursor for that part of the list.
				mmsSmsMessagesSpecial = managedQuery(uriConversation, SmsMmsProjection.PROJECTION, null, null, "date ASC");
			} catch (SQLiteException e) {
				SilentErrorReport report = new SilentErrorReport("Couldn't query conversation.", e);
				report.addExtraInfo("https://app.crittercism.com/developers/crash-details/CRASH_REPORT_ID_1");
				report.addExtraInfo("https://app.crittercism.com/developers/crash-details/CRASH_REPORT_ID_2");

				((SmsLibApplication) getApplication()).sendSilentReport(report);
			}

			// merged adapter with 1 section for all SMS and a second one for
			// all local messages
			messageAdapter = new SortedMergeAdapter(-1);
			// One adapter per cursor, both merged by SortedMergeAdapter; both share the long-click
			// listener that opens the message options dialog.
			SmsMessageAdapter smsA = new SmsMessageAdapter(this, mmsSmsMessagesSpecial, itemLongClickWithData);
			SmsMessageAdapter smsB = new SmsMessageAdapter(this, smsMessagesLocally, itemLongClickWithData);

			((SortedMergeAdapter) messageAdapter).setAdapters(smsA, smsB);

			getListView().setAdapter(messageAdapter);

			// scroll down to newest sms
			getListView().setSelection(messageAdapter.getCount());

			// Set only after the adapter is attached; the receiver, onActivityResult and sendSMS
			// test this flag.
			isSetupForSMS = true;

		} else {
			// The lookup uses threadURI, the URI the activity was started with; its callback runs
			// on the UI thread and calls this method again.
			new AsyncConversationAccess(mAsyncConversationCallback, getContentResolver()).update(threadURI.toString(), this.getApplicationContext());
		}
	}

	private void setSMSMode() {

		// Attaches the SMS watcher, replays newMessageText through it and updates the send button.
		Log.d(TAG, "setSMSMode()");

		isFreemessageMode = false;
		isSmsMode = true;

		buttonSend.setStateA();

		// Both watchers are removed before one is added, so calling this several times never
		// leaves two watchers on the field.
		message.removeTextChangedListener(freemessageTextWatcher);
		message.removeTextChangedListener(smsMessageWatcher);

		// explicitly enable RegularTextChangeWatcher
		message.addTextChangedListener(smsMessageWatcher);

		// replay the text of the message (will trigger text length checking
		// again)
		message.setText(newMessageText);

		// setText above has already run the watcher; resetGUI then refreshes the counters for the
		// replayed text before the button state is evaluated.
		smsMessageWatcher.resetGUI(message.getEditableText());

		activateSendButton();
	}

	private void setFreemessageMode() {

		Log.d(TAG, "setFreemessageMode()");

		// With free messages off in the settings this falls back to SMS mode, so free-message mode
		// never starts while the setting is off.
		if (!settings.getBoolean("freemessage_mode", false)) {
			setSMSMode();
		} else {

			isFreemessageMode = true;
			isSmsMode = false;

			buttonSend.setStateA();

			message.removeTextChangedListener(freemessageTextWatcher);
			message.removeTextChangedListener(smsMessageWatcher);

			// explicitly enable FreemessageTextChangeWatcher
			message.addTextChangedListener(freemessageTextWatcher);

			message.setText(newMessageText);
			freemessageTextWatcher.resetGUI(message.getEditableText());
			activateSendButton();
		}
	}

	private void setInvalidMode() {

		Log.d(TAG, "setInvalidMode()");

		isFreemessageMode = false;
		isSmsMode = false;

		// Without a watcher, typing no longer updates newMessageText or the counters; the counters
		// are blanked and the button is disabled.
		message.removeTextChangedListener(freemessageTextWatcher);
		message.removeTextChangedListener(smsMessageWatcher);

		// clear text boxes
		charsLeft.setText("");
		messages_needed.setText("");

		deactivateSendButton();
	}

	protected void onClickPhoneCallButton() {
		// get receiver phone numbers
		if (allReceiverNumbers == null) {
			// A null or empty partner list cannot be called; a toast is shown instead.
			Toast.makeText(this, getString(R.string.cannotCallContact), Toast.LENGTH_SHORT).show();
		} else if (allReceiverNumbers.length < 1) {
			Toast.makeText(this, getString(R.string.cannotCallContact), Toast.LENGTH_SHORT).show();
		} else if (allReceiverNumbers.length == 1) {
			try {
				Phone phone = new Phone(allReceiverNumbers[0]);
				initCall(phone.getCallableNumber());
			} catch (NumberFormatException | NumberParseException e) {
				Toast.makeText(this, getString(R.string.cannotCallContact), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Several partners: the number is chosen in the contact dialog, whose OK button reads
			// selectStatus.
			selectStatus = SELECT_TO_CALL;
			showDialog(DIALOG_CALL_CONTACT);
		}
	}

	void registerSensorListener() {
		// acceleration sensor

		SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// A shaker is created only if none exists; onResume always creates a fresh one before
		// calling this, so that one is registered. onPause unregisters it.
		Sensor mAccelero = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (myPredefinedMessageShaker == null) {
			ShakeGestureApi listener = ((SmsLibApplication) getApplication()).createShakeGestureApi(this);

			myPredefinedMessageShaker = new PredefinedMessageShaker(listener);
		}

		sensorMgr.registerListener(myPredefinedMessageShaker, mAccelero, SensorManager.SENSOR_DELAY_UI);
	}

	private void initCall(String numberToCall) {
		NumberUtil.callNumber(this, numberToCall);
	}

	private void activateSendButton() {
		Log.d(TAG, "activateSendButton() checkedReceivers=" + checkedReceivers + " msg.len=" + message.length());

		// The button is enabled only when the receiver check is done, the field is not empty and
		// at least one partner remains. For example checked, text of length 2 and one SMS number
		// gives an enabled button.
		final boolean atLeastOneReceiver = (nonFreemessageNumbers.size() > 0) || (freemessageNumbers.size() > 0);

		if (checkedReceivers && (message.length() > 0) && atLeastOneReceiver) {

			// The change is posted to the handler, so it happens on a later pass of the message
			// loop, and the button state is only touched when it differs.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (!buttonSend.isEnabled()) {
						buttonSend.setClickable(true);
						buttonSend.setEnabled(true);
					}
				}
			});
		} else {
			Log.d(TAG, "activateSendButton() -> deactivate");
			deactivateSendButton();

		}
	}

	private void deactivateSendButton() {
		Log.d(TAG, "deactivateSendButton()");

		// Posted like the enable step, so enable and disable requests take effect in the order
		// they were made.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (buttonSend.isEnabled()) {
					buttonSend.setClickable(false);
					buttonSend.setEnabled(false);
				}
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog is called, so
		// contents built here reflect the state at first creation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_AUTHERROR: {
				builder.setTitle(R.string.messagethread_auth_error_title);
				builder.setMessage(getString(R.string.messagethread_auth_error_message));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				break;
			}
			case DIALOG_SENDERROR: {
				builder.setTitle(R.string.messagethread_generic_error_title);
				builder.setMessage(R.string.messagethread_generic_error_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.setNeutralButton(R.string.messagethread_support, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConstants.getInstance().getUrlSupport()));
						startActivity(myIntent);
					}

				});
				break;
			}
			case DIALOG_BILLING_ACCOUNT_UNKNOWN:
				builder.setTitle(R.string.messagethread_billing_account_unknown_user_title);
				builder.setMessage(R.string.messagethread_billing_account_unknown_user_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				break;
			case DIALOG_BILLING_ACCOUNT_EXHAUSTED:
				builder.setTitle(R.string.messagethread_billing_account_exhausted_title);
				builder.setMessage(R.string.messagethread_billing_account_exhausted_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNeutralButton(R.string.messagethread_recharge_account, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = ApplicationConstants.getInstance().getRechargeAccountWebUrl();
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(myIntent);
					}
				});
				break;
			case DIALOG_NUMBER_BLOCKED:
				builder.setTitle(R.string.messagethread_invalid_country_title);
				builder.setMessage(getString(R.string.messagethread_invalid_country_message));
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				break;

			case DIALOG_NO_VALID_PAYMENT:
				builder.setTitle(R.string.messagethread_no_payment_data_title);
				builder.setMessage(R.string.messagethread_no_payment_data_message);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNeutralButton(R.string.messagethread_add_payment_data, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationConstants.getInstance().getUrlBankdata()));
						startActivity(myIntent);
					}
				});

				break;

			case DIALOG_NO_FREEMESSAGEREG:
				builder.setTitle(R.string.error);
				builder.setMessage(getString(R.string.newmessage_alert_nofreemessage));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent settings = new Intent();
						onStartSettingsActivity(settings);
						startActivity(settings);
					}
				});
				builder.setNegativeButton(R.string.no, null);

				break;

			// Id 1000 shares the no-network dialog with DIALOG_NOINTERNET.
			case 1000:
				// fall through

			case DIALOG_NOINTERNET:
				DialogHelper.createNoNetworkConnectionDialog(builder);
				break;

			case DIALOG_NUMBER_NOT_VERIFIED: {
				builder.setTitle(R.string.current_number_not_verified_title);
				builder.setMessage(R.string.current_number_not_verified_msg);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences settings = getSharedPreferences("preferences",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// go to modify sender number
						editor.putString("senderNumber", Data.WEB_NUMBER);
						// The senderNumber preference is committed before the settings screen
						// opens, so that screen already sees Data.WEB_NUMBER.
						editor.commit();
						Intent goToSettings = new Intent(MessageThreadLibActivity.this,
								SettingsLibActivity.class);
						startActivity(goToSettings);
					}
				});

				break;

			}
			case DIALOG_SELECT_CONTACT:
			case DIALOG_CALL_CONTACT: {
				// Names are split on commas and paired by index with allReceiverNumbers, so both
				// must list the partners in the same order.
				final String[] contacts = allReceiverNames.split(",");

				builder.setTitle(" ");
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Log.i(TAG, "ok selected");
						// OK adds the selected number to the contacts or calls it; a number that
						// cannot be parsed for calling shows a toast instead.
						if (selectStatus == SELECT_TO_ADD) {
							addToContacts(selectedContactNumberToAdd);
						} else {
							try {
								Phone phone = new Phone(selectedContactNumberToAdd);
								initCall(phone.getCallableNumber());
							} catch (NumberParseException e) {
								Toast.makeText(MessageThreadLibActivity.this, R.string.cannotCallContact, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);

				// With several names a single-choice list is shown and the first entry is
				// preselected, so OK without a tap uses partner 0.
				if (contacts.length > 1) {
					builder.setSingleChoiceItems(contacts, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							selectedContactToAdd = contacts[item];
							selectedContactNumberToAdd = allReceiverNumbers[item];
							Log.i(TAG, "contact **" + selectedContactToAdd + "** selected");
						}
					});

					selectedContactToAdd = contacts[0];
					selectedContactNumberToAdd = allReceiverNumbers[0];
				}
				break;
			}
			case DIALOG_CANCEL_NEW_MESSAGE: {

				builder.setTitle(R.string.areyousure);
				builder.setMessage(R.string.newmessage_continue_discards_message);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						navigateToParent();
					}
				});
				builder.setNegativeButton(R.string.no, null);

				break;
			}
			default:
				break;
		}

		return builder.create();

	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		// Builds the dialogs that depend on a Bundle; the long-press dialog offers a different
		// list of actions for failed SMS, free messages and other SMS.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case DIALOG_LONGPRESS:
				builder.setTitle(R.string.messageOptions);

				// Forward and copy are items 0 and 1 in every list, so their switch cases match;
				// item 2 means resend in the error list and send as SMS in the free-message list,
				// and both call sendSMSToAll.
				CharSequence[] dialogLongPressitemsFreemessageSuccess = { getString(R.string.forward), getString(R.string.copyMessage), getString(R.string.menu_send_as_sms) };
				final CharSequence[] dialogLongPressitemsSmsSuccess = { getString(R.string.forward), getString(R.string.copyMessage) };
				final CharSequence[] dialogLongPressitemsSmsError = { getString(R.string.forward), getString(R.string.copyMessage), getString(R.string.resendMessage) };

				// Free-message bundles carry no success key, so only SMS items with isSuccess
				// false take the error branch.
				if (args.containsKey(DIALOGDATA_SUCCESS) && !args.getBoolean(DIALOGDATA_SUCCESS)) {
					builder.setItems(dialogLongPressitemsSmsError, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									forwardMessage(args.getString(DIALOGDATA_MESSAGE));
									break;
								case 1:
									copyToClipboard(args.getString(DIALOGDATA_MESSAGE));
									break;
								case 2:
									sendSMSToAll(args.getString(DIALOGDATA_MESSAGE));
									break;
							}
							// The dialog is removed after every choice and on cancel, so the next
							// long press creates it again with the new Bundle.
							removeDialog(DIALOG_LONGPRESS);
						}
					});
				} else if (args.containsKey(DIALOGDATA_ISFREEMESSAGE) && args.getBoolean(DIALOGDATA_ISFREEMESSAGE)) {
					builder.setItems(dialogLongPressitemsFreemessageSuccess, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									forwardMessage(args.getString(DIALOGDATA_MESSAGE));
									break;
								case 1:
									copyToClipboard(args.getString(DIALOGDATA_MESSAGE));
									break;
								case 2:
									sendSMSToAll(args.getString(DIALOGDATA_MESSAGE));
									break;
							}
							removeDialog(DIALOG_LONGPRESS);
						}
					});
				} else {
					builder.setItems(dialogLongPressitemsSmsSuccess, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									forwardMessage(args.getString(DIALOGDATA_MESSAGE));
									break;
								case 1:
									copyToClipboard(args.getString(DIALOGDATA_MESSAGE));
									break;
							}
							removeDialog(DIALOG_LONGPRESS);
						}
					});
				}

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_LONGPRESS);
					}
				});

				break;

			case DIALOG_SELECT_NUMBER:
				builder.setTitle(args.getString(DIALOGDATA_NAME));
				final String[] numbers = args.getStringArray(DIALOGDATA_NUMBERS);
				// No row is preselected; OK places a call only when a row is checked, since
				// getCheckedItemPosition is negative otherwise.
				builder.setSingleChoiceItems(numbers, -1, null);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						if (checked >= 0) {
							initCall(numbers[checked]);
						}
					}
				});
				break;
			// Ids not handled here go to the superclass; the order of the cases does not affect
			// which one matches.
			default:
				return super.onCreateDialog(id, args);
			case DIALOG_SERVICE_ERROR:
				DialogHelper.createErrorDialog(builder, args);
				break;

		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Runs on every showing of a reused dialog: the contact dialog gets its title per use and
		// the service error dialog is refilled from the new Bundle.
		switch (id) {
			case DIALOG_CALL_CONTACT:
				((AlertDialog) dialog).setTitle(R.string.callContact);
				break;
			case DIALOG_SELECT_CONTACT:
				((AlertDialog) dialog).setTitle(R.string.selectContact);
				break;
			case DIALOG_SERVICE_ERROR:
				DialogHelper.prepareErrorDialog((AlertDialog) dialog, args);
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}

	}

	private void copyToClipboard(String text) {
		// Uses the text-only android.text.ClipboardManager, then confirms the copy with a toast.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Sets the clipboard text
		clipboard.setText(text);

		Toast.makeText(MessageThreadLibActivity.this, getString(R.string.messagethread_clipboard_text), Toast.LENGTH_SHORT).show();
	}

	void deleteSmsMessage(long id) {
		Log.i("message thread", "deleteMessage");
		// Deletes one row by appending the message id to the SMS content URI.
		Uri deleteUri = Uri.withAppendedPath(SMSContentProviderHelper.CONTENT_URI_SMS, Long.toString(id));
		getContentResolver().delete(deleteUri, null, null);
	}

	protected void onClickSendButton() {

		if (buttonSend.isEnabled()) {
			// As default SMS app the message is sent and saved; with no default SMS package it is
			// sent without saving only if the application allows that; when another app is default
			// a dialog is shown instead of sending.
			boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());
			if (isDefaultApp) {
				proceedSendSms(true);
			} else {
				String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
				if (defaultSmsPackage == null) {
					if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving()) {
						proceedSendSms(false);
					} else {
						Toast.makeText(this, R.string.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
					}
				} else {
					showAppNotSmsDefaultOnSend();
				}
			}

		}
	}

	private void showAppNotSmsDefaultOnSend() {
		FragmentManager fm = getSupportFragmentManager();
		// The tag lookup keeps a second dialog from being added while one is showing;
		// commitAllowingStateLoss lets it be added even after the state was saved.
		if (fm.findFragmentByTag(DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG) == null) {
			DefaultSmsAppDialog dialog = DefaultSmsAppDialog.newInstance(R.string.app_is_not_default_send);
			dialog.setCancelable(false);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(dialog, DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);
			ft.commitAllowingStateLoss();
		}
	}

	private void proceedSendSms(boolean allowSave) {
		// Without a verified sender number the sender dialog is shown and nothing is sent.
		if (!NumberVerificationServiceHelper.hasVerifiedSenderNumber(this)) {
			MissingSenderNumberDialog.newInstance().show(getSupportFragmentManager(), MissingSenderNumberDialog.TAG);
		} else {
			// Sends only to the SMS list; when every partner is a free-message number, this sends
			// nothing.
			if (nonFreemessageNumbers.size() > 0) {
				sendSMS(nonFreemessageNumbers.toArray(new String[nonFreemessageNumbers.size()]), allowSave);
			}
		}
	}

	private void sendSMSToAll(String msg) {

		// Same default-app checks as onClickSendButton, used by the resend and send-as-SMS items
		// of the long-press dialog.
		boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());
		if (isDefaultApp) {
			proceedSendSmsToAll(msg, true);
		} else {
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
			if (defaultSmsPackage == null) {
				if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving()) {
					proceedSendSmsToAll(msg, false);
				} else {
					Toast.makeText(this, R.string.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
				}
			} else {
				showAppNotSmsDefaultOnSend();
			}
		}
	}

	private void proceedSendSmsToAll(String msg, boolean allowSave) {
		// Empty or null text does nothing.
		if (!TextUtils.isEmpty(msg)) {
			// Texts over 760 characters are refused with a toast.
			if (msg.length() > 760) {
				Toast.makeText(MessageThreadLibActivity.this, R.string.messagethread_sendAsSms_textTooLong, Toast.LENGTH_LONG).show();
			} else {
				// The chosen text is placed into newMessageText so sendSMS sends it instead of the
				// field, and it goes to every partner, SMS numbers first.
				newMessageText = msg;
				ArrayList<String> allReceivers = new ArrayList<String>();
				allReceivers.addAll(nonFreemessageNumbers);
				allReceivers.addAll(freemessageNumbers);
				sendSMS(allReceivers.toArray(new String[allReceivers.size()]), allowSave);
			}
		}
	}

	@Deprecated
	private void sendSMS(boolean allowSave) {
		sendSMS(nonFreemessageNumbers.toArray(new String[nonFreemessageNumbers.size()]), allowSave);
	}

	protected void sendSmsToAllReceivers(boolean allowSave) {

		// Like sendSMSToAll, but without the length and default-app checks, with free-message
		// numbers first.
		ArrayList<String> allRec = new ArrayList<String>();
		allRec.addAll(freemessageNumbers);
		allRec.addAll(nonFreemessageNumbers);

		sendSMS(allRec.toArray(new String[allRec.size()]), allowSave);
	}

	private void sendSMS(String[] smsReceivers, boolean allowSave) {

		// Nothing is sent when newMessageText is null or empty, which is also the state right
		// after a send.
		if (!TextUtils.isEmpty(newMessageText)) {
			String from = settings.getString("senderNumber", "");

			// The thread id is used only in the SMS view; otherwise -1 is passed.
			long threadId = isSetupForSMS ? Long.valueOf(uriConversation.getLastPathSegment()) : -1;

			long date = TimeUtil.correctedCurrentTimeMillis(this);

			// The message starts as a draft addressed to all receivers joined with commas, from
			// the senderNumber preference, timestamped with the corrected clock.
			SMSMultiRecipients newSMS = new SMSMultiRecipients(threadId, SMS.SMSType.DRAFT, TextUtils.join(",", smsReceivers), from, date, newMessageText);

			// The message is marked to be saved before sending, and saving to the device store is
			// allowed only when this app may write there.
			newSMS.isSaveBeforeSend(true);
			newSMS.isNativeSaveable(allowSave);

			// Text and field are cleared before the message is handed to the sender, so a second
			// click finds no text; clearing the field also runs the active watcher, which disables
			// the button.
			newMessageText = null;

			message.getText().clear();

			((SmsLibApplication) getApplication()).getSmsMessageSender().sendSmsMessage(this, newSMS);

			moveListToLastMessage();

			if (!allowSave) {
				Toast.makeText(this, R.string.device_doesnot_support_sms_save, Toast.LENGTH_LONG).show();
			}

			if (isUpdateCapabilities()) {
				AbstractCapabilitesInfo capInfo = getCapabilities();

				if (capInfo != null) {
					capInfo.setOnChangedListener(this);

					// Counters are raised by receivers times message parts; for example 3
					// receivers and a text needing 2 parts report 6 sent SMS.
					int numberOfMsg = SmsTextWatcher.countNumberOfMessages(newSMS.getBody());

					capInfo.updateSentSms(smsReceivers.length * numberOfMsg);
				}

			}
		}

	}

	protected void restartForFreemessageIfMeaningful() {
		// setup view for the freemessage thread that arose recently
		if (isSetupForFreemessage && isFreemessageMode) {
			// Only in the free-message view and free-message mode; the thread id in
			// uriConversation is reloaded, and a non-numeric segment is logged.
			try {
				restartForFreemessage(Long.parseLong(uriConversation.getLastPathSegment()));
			} catch (NumberFormatException ignore) {
				Log.w(TAG, ignore);
			}
		}
	}

	protected void restartForFreemessage(final long freemessageThreadID) {

		Log.d(TAG, "restartForFreemessage #" + freemessageThreadID);

		// The SMS-to-free-message thread mapping is updated first; the view is rebuilt in the
		// callback, posted to the handler so the list is changed on the handler's thread.
		SMSContentProviderHelper.updateSmsThreadFreemessageThreadMapping(this, new Callback<Void>() {

			@Override
			public void doCallback(Void value) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						setupForFreemessage(ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD, freemessageThreadID));
						// Cleared after the new setup, so the receiver and onActivityResult treat
						// the view as free-message only.
						isSetupForSMS = false;

					}
				});
			}
		});

	}

	protected void restartForSMS(final long smsThreadID) {

		Log.d(TAG, "restartForSMS #" + smsThreadID);

		// Same order as restartForFreemessage, but rebuilds the SMS view from the MMS-SMS
		// conversation URI of the given thread.
		SMSContentProviderHelper.updateSmsThreadFreemessageThreadMapping(this, new Callback<Void>() {

			@Override
			public void doCallback(Void value) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						setupForMmsSms(ContentUris.withAppendedId(SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS, smsThreadID));
						isSetupForFreemessage = false;
					}

				});
			}

		});

	}

	protected void setListToLastMessage() {
		// With an empty list the position is -1; setListToMessage jumps to the position, while
		// moveListToMessage scrolls to it smoothly.
		setListToMessage(getListView().getCount() - 1);
	}

	protected void setListToMessage(final int pos) {
		// Posted to the list so it runs after pending layout; any exception from the selection is
		// logged.
		getListView().post(new Runnable() {

			@Override
			public void run() {
				try {
					getListView().setSelection(pos);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		});
	}

	protected void moveListToLastMessage() {
		moveListToMessage(getListView().getCount() - 1);
	}

	protected void moveListToMessage(final int pos) {
		// Posted like setListToMessage; an exception from the scroll is logged instead of thrown.
		getListView().post(new Runnable() {

			@Override
			public void run() {
				try {
					getListView().smoothScrollToPosition(pos);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		});
	}

	private void forwardMessage(String text) {
		Log.d(TAG, "forwardMessage() " + text);
		// now forward to new message
		Intent next = new Intent();
		// Opens the new-message screen with only the text and the reset-timer flag, so the user
		// picks new receivers.
		Bundle b = new Bundle();
		b.putString("MESSAGE", text);
		b.putBoolean(NewMessageLibActivity.EXTRA_RESET_TIMER, true);
		next.putExtras(b);

		onStartNewMessageActivity(next);
		startActivity(next);
	}

	protected void moreOptions(String message) {
		// now forward to new message
		Intent next = new Intent();
		// Unlike forwardMessage, this passes the current partners along with the text.
		next.putExtra("IReceiverInfo.NUMBERS", allReceiverNumbers);
		next.putExtra("MESSAGE", message);
		next.putExtra(NewMessageLibActivity.EXTRA_RESET_TIMER, true);
		onStartNewMessageActivity(next);
		startActivity(next);
	}

	protected IBinder getWindowTokenButtonSend() {
		return buttonSend.getWindowToken();
	}

	protected boolean isFreemesageMode() {
		return isFreemessageMode;
	}

	protected boolean atLeastOneReceiverEntered() {
		return ((freemessageNumbers.size() > 0) || (nonFreemessageNumbers.size() > 0));
	}

	protected boolean enteredTextAcceptableForSMS() {
		// Also requires the text to be within the SMS limit checked by SmsTextWatcher.
		return ((message.length() > 0) && SmsTextWatcher.isMessageBelowLimit(message.getText()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.message_thread, menu);

		// Devices without telephony lose the call menu item.
		if (!haveFeature(PackageManager.FEATURE_TELEPHONY)) {
			menu.removeItem(R.id.menuItemCallPhone);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menuItemToContacts);
		// The add-to-contacts item is hidden when getUniqueReceivers finds no entry for the
		// current names.
		if (Data.getInstance().getUniqueReceivers(this, allReceiverNames).size() == 0) {
			item.setEnabled(false);
			item.setVisible(false);
		} else {
			item.setEnabled(true);
			item.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent next = new Intent();
		final int itemId = item.getItemId();

		boolean handled;

		if (itemId == android.R.id.home) {
			navigateToParent();
			handled = true;
		} else if (itemId == R.id.menuItemToContacts) {

			// One unique receiver is added directly by its key; otherwise the contact dialog asks
			// which partner to add.
			Hashtable<String, String> rec = Data.getInstance().getUniqueReceivers(this, allReceiverNumbers);
			if (rec.size() == 1) {
				Map.Entry<String, String> entry = rec.entrySet().iterator().next();
				addToContacts(entry.getKey());
			} else {
				selectStatus = SELECT_TO_ADD;
				showDialog(DIALOG_SELECT_CONTACT);
			}

			handled = true;
		} else if (itemId == R.id.menuItemDelete) {
			// The delete screen gets the partners and the current conversation URI, and its result
			// comes back to onActivityResult.
			onStartMessageThreadDeleteActivity(next);

			Bundle b = new Bundle();
			b.putStringArray("IReceiverInfo.NUMBERS", allReceiverNumbers);

			next.putExtras(b);
			next.setData(uriConversation);

			startActivityForResult(next, REQUEST_DELETE_MESSAGES);
			handled = true;

		} else if (itemId == R.id.menuItemCallPhone) {
			onClickPhoneCallButton();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void setSMSFromDraftIfAvailable() {

		// Only when the newest row of the conversation is not a multipart MMS is the thread
		// searched for an SMS draft.
		if (mmsSmsMessages != null && mmsSmsMessages.moveToLast()) {
			String msgContentType = mmsSmsMessages.getString(mmsSmsMessages.getColumnIndex("ct_t"));
			if (!"application/vnd.wap.multipart.related".equals(msgContentType) && !"application/vnd.wap.multipart.mixed".equals(msgContentType)) {
				// type is sms
				Uri mUri = Telephony.Sms.CONTENT_URI;

				// The query is limited to this thread, and its rows are walked from the last one
				// backward.
				Cursor smsMessages = getContentResolver().query(mUri, null, "thread_id=?", new String[] { uriConversation.getLastPathSegment() }, null);
				// The SMS rows of this thread are walked from the last row backward; the first
				// draft found becomes newMessageText and its row is deleted, so a draft is loaded
				// only once.
				if (smsMessages != null && smsMessages.moveToLast()) {
					do {
						if (smsMessages.getString(smsMessages.getColumnIndex("type")).equals(SMS_TYPE_DRAFT)) {
							newMessageText = smsMessages.getString(smsMessages.getColumnIndex("body"));
							String draftMessageID = smsMessages.getString(smsMessages.getColumnIndex("_id"));

							getContentResolver().delete(Uri.withAppendedPath(SMSContentProviderHelper.CONTENT_URI_SMS, draftMessageID), null, null);

							// The cursor is closed before returning early; without a draft it is
							// closed after the loop.
							smsMessages.requery();
							smsMessages.close();
							return;
						}
					} while (smsMessages.moveToPrevious());
				}
				if (smsMessages != null) {
					smsMessages.close();
				}
			}
		}
	}

	private boolean hasUnreadMessages(Uri aUriConversation) {
		boolean hasUnread = false;
		// The cursor was left on its last row by setSMSFromDraftIfAvailable, so that row's content
		// type picks the MMS or SMS table to search; only that table is checked.
		if (mmsSmsMessages != null && mmsSmsMessages.getCount() > 0) {
			String msgContentType = mmsSmsMessages.getString(mmsSmsMessages.getColumnIndex("ct_t"));
			Cursor unreadMessages;
			if ("application/vnd.wap.multipart.related".equals(msgContentType) || "application/vnd.wap.multipart.mixed".equals(msgContentType)) {
				// type is mms
				unreadMessages = getContentResolver().query(Telephony.Mms.CONTENT_URI, null, "read = 0 AND thread_id = ?", new String[] { aUriConversation.getLastPathSegment() }, null);
			} else {
				// type is sms
				unreadMessages = getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "read = 0 AND thread_id = ?", new String[] { aUriConversation.getLastPathSegment() }, null);
			}
			// A null query result, or an empty or null conversation cursor, counts as no unread
			// messages.
			if (unreadMessages != null) {
				if (unreadMessages.getCount() > 0) {
					hasUnread = true;
				} else {
					hasUnread = false;
				}
				unreadMessages.close();
			}
		}
		return hasUnread;
	}

	private void markAllMessagesRead(Uri aUriConversation) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String[] threadArgs = new String[] { aUriConversation.getLastPathSegment() };
		// Both tables are updated whatever the content type, so SMS and MMS rows of the thread are
		// all marked read.
		getContentResolver().update(Telephony.Sms.CONTENT_URI, values, "read = 0 AND thread_id = ?", threadArgs);
		getContentResolver().update(Telephony.Mms.CONTENT_URI, values, "read = 0 AND thread_id = ?", threadArgs);
	}

	protected void addToContacts(String number) {
		ContactsHelper.showOrCreateContact(this, number);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Pending new-message notifications are removed and the SMS notification receiver is
		// disabled while the thread is visible; onStop enables it again.
		NotificationHelper.cancelNewMessages(this);

		// we disable broadcasting of new SMS and MMS as the thread is in the
		// foreground
		SMSNotificationReceiver.disable(this);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// re-enable SMS and MMS broadcasts
		SMSNotificationReceiver.enable(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// early check for numbers here, not after reading SMS message
		checkReceiversForFreemessage();

		// Runs after the receiver check and replaces the title with contact names for the partner
		// numbers.
		expandNumbersToNames();

		// A new receiver is created on each resume and unregistered in onPause, so only one is
		// registered at a time.
		receiverNewMessages = new NewMessagesReceiver();
		registerReceiver(receiverNewMessages, receiverNewMessages.filter, ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST), null);

		// acceleration sensor
		ShakeGestureApi shakeGestureApi = ((SmsLibApplication) getApplication()).createShakeGestureApi(this);
		// A fresh shaker replaces any earlier one, so registerSensorListener registers this
		// instance.
		myPredefinedMessageShaker = new PredefinedMessageShaker(shakeGestureApi);
		registerSensorListener();

	}

	private void expandNumbersToNames() {
		// Names are joined with a comma and a space; the contact dialog splits on commas, so its
		// entries after the first keep a leading space.
		if (allReceiverNumbers != null && allReceiverNumbers.length > 0) {
			List<String> names = ContactsHelper.getDisplayNamesByNumbers(this, Arrays.asList(allReceiverNumbers));
			allReceiverNames = TextUtils.join(", ", names);
			setHeaderTitleText(allReceiverNames);
		}
	}

	/** set to false if you have a non-canonical implementation */
	@Override
	protected boolean isUpdateCapabilities() {
		return true;
	}

	/** say true to avoid local checking **/
	protected boolean isCheckReceiversAtService() {
		// Returning false makes checkReceiversForFreemessage use only the local registration
		// store, without a service call.
		return true;
	}

	/** say false to skip service responses arriving after the timeout **/
	protected boolean isProcessLateReceiverCheckResponse() {
		return true;
	}

	/**
	 * really ask the service for freemessage-enabled numbers
	 **/
	protected boolean isCheckFreemessageReceiversAtService() {
		// Returning false adds the local pre-pass before the service is asked about the remaining
		// numbers.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Undoes the registrations made in onResume, including the shake sensor listener.
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
		}
		if (receiverNewMessages != null) {
			unregisterReceiver(receiverNewMessages);
		}

		// we have set our own so unregister this too!
		SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorMgr.unregisterListener(myPredefinedMessageShaker);
	}

	@Override
	public void onBackPressed() {
		// The confirmation below depends on the field only, not on newMessageText.
		// If there is unsent text, the user must confirm discarding it first.
		if (TextUtils.isEmpty(message.getText().toString()) || isFinishing()) {
			// Leaving clears newMessageText before the normal back handling runs.
			newMessageText = "";
			super.onBackPressed();
		} else {
			showDialog(DIALOG_CANCEL_NEW_MESSAGE);
		}
	}

	private void showNotification(int newType) {

		// Builds an auto-cancelling notification with a fixed default title; the receiver names
		// are the display names of the SMS numbers.
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
		notifBuilder.setSmallIcon(R.drawable.icon_notification);
		notifBuilder.setContentTitle("SMS versandt");
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setAutoCancel(true);

		CharSequence contentTitle = null;
		CharSequence contentText = null;
		Intent notifyIntent = null;
		PendingIntent pendingIntent = null;

		// get receiver names
		String receivers = TextUtils.join(",", ContactsHelper.getDisplayNamesByNumbers(this, nonFreemessageNumbers));

		// Type 2 breaks out without notifying; type 5 fills in an error title, text and an intent
		// that brings this activity to the front, then falls through to notify; any other type
		// notifies with the default title only.
		switch (newType) {

			case 2:
				break;

			case 5:
				contentTitle = "Fehler beim Versenden";
				contentText = "SMS an " + receivers + " nicht versendet.";

				notifyIntent = new Intent(getIntent());

				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notifBuilder.setContentTitle(contentTitle);
				notifBuilder.setContentText(contentText);
				notifBuilder.setTicker("Fehler: SMS an " + receivers + " nicht versendet.");

				notifBuilder.setContentIntent(pendingIntent);
				// fall through

			default:

				// Builds the notification and issues it.
				mNotificationManager.notify(YOURAPP_NOTIFICATION_ID, notifBuilder.build());
				break;
		}

	}

	protected void handleErrorResponse(String xuiStatus) {
		// Maps the status string to a service error and its translated message, then shows it in a
		// dialog fragment; an IllegalStateException while showing it is ignored.
		ServiceError error = ServiceErrorFactory.fromString(xuiStatus);

		String msg = ServiceErrorFactory.getErrorTranslationWithBase(MessageThreadLibActivity.this, error, null).toString();

		try {
			SimpleTextDialogFragment.newInstance(msg, R.string.sendError, android.R.string.ok).show(getSupportFragmentManager(), "handleErrorResponse");
		} catch (IllegalStateException ignore) {

		}

	}

	/**
	 * Subclasses return the price text shown for a message of the given number of parts;
	 * SmsTextWatcher receives this activity as its price source.
	 */
	@Override
	public abstract CharSequence getMessagePriceInfo(int curMsgPartsAsInt);

	protected void handleSendingErrorResponse(String msgText) {

		Log.e(TAG, "error sending sms " + msgText);

		try {

			// An error notification is shown and the send flags are reset before the error text is
			// matched.
			showNotification(5);

			moveListToLastMessage();
			sendCurrently = false;
			checkedCurrently = false;

			// The error text is matched by substring, so for example a text containing
			// PAYMENT_BLACKLISTED opens the no-payment dialog; a billing account error also maps
			// to the exhausted dialog, and unmatched text opens the generic send error dialog.
			if (msgText.contains("NO_VALID_PAYMENT_DEFINED") || msgText.contains("PAYMENT_BLACKLISTED") || msgText.contains("NO_MAIL_CONTRACT")) {
				// show no payment dialog
				showDialog(DIALOG_NO_VALID_PAYMENT);
			} else if (msgText.contains("PHONE_NUMBER_BLOCKED")) {
				showDialog(DIALOG_NUMBER_BLOCKED);
			} else if (msgText.contains("BILLING_ACCOUNT_EXHAUSTED") || msgText.contains("BILLING_ACCOUNT_UNKNOWN_USER") || msgText.contains("BILLING_ACCOUNT_NOT_FOUND")) {
				showDialog(DIALOG_BILLING_ACCOUNT_EXHAUSTED);
			} else {
				showDialog(DIALOG_SENDERROR);

			}

		} catch (WindowManager.BadTokenException ignore) {

		}

	}

	@Deprecated
	protected void handleCheckNumberResponse(String responseBody) {
		// Takes the part after the first equals sign and passes whether it equals false.
		if (checkedCurrently) {
			handleCheckNumberResponse(responseBody.split("=")[1].equals("false"));
		}
	}

	@Deprecated
	protected void handleCheckNumberResponse(boolean success) {
		// Acts only while checkedCurrently is set and clears it afterwards, so each response is
		// handled once.
		if (checkedCurrently) {

			if (!success) {
				activateSendButton();

				try {
					showDialog(DIALOG_NUMBER_NOT_VERIFIED);
				} catch (WindowManager.BadTokenException ignore) {

				}
			} else {
				// On success it sends to the SMS list through the deprecated sendSMS, saving only
				// as default SMS app or when sending without saving is allowed.
				sendCurrently = true;

				boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());
				if (isDefaultApp) {
					sendSMS(true);
				} else if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving()) {
					sendSMS(false);
				} else {
					Toast.makeText(this, R.string.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
				}
			}

			checkedCurrently = false;
		}
	}

	protected void handleSentSMSResponse() {
		Log.i(TAG, "messageSent");

		// The sent notification is shown only for sends started through the number-check flow,
		// which sets sendCurrently.
		if (sendCurrently) {
			showNotification(2);
			sendCurrently = false;
		}

		// Capabilities are refreshed 20 seconds after the send response rather than at once.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateCapabilitiesInfo();
			}
		}, 20000);

		moveListToLastMessage();
	}

	protected void handleAuthErrorResponse() {
		try {
			// A BadTokenException, thrown when the window is no longer valid, is ignored.
			showDialog(DIALOG_AUTHERROR);
		} catch (WindowManager.BadTokenException ignore) {

		}
	}

	protected void handleErrorResponse() {
		try {
			showDialog(DIALOG_NOINTERNET);
		} catch (WindowManager.BadTokenException ignore) {

		}
	}

	/**
	 * Turns a long-pressed list item into the Bundle for the long-press dialog: free-message items
	 * carry only the text and the free-message flag, SMS items also carry their id and success
	 * state.
	 */
	private OnLongClickWithDataListener itemLongClickWithData = new OnLongClickWithDataListener() {

		@Override
		public void onLongClick(View view, Object data) {
			if (data instanceof FreeMessageAdapter.FreemessageLongClickVO) {
				Bundle bundle = new Bundle();
				bundle.putString(DIALOGDATA_MESSAGE, ((FreeMessageAdapter.FreemessageLongClickVO) data).message);
				bundle.putBoolean(DIALOGDATA_ISFREEMESSAGE, true);
				showDialog(DIALOG_LONGPRESS, bundle);
			} else if (data instanceof SmsMessageAdapter.LongClickData) {
				Bundle bundle = new Bundle();
				bundle.putLong(DIALOGDATA_MESSAGEID, ((SmsMessageAdapter.LongClickData) data).id);
				bundle.putString(DIALOGDATA_MESSAGE, ((SmsMessageAdapter.LongClickData) data).message);
				bundle.putBoolean(DIALOGDATA_SUCCESS, ((SmsMessageAdapter.LongClickData) data).isSuccess);
				bundle.putBoolean(DIALOGDATA_ISFREEMESSAGE, false);
				showDialog(DIALOG_LONGPRESS, bundle);
			}
		}
	};

	/**
	 * Handles only the receiver check timeout; every other message returns false so the handler
	 * handles it in its own way.
	 */
	private final Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled;
			switch (msg.what) {

				case MESSAGE_CHECK_RECEIVERS_TIMEOUT:
					checkReceiversForFreemessageLocally();

					Log.d(TAG, "checkReceiversForFreemessage() service response timed out");
					handled = true;
					break;

				default:
					handled = false;
					break;
			}
			return handled;
		}
	};

	/**
	 * Posted so the position is taken after the opened state view has been laid out; a view not in
	 * the list gives INVALID_POSITION and no scroll.
	 */
	private final FreeMessageAdapter.OpenMessageStatesViewCallback openMessageStatesViewCallback = new FreeMessageAdapter.OpenMessageStatesViewCallback() {
		@Override
		public void onOpened(final View view) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int viewPos = getListView().getPositionForView(view);
					if (viewPos != AdapterView.INVALID_POSITION) {
						moveListToMessage(viewPos);
					}
				}
			});
		}
	};

	/**
	 * Connects the text watchers to the send button: a refused length empties newMessageText and
	 * disables the button, an accepted one copies the field text and lets activateSendButton check
	 * receivers and length.
	 */
	private AbstractTextLengthWatcher.WatchResultHandler textWatcherHandler = new AbstractTextLengthWatcher.WatchResultHandler() {
		@Override
		public void onDeclineLength() {
			newMessageText = "";
			deactivateSendButton();
			updateManagedActionBarItems();
		}

		@Override
		public void onAcceptLength() {
			newMessageText = message.getText().toString();
			activateSendButton();
			updateManagedActionBarItems();
		}
	};
}
