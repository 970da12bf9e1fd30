/*
 * Shows one conversation thread and sends replies to its receivers. The thread is either a
 * free-message thread from FreeMessageProvider or a device SMS/MMS thread. onCreate resolves the
 * thread URI from the intent data or extras, picks the setup path by the URI's MIME type, and
 * restores any saved receiver lists and mode. Each onResume reruns the receiver check, which
 * splits receiverNumbers into smsReceivers and freemessageReceivers, sometimes by asking
 * RegistrationService and finishing later in onAction. finishReceiverCheck then picks SMS,
 * free-message or invalid mode, which swaps the text watcher on the input and enables or disables
 * the send button, and sending hands one SmsMultiRecipients built from the draft and receivers to
 * the application.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.contacts.PhoneNumber;
import app.contacts.picker.SortedMergeAdapter;
import app.data.model.Contact;
import app.data.model.QueryMap;
import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CharCounterWatcher;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.MultiMessageException;
import app.messaging.notify.NotificationHelper;
import app.messaging.notify.NumberUtil;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SmsLengthCounter;
import app.messaging.notify.SmsReceiverBase;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.TwoStepTextWatcher;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.MenuIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sms.query.ConversationColumns;
import app.ui.dialog.DefaultSmsAppDialog;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.NoSenderDialog;
import app.ui.view.DecorViewLocator;

import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.provider.freemessage.ConcatenatedFreeMessageAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageAdapter;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.registration.RegistrationProvider;
import de.sydevia.mobile.android.smslib.provider.sms.MessageThreadAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberResponse;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationOperation;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationResult;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base for the thread screen. Subclasses can override the protected hooks further down
 * (isFreemessageEnabled, isSmsFallbackDisabled, isResponseProcessable and others), whose defaults
 * here return fixed values, and supply the config classes used for the forward and delete screens.
 */
public abstract class MessageThreadActivity extends ListBaseActivity implements TextSink, ActionMarker, SmsLengthCounter.PartCountFormatter, android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Key of the nested Bundle that onSaveInstanceState writes, and that onCreate and
	 * onRestoreInstanceState read back from the same outer Bundle.
	 */
	private static final String KEY_APP_STATE = "de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity";
	public static String TAG = "MessageThreadLibActivity";

	/**
	 * Columns read from a device conversation URI in setupForSms2; "ct_t" is the column
	 * hasUnreadMessages and restoreDraft inspect to tell multipart MMS rows from SMS rows.
	 */
	public static final String[] MESSAGE_PROJECTION = new String[] {
		"_id",
		"date",
		"message_count",
		"recipient_ids",
		"snippet",
		"snippet_cs",
		"read",
		"error",
		"has_attachment",
		"m_type",
		"ct_t"
	};
	/**
	 * Columns of the local SMSProvider rows of a thread, queried newest first in setupForSms2 and
	 * merged with the conversation rows into one list.
	 */
	public static final String[] SMS_PROJECTION = new String[] {
		"_id",
		"date",
		"type",
		"body"
	};
	/**
	 * Name of a boolean intent extra; when it is true in the starting intent, onCreate asks
	 * FreeMessageServiceHelper to fetch new messages after the thread is set up.
	 */
	public static String FETCH_NEW_MESSAGES_ACTION = "MessageThreadLibActivity.FETCH_NEW_MESSAGES";
	public static boolean fetchInProgress = false;

	private NewMessagesReceiver newMessagesReceiver;
	private BroadcastReceiver statusReceiver;

	/**
	 * Created in onCreate with handlerCallback. Message 2 is the registration-check timeout sent
	 * after 10 seconds and removed when the response arrives. The handler also runs the posted
	 * button enable/disable runnables and the delayed reload, in the order they were posted.
	 */
	Handler handler3;

	/**
	 * Thread flags record which setup path ran (free-message or device SMS); the mode flags below
	 * record which sending mode the receiver check settled on and are saved across recreation.
	 */
	boolean isFreemessageThread;
	boolean isSmsThread;
	private boolean isFreemessageMode;
	private boolean isSmsMode;

	/**
	 * Text waiting to be sent or put back into the input. Filled from the input, from setValue or
	 * from a stored draft row, cleared once a message is handed off, and written back into the
	 * input whenever a mode is chosen.
	 */
	String draftText;
	String receiverNamesText;
	/**
	 * All numbers of the thread's other party. The receiver check splits them into the two lists
	 * below; onCreate ensures a non-null array for SMS threads.
	 */
	String[] receiverNumbers;
	/**
	 * Receivers reachable by free message. CopyOnWriteArrayList iterators walk a snapshot, so
	 * loops over a list are not disturbed when it changes while they run.
	 */
	private CopyOnWriteArrayList<String> freemessageReceivers;
	/**
	 * Receivers to be reached by plain SMS. sendToSmsReceivers sends to this list alone, while
	 * sendText sends to both lists.
	 */
	private CopyOnWriteArrayList<String> smsReceivers;

	TwoDrawablesButton sendButton;
	private TextView charsLeftView;
	private TextView messagesNeededView;
	EditText messageInput;

	private NotificationManager notificationManager;

	private ShakeDetector sensorListener;
	private ResultCallback contentObserver;

	private Cursor smsCursor;
	private Cursor localSmsCursor;
	private SmsLengthCounter smsTextWatcher;
	private Cursor freemessageCursor;
	private ListAdapter freemessageAdapter;
	private CharCounterWatcher freemessageTextWatcher;

	private SharedPreferences preferences;
	/**
	 * URI handed to the setup method; its last path segment is parsed as the numeric thread id
	 * wherever one is needed.
	 */
	private Uri threadUri;
	/**
	 * True once the receiver split is settled. updateSendButton requires it, it is false while a
	 * server registration check is outstanding, and onAction uses it to recognise a late
	 * registration response.
	 */
	private boolean checkedReceivers;
	private ListAdapter threadAdapter;
	Uri dataUri;
	/**
	 * Set to 0 before the add-to-contacts picker and to 1 before the call picker, both of which
	 * use the same name-list dialog.
	 */
	int selectedContactIndex;

	/**
	 * Set by handleDeferredSend and consumed once by applyActionBarSettings after the next send
	 * response.
	 */
	private boolean notifyOnSent = false;
	/**
	 * handleDeferredSend acts only while this is true and clears it each time it acts.
	 */
	private boolean pendingSend = false;
	String selectedName = "";
	String selectedNumber = null;
	final int defaultMode;
	final int altMode;
	boolean fromBackground;

	private String draftText2;
	private Hashtable<Object, String> contactNames;

	/**
	 * -1 means no thread id is known. onActivityResult checks freemessageThreadId against -1
	 * before it restarts the view for SMS.
	 */
	private long freemessageThreadId;
	private long smsThreadId;

	private final FreeMessageAdapter.ItemClickListener freemessageListener;
	private final Handler.Callback handlerCallback;
	private TwoStepTextWatcher.StepListener sendListener;
	private ViewFiller viewListener;

	/**
	 * Sets both thread ids to -1 and builds the listener objects, each given this activity. Later
	 * code passes them to the adapters, the handler and the text watchers.
	 */
	public MessageThreadActivity() {
		this.defaultMode = 0;
		this.altMode = 1;
		this.fromBackground = false;
		this.draftText2 = null;
		this.contactNames = new Hashtable<Object, String>();
		this.freemessageThreadId = -1L;
		this.smsThreadId = -1L;
		this.freemessageListener = new FreeMessagePostCallback(this);
		this.handlerCallback = new ReceiverTimeoutHandler(this);
		this.sendListener = new TextInputCallback(this);
		this.viewListener = new MessageItemClickListener(this);
	}

	/**
	 * Empty text is ignored, and text over 760 characters is refused with a toast. Otherwise the
	 * text becomes draftText, and the SMS receivers followed by the free-message receivers go into
	 * one send. For example, SMS [a] and free-message [b, c] give the numbers a, b, c.
	 */
	private void sendText(String text, boolean saveInDb) {
		if (TextUtils.isEmpty(text))
			return;
		if (text.length() > 760)
		{
			Toast.makeText(this, StringResources.messagethread_sendAsSms_textTooLong, Toast.LENGTH_LONG).show();
			return;
		}
		draftText = text;
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.addAll(smsReceivers);
		numbers.addAll(freemessageReceivers);
		saveAndSendMessage(numbers.toArray(new String[numbers.size()]), saveInDb);
	}

	/**
	 * Builds one draft-type SmsMultiRecipients addressed to all numbers joined by commas. It
	 * carries the sender number from preferences ("" if unset) and the server time from
	 * preferences, is marked as written by the user, and stores saveInDb as group mode. Only
	 * device SMS threads pass a real thread id from the URI; all others pass -1.
	 */
	private void saveAndSendMessage(String[] numbers, boolean saveInDb) {
		SmsMultiRecipients message;
		String myNumber;
		// Callers from sendToSmsReceivers do not set the draft themselves, so an empty draft stops
		// the send here.
		if (TextUtils.isEmpty(draftText))
			return;

		myNumber = preferences.getString("senderNumber", "");
		long threadId = isSmsThread ? Long.valueOf(threadUri.getLastPathSegment()) : -1L;
		long now = ServerTime.getServerTimeFromPrefs(this);
		message = new SmsMultiRecipients(threadId, Sms.SmsType.DRAFT, TextUtils.join(",", numbers), myNumber, now, draftText);
		message.setFromMe(true);
		message.setGroupMode(saveInDb);

		// The draft and input are emptied before the handoff, so the input is already clear while
		// the message is processed.
		draftText = null;
		messageInput.getText().clear();

		((SmsApplication) getApplication()).createCrashSettings().onMessage(this, message);

		scrollToLatestMessage();
		// When the message is not stored in the SMS database, the user is told so.
		if (!saveInDb)
			Toast.makeText(this, StringResources.device_doesnot_support_sms_save, Toast.LENGTH_LONG).show();

		// The capabilities provider is told the SMS part count of the message's getName() value
		// times the number of receivers. For example, a two-part text to three numbers reports 6.
		if (this.hasCapabilitiesMenu()) {
			QueryMap queryMap = getCapabilitiesProvider();
			if (null != queryMap) {
				queryMap.setListener(this);
				int parts = SmsLengthCounter.countSmsParts(message.getName());
				queryMap.notifyIfChanged(parts * numbers.length);
			}
		}
	}

	/**
	 * Returns false when smsCursor is null or empty. It reads the content type from smsCursor's
	 * current row without moving it, and closes the query cursor once its count is known.
	 */
	private boolean hasUnreadMessages(Uri threadUri) {
		boolean unread = false;
		if (smsCursor != null && smsCursor.getCount() > 0) {
			String type = smsCursor.getString(smsCursor.getColumnIndex("ct_t"));
			// The MMS or SMS provider is chosen from the current row's content type. Only unread rows
			// of this thread count.
			String[] args = new String[] {threadUri.getLastPathSegment()};
			Cursor cursor = (!"application/vnd.wap.multipart.related".equals(type) && !"application/vnd.wap.multipart.mixed".equals(type)) ? getContentResolver().query(SmsQueries.smsUri, null, "read = 0 AND thread_id = ?", args, null) : getContentResolver().query(SmsQueries.mmsUri, null, "read = 0 AND thread_id = ?", args, null);
			if (cursor != null) {
				unread = cursor.getCount() > 0;
				cursor.close();
			}
		}
		return unread;
	}

	/**
	 * Called from setupForSms2 only after hasUnreadMessages found an unread row; rows already read
	 * are not touched.
	 */
	private void markMessagesRead(Uri threadUri)
	{
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Marks the unread rows of this thread in both the SMS and MMS providers as read.
		String[] args = new String[] {threadUri.getLastPathSegment()};
		getContentResolver().update(SmsQueries.smsUri, values, "read = 0 AND thread_id = ?", args);
		getContentResolver().update(SmsQueries.mmsUri, values, "read = 0 AND thread_id = ?", args);
	}

	/**
	 * Queries the free-message thread as a managed cursor, wraps it in the concatenated adapter,
	 * and reads the first row to get the thread id and the other party's numbers. The cursor is
	 * moved back to the position it had before, and the list shows the adapter scrolled to its
	 * end.
	 */
	void setupForFreemessage2(Uri dataUri) {
		AppLogger.logVerbose(TAG, "setupForFreemessage() " + dataUri);
		threadUri = dataUri;
		freemessageCursor = managedQuery(threadUri, null, null, null, null);
		freemessageAdapter = new ConcatenatedFreeMessageAdapter(this, freemessageCursor, viewListener, freemessageListener);
		int position = freemessageCursor.getPosition();
		if (freemessageCursor.moveToFirst()) {
			freemessageThreadId = SmsQueries.getThreadId(freemessageCursor);
			final int senderColumn = freemessageCursor.getColumnIndex("sender");
			String sender = freemessageCursor.getString(senderColumn);
			final int toColumn = freemessageCursor.getColumnIndex("receiver");
			final String to = freemessageCursor.getString(toColumn);
			final int type = freemessageCursor.getInt(freemessageCursor.getColumnIndex("message_state"));
			// For incoming rows the numbers come from the comma-separated "sender" column. For
			// every other state (sent, outbox, queued, failed or unknown) they come from
			// "receiver". Each part becomes one E.164 entry, so "x,y" yields two numbers.
			Contact smsType = Contact.fromState(type);
			List<String> address = new ArrayList<String>();
			switch (smsType) {
			case INBOX:
				String[] senders = TextUtils.split(sender, ",");
				for (String s : senders)
					address.add(NumberUtil.toE164(s));
				break;
			case SENT:
			case OUTBOX:
			case QUEUED:
			case FAILED:
				String[] receivers = TextUtils.split(to, ",");
				for (String r : receivers)
					address.add(NumberUtil.toE164(r));
				break;
			default:
				String[] receivers2 = TextUtils.split(to, ",");
				for (String r : receivers2)
					address.add(NumberUtil.toE164(r));
				break;
			}
			// Set only when the cursor has a first row; an empty thread leaves receiverNumbers as
			// it was.
			receiverNumbers = address.toArray(new String[address.size()]);
		}
		freemessageCursor.moveToPosition(position);
		getCapabilitiesText().setAdapter(freemessageAdapter);
		getCapabilitiesText().setSelection(freemessageAdapter.getCount());
		isFreemessageThread = true;
	}

	/**
	 * Without a verified sender number, only the no-sender dialog is shown. With one, only the SMS
	 * receivers are sent to, and nothing happens when that list is empty.
	 */
	private void sendToSmsReceivers(boolean saveInDb) {
		if (!VerifiedNumbers.isSenderVerified(this))
			NoSenderDialog.newInstance().show(getSupportFragmentManager(), NoSenderDialog.TAG);
		else if (smsReceivers.size() > 0)
			saveAndSendMessage(smsReceivers.toArray(new String[smsReceivers.size()]), saveInDb);
	}

	/**
	 * Cursors are queried only when the resolver knows a MIME type for the URI, and the
	 * conversation cursor also needs READ_SMS. If either cursor is missing or both are empty, a
	 * crash report with their counts is sent and the activity navigates up.
	 */
	void setupForSms2(Uri dataUri) {
		AppLogger.logVerbose(TAG, "setupForSms() " + dataUri);
		threadUri = dataUri;
		ContentResolver resolver = getContentResolver();
		String uriType = resolver.getType(threadUri);
		if (uriType != null) {
			if (SmsUtils.hasPermission(this, "android.permission.READ_SMS"))
				smsCursor = managedQuery(threadUri, MESSAGE_PROJECTION, null, null, "date ASC");
			String threadId = threadUri.getLastPathSegment();
			String[] args = new String[] {threadId};

			localSmsCursor = managedQuery(SMSProvider.smsUri, SMS_PROJECTION, "thread_id=?", args, "date DESC");
		}
		if ((smsCursor == null || localSmsCursor == null) || (smsCursor.getCount() == 0 && localSmsCursor.getCount() == 0)) {
			AppLogger.logWarn(TAG, "no sms messages in thread. cancelling...");
			MultiMessageException exception = new MultiMessageException("No SMS available. error-2501");
			exception.addMessage("smsMessages" + (smsCursor != null
					? "= #" + smsCursor.getCount()
					: "=" + smsCursor));
			exception.addMessage("smsMessagesLocally" + (localSmsCursor != null
					? "= #" + localSmsCursor.getCount()
					: "=" + localSmsCursor));
			exception.addMessage("Intent: " + getIntent());
			exception.addMessage("Extras: " + getIntent().getExtras());
			((SmsApplication) getApplication()).reportCrash(exception, new String[0]);
			navigateUp();
			return;
		}
		// With names and numbers known, any stored draft is restored and unread rows are marked
		// read. The conversation rows (oldest first) and the local rows are then merged by
		// SortedMergeAdapter into one list scrolled to its end. Otherwise SmsMessageLoader is
		// asked to load dataUri and reports back through contentObserver.
		if (!TextUtils.isEmpty(receiverNamesText) && receiverNumbers != null) {
			restoreDraft();
			if (hasUnreadMessages(threadUri))
				markMessagesRead(threadUri);
			Cursor freemessageCursor = null;
			// A failing conversation query is reported and leaves the local cursor null, and the
			// null cursor is still passed to its adapter.
			try {
				freemessageCursor = managedQuery(threadUri, ConversationColumns.PROJECTION, null, null, "date ASC");
			} catch (SQLiteException e) {
				MultiMessageException bundle = new MultiMessageException("Couldn't query conversation.", e);
				bundle.addMessage("https://app.crittercism.com/developers/crash-details/CRASH_ID_PLACEHOLDER_1");
				bundle.addMessage("https://app.crittercism.com/developers/crash-details/CRASH_ID_PLACEHOLDER_2");
				((SmsApplication) getApplication()).reportCrash(bundle, new String[0]);
			}
			threadAdapter = new SortedMergeAdapter(-1);
			MessageThreadAdapter freemessageAdapter = new MessageThreadAdapter(this, freemessageCursor, viewListener);
			MessageThreadAdapter smsoutsideFMAdapter = new MessageThreadAdapter(this, localSmsCursor, viewListener);
			((SortedMergeAdapter) threadAdapter).setSources(freemessageAdapter, smsoutsideFMAdapter);
			getCapabilitiesText().setAdapter(threadAdapter);
			getCapabilitiesText().setSelection(threadAdapter.getCount());
			isSmsThread = true;
		} else
			new SmsMessageLoader(contentObserver, resolver).sendMessage(this.dataUri.toString(), getApplicationContext());
	}

	/**
	 * Sends to the SMS receivers without the sender-verification check that sendToSmsReceivers
	 * makes.
	 */
	@Deprecated
	private void sendToSmsReceiversNow(boolean saveInDb) {
		saveAndSendMessage(smsReceivers.toArray(new String[smsReceivers.size()]), saveInDb);
	}

	/**
	 * Replaces the clipboard text with the content and confirms with a short toast.
	 */
	void copyToClipboard(String content) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(content);
		Toast.makeText(this, getString(StringResources.messagethread_clipboard_text), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts the screen named by getConfig().getBroadcastClass(), passing the text under "MESSAGE"
	 * and the reset-timer flag set to true.
	 */
	void forwardMessage2(String text) {
		AppLogger.logVerbose(TAG, "forwardMessage() " + text);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("MESSAGE", text);
		extras.putBoolean(AbstractNewMessageActivity.resetTimerKey, true);
		intent.putExtras(extras);
		setForwardActivity(intent);
		startActivity(intent);
	}

	/**
	 * Posts nothing when what is 2. When what is 5 it posts an error notification whose tap
	 * reopens this activity's intent (single top, reordered to front). Any other value posts the
	 * plain sent title. The text names the SMS receivers, and every notification uses id 111, so a
	 * newer one replaces an older one.
	 */
	private void showSentNotification(int what) {
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this);
		builder.setSmallIcon(DrawableIds.icon_notification);
		builder.setContentTitle("SMS versandt");
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		List<String> receivers = ContactsHelper.resolveNames(this, smsReceivers);
		String recvString = TextUtils.join(",", receivers);
		if (what != 2) {
			if (what == 5) {
				String message = "SMS an " + recvString + " nicht versendet.";
				Intent notificationIntent = new Intent(getIntent());
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 0 with FLAG_UPDATE_CURRENT makes a later error notification
				// overwrite the extras of an earlier pending intent instead of creating a second
				// one.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentTitle("Fehler beim Versenden");
				builder.setContentText(message);
				builder.setTicker("Fehler: SMS an " + recvString + " nicht versendet.");
				builder.setContentIntent(contentIntent);
			}
			notificationManager.notify(111, builder.build());
		}
	}

	void dialNumber(String selectedNumber) {
		NumberUtil.call(this, selectedNumber);
	}

	/**
	 * If this app is the default SMS app, the text is sent and saved. If the device has no default
	 * SMS app at all, it is sent unsaved only while onboarding should be shown, and otherwise a
	 * toast appears. In every other case the user is asked to make this app the default.
	 */
	void sendFreemessageOrSms(String text) {
		if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
			sendText(text, true);
		} else if (Telephony.Sms.getDefaultSmsPackage(this) == null) {
			if (AppConstants.getInstance().shouldShowOnboarding()) {
				sendText(text, false);
			} else {
				Toast.makeText(this, StringResources.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
			}
		} else {
			showDefaultSmsDialog();
		}
	}

	/**
	 * Enabling needs three things at once: a finished receiver check, a non-empty input, and at
	 * least one receiver in either list. The change is posted through handler3 rather than made
	 * directly.
	 */
	final void updateSendButton() {
		AppLogger.logVerbose(TAG, "activateSendButton() checkedReceivers=" + checkedReceivers + " msg.len=" + messageInput.length());
		boolean haveReceivers = smsReceivers.size() > 0 || freemessageReceivers.size() > 0;
		if (checkedReceivers && messageInput.length() > 0 && haveReceivers)
			handler3.post(new EnableButtonRunnable(this));
		else {
			AppLogger.logVerbose(TAG, "activateSendButton() -> deactivate");
			deactivateSendButton2();
		}
	}

	/**
	 * Runs on each resume. If the split is already settled or there are no numbers, the lists are
	 * kept. In that case, when free-message mode is off in preferences, any free-message receivers
	 * are moved back to SMS first. Otherwise both lists are rebuilt from receiverNumbers, keeping
	 * only the numbers NumberUtil accepts as valid.
	 */
	private void checkReceiversForFreemessage2() {
		AppLogger.logVerbose(TAG, "checkReceiversForFreemessage");

		if (checkedReceivers || receiverNumbers == null || receiverNumbers.length == 0) {
			AppLogger.logVerbose(TAG, "checkReceiversForFreemessage checkedReceivers=" + checkedReceivers + ", allReceiverNumbers=" + Arrays.toString(receiverNumbers));
			if (!preferences.getBoolean("freemessage_mode", false) && freemessageReceivers.size() > 0) {
				synchronized (smsReceivers) {
					smsReceivers.addAll(freemessageReceivers);
				}
				synchronized (freemessageReceivers) {
					freemessageReceivers.clear();
				}
			}
			finishReceiverCheck();
			return;
		}

		synchronized (freemessageReceivers) {
			freemessageReceivers.clear();
		}
		synchronized (smsReceivers) {
			smsReceivers.clear();
			smsReceivers.addAll(Arrays.asList(receiverNumbers));
		}
		List<String> validReceivers = NumberUtil.filterValid(smsReceivers);
		synchronized (smsReceivers) {
			smsReceivers.clear();
			smsReceivers.addAll(validReceivers);
		}
		// With free-message mode on and the feature enabled, numbers registered locally move to
		// the free-message list unless SMS fallback is disabled. The default isSmsFallbackDisabled
		// returns true, so that step is skipped here. Any remaining SMS receivers are sent to
		// RegistrationService with the owner phone, and the answer arrives in onAction.
		boolean freemessageMode = preferences.getBoolean("freemessage_mode", false);
		if (freemessageMode) {
			if (isFreemessageEnabled()) {
				if (!isSmsFallbackDisabled()) {
					ContentResolver resolver = getContentResolver();
					ArrayList<String> registered = new ArrayList<String>(2);
					for (String number : smsReceivers) {
						if (RegistrationProvider.isRegistered(resolver, number)) {
							registered.add(number);
							freemessageReceivers.add(number);
						}
					}
					smsReceivers.removeAll(registered);
				}
				if (smsReceivers.size() > 0) {
					// Staying unchecked keeps the send button disabled until the server answers or
					// the 10-second timeout (handler message 2) fires.
					checkedReceivers = false;
					Intent requestIntent = new Intent(RegistrationService.checkRegistrationAction);
					requestIntent.putExtra(AbstractService.ownerPhoneNumberExtra, preferences.getString("ownerPhone", ""));
					requestIntent.putExtra(RegistrationService.phoneNumbersExtra, smsReceivers.toArray(new String[0]));
					startService(requestIntent);
					AppLogger.logVerbose(TAG, "checkReceiversForFreemessage started service");
					handler3.sendEmptyMessageDelayed(2, 10000L);
				} else {
					checkedReceivers = true;
					finishReceiverCheck();
				}
			} else
				checkReceiversLocally();
		} else {
			// In this case, don't check the server but assume all receivers are SMS.
			checkedReceivers = true;
			finishReceiverCheck();
			AppLogger.logVerbose(TAG, "checkReceiversForFreemessage didn't start service");
		}
	}

	/**
	 * Any SMS receiver forces SMS mode, even if other receivers use free messages. Free-message
	 * mode is chosen only when every remaining receiver is registered, and invalid mode when both
	 * lists are empty. The options menu is refreshed in every case.
	 */
	private void finishReceiverCheck() {
		AppLogger.logVerbose(TAG, "checkReceiversForFreemessageFinish (nFM=" + smsReceivers.size() + "; FM=" + freemessageReceivers.size() + ")");
		if (smsReceivers.size() > 0)
			setSmsMode();
		else if (freemessageReceivers.size() > 0) {
			setFreemessageMode2();
		} else
			// receiver list is empty
			setInvalidMode2();
		refreshOptionsMenu();
	}

	/**
	 * Uses only the local RegistrationProvider, with no network request. Registered SMS receivers
	 * move to the free-message list without creating duplicates, and the check is then marked
	 * finished.
	 */
	final void checkReceiversLocally() {
		AppLogger.logVerbose(TAG, "checkReceiversForFreemessageLocally");
		ContentResolver resolver = getContentResolver();
		ArrayList<String> registered = new ArrayList<String>(smsReceivers.size());
		for (String number : smsReceivers) {
			if (RegistrationProvider.isRegistered(resolver, number)) {
				synchronized (freemessageReceivers) {
					if (!freemessageReceivers.contains(number))
						freemessageReceivers.add(number);
				}
				registered.add(number);
			}
		}
		synchronized (smsReceivers) {
			smsReceivers.removeAll(registered);
		}
		checkedReceivers = true;
		finishReceiverCheck();
	}

	/**
	 * Posted through handler3 like enabling, so enable and disable requests take effect in the
	 * order they were made.
	 */
	final void deactivateSendButton2() {
		AppLogger.logVerbose(TAG, "deactivateSendButton()");
		handler3.post(new DisableButtonRunnable(this));
	}

	/**
	 * Resolves the numbers to contact names, joins them with ", " and shows them as the title.
	 * With no numbers it does nothing, so receiverNamesText and the title keep their previous
	 * values.
	 */
	private void updateReceiverNames() {
		if (receiverNumbers != null && receiverNumbers.length > 0) {
			List<String> receivers = ContactsHelper.resolveNames(this, Arrays.asList(receiverNumbers));
			receiverNamesText = TextUtils.join(", ", receivers);
			setActionBarTitle(receiverNamesText);
		}
	}

	/**
	 * With no numbers, a toast appears. With exactly one, its international format is dialed, and
	 * a parse failure gives the same toast. With several, dialog 15 lets the user pick which one
	 * to call.
	 */
	private void callContact() {
		if (receiverNumbers == null || receiverNumbers.length < 1) {
			Toast.makeText(this, getString(StringResources.cannotCallContact), Toast.LENGTH_SHORT).show();
			return;
		} else if (receiverNumbers.length == 1) {
			try {
				dialNumber(new PhoneNumber(receiverNumbers[0]).getInternationalFormat());
			} catch (NumberFormatException e) {
				Toast.makeText(this, getString(StringResources.cannotCallContact), Toast.LENGTH_SHORT).show();
			} catch (NumberParseException e) {
				Toast.makeText(this, getString(StringResources.cannotCallContact), Toast.LENGTH_SHORT).show();
			}
		} else {
			selectedContactIndex = 1;
			showDialog(15);
		}
	}

	/**
	 * Falls back to SMS mode when free-message mode is off in preferences. Both watchers are
	 * removed before one is added, so only one is ever attached even after repeated calls. The
	 * draft is put back into the input and the watcher runs once, so the counters show figures for
	 * the existing text.
	 */
	private void setFreemessageMode2() {
		AppLogger.logVerbose(TAG, "setFreemessageMode()");
		if (!preferences.getBoolean("freemessage_mode", false)) {
			setSmsMode();
		} else {
			isFreemessageMode = true;
			isSmsMode = false;
			sendButton.showFirstDrawable();
			messageInput.removeTextChangedListener(freemessageTextWatcher);
			messageInput.removeTextChangedListener(smsTextWatcher);
			messageInput.addTextChangedListener(freemessageTextWatcher);
			messageInput.setText(draftText);
			freemessageTextWatcher.handleTextChanged(messageInput.getEditableText());
			updateSendButton();
		}
	}

	/**
	 * Detaches both watchers and blanks both counters, so typing updates nothing, and disables
	 * sending. draftText is left unchanged.
	 */
	private void setInvalidMode2() {
		AppLogger.logVerbose(TAG, "setInvalidMode()");
		isFreemessageMode = false;
		isSmsMode = false;
		messageInput.removeTextChangedListener(freemessageTextWatcher);
		messageInput.removeTextChangedListener(smsTextWatcher);
		charsLeftView.setText("");
		messagesNeededView.setText("");
		deactivateSendButton2();
	}

	/**
	 * Scans this thread's rows in the SMS provider from the last row backwards for the first row
	 * of type "3". That row's
	 * body becomes the draft, and the row is deleted so the draft is not restored twice. Multipart
	 * MMS threads are skipped.
	 */
	private void restoreDraft() {
		if (smsCursor == null)
			// nothing to restore
			return;
		if (!smsCursor.moveToLast())
			return;
		String type = smsCursor.getString(smsCursor.getColumnIndex("ct_t"));
		if (!"application/vnd.wap.multipart.related".equals(type) && !"application/vnd.wap.multipart.mixed".equals(type)) {
			Cursor cursor = getContentResolver().query(SmsQueries.smsUri, null, "thread_id = ?", new String[] {threadUri.getLastPathSegment()}, null);
			if (cursor != null && cursor.moveToLast()) {
				do {
					// message type 3 marks a draft
					if (cursor.getString(cursor.getColumnIndex("type")).equals("3")) {
						draftText = cursor.getString(cursor.getColumnIndex("body"));
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						getContentResolver().delete(Uri.withAppendedPath(SmsQueries.smsUri, id), null, null);
						cursor.requery();
						cursor.close();
						return;
					}
				} while (cursor.moveToPrevious());
			}
			// The cursor is also closed when no draft row was found.
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same sequence as free-message mode but with the SMS length counter, and with no preference
	 * check, so it always succeeds.
	 */
	private void setSmsMode() {
		AppLogger.logVerbose(TAG, "setSMSMode()");
		isFreemessageMode = false;
		isSmsMode = true;
		sendButton.showFirstDrawable();

		messageInput.removeTextChangedListener(freemessageTextWatcher);
		messageInput.removeTextChangedListener(smsTextWatcher);
		messageInput.addTextChangedListener(smsTextWatcher);
		messageInput.setText(draftText);
		smsTextWatcher.handleTextChanged(messageInput.getEditableText());
		updateSendButton();
	}

	/**
	 * Adds the non-cancelable dialog only when no fragment with its tag exists yet, so repeated
	 * taps do not stack copies.
	 */
	private void showDefaultSmsDialog() {
		android.support.v4.app.FragmentManager newFragmentManager = getSupportFragmentManager();
		if (newFragmentManager.findFragmentByTag(DefaultSmsAppDialog.TAG) == null) {
			android.support.v4.app.DialogFragment newFragment = DefaultSmsAppDialog.newInstance(StringResources.app_is_not_default_send);
			newFragment.setCancelable(false);
			android.support.v4.app.FragmentTransaction transaction = newFragmentManager.beginTransaction();
			transaction.add(newFragment, DefaultSmsAppDialog.TAG);
			transaction.commit();
		}
	}

	/**
	 * Fixed answers to what the base activity asks: service broadcasts are used, no logo is shown,
	 * the up arrow and title are shown, and a capabilities menu exists.
	 */
	@Override
	public boolean usesServiceBroadcasts() {
		return true;
	}

	@Override
	protected boolean shouldShowLogo() {
		return false;
	}

	@Override
	protected boolean shouldShowHomeAsUp() {
		return true;
	}

	@Override
	protected boolean shouldShowTitle() {
		return true;
	}

	@Override
	protected boolean hasCapabilitiesMenu() {
		return true;
	}

	/**
	 * Runs PostAfterCallback for the given thread id through SmsQueries in the background.
	 */
	protected void restartForFreemessage(long threadId) {
		AppLogger.logVerbose(TAG, "restartForFreemessage #" + threadId);
		SmsQueries.runInBackground(this, new PostAfterCallback(this, threadId));
	}

	/**
	 * Handles the broadcasts added in onActionsRegistered. New fetched messages scroll to the end
	 * only when their thread id equals the number in dataUri's last segment. A non-numeric segment
	 * is only logged.
	 */
	@Override
	public void onAction(Context context, Intent intent) {
		super.onAction(context, intent);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED.equals(action)) {
			AppLogger.logVerbose(TAG, action + " " + extras.getLong("thread_id"));
			try {
				long threadId = Long.parseLong(dataUri.getLastPathSegment());
				if (extras.getLong("thread_id") == threadId)
					scrollToLatestMessage();
			} catch (NumberFormatException e) {
				AppLogger.logInfoWithError(TAG, e);
			}
		} else if (NumberVerificationService2.BROADCAST_ACTION.equals(action)) {
			Parcelable parcelable = extras.getParcelable(AbstractService.broadcastResponseExtra);
			NumberResponse response = new NumberResponse(parcelable);
			if (response.isSuccess()) {
				this.startCapabilitiesRefresh();
				if (response.action == NumberVerificationOperation.CHECK_NUMBER)
					handleDeferredSend(response.isSuccess());
			} else
				showDialog(14, DialogHelper.createErrorBundle(this, response.getError()));
		} else if (RegistrationService.responseAction.equals(action)) {
			// The pending timeout is cancelled first. If the check was already marked finished,
			// the response is late, and isResponseProcessable (true by default) decides whether it
			// is still used.
			handler3.removeMessages(2);
			if (checkedReceivers) {
				// we started a new check
				if (!isResponseProcessable()) {
					AppLogger.logWarn(TAG, "checkReceiversForFreemessage() skipping to process service response");
					return;
				} else
					AppLogger.logWarn(TAG, "checkReceiversForFreemessage() response is late, still processing it");
			}
			Parcelable parcelable = extras.getParcelable(AbstractService.broadcastResponseExtra);
			RegistrationResult response = new RegistrationResult(parcelable);
			checkedReceivers = true;
			// On success, every number reported as registered that is still an SMS receiver moves
			// to the free-message list.
			if (!response.hasFailed()) {
				switch (response.action) {
				case CHECK_REGISTRATION:
					for (app.data.model.PhoneNumber registration : response.getRegistrations()) {
						if (registration.registered && smsReceivers.contains(registration.number)) {
							smsReceivers.remove(registration.number);
							freemessageReceivers.add(registration.number);
						}
					}
					break;
				default:
					break;
				}
			} else {
				// On a no-network failure, the local registration table is used instead. The
				// iterator walks a snapshot of smsReceivers, and matching numbers are removed
				// together after the loop. Any other error shows dialog 14, and a failure to show
				// it is only logged.
				if (ServiceError.matchesAny(response.getError(), ServiceErrors.hostUnreachableNoActiveNetworkConnection, ServiceErrors.unknownHostNoActiveNetworkConnection, ServiceErrors.couldNotEstablishConnectionNoActiveNetworkConnection)) {
					ContentResolver resolver = getContentResolver();
					Iterator<String> iterator = smsReceivers.iterator();
					ArrayList<String> l = new ArrayList<String>(3);
					synchronized (smsReceivers) {
						while (iterator.hasNext()) {
							String number = iterator.next();
							if (RegistrationProvider.isRegistered(resolver, number)) {
								freemessageReceivers.add(number);
								l.add(number);
							}
						}

						smsReceivers.removeAll(l);
					}
				} else {
					try {
						showDialog(14, DialogHelper.createErrorBundle(this, response));
					} catch (Exception e) {
						AppLogger.logDebugWithError(TAG, "", e);
					}
				}
			}
			// Runs for every processed registration response, including failures, so the mode and
			// button always follow the response.
			finishReceiverCheck();
		} else {
			// Any other action is logged as an error. An SMS send response to a send request shows
			// the message for its error code if one is given, then may restart the free-message
			// view, then runs the post-send steps.
			String type = intent.getStringExtra("requestType");
			String type2 = intent.getStringExtra("responseType");
			@SuppressWarnings("unused")
			String errorBody = intent.getStringExtra("responseBody");
			int errorCode = intent.getIntExtra("errorCode", 0);
			AppLogger.logError(TAG, "onReceive type " + type2 + " errorCode=" + errorCode + " action=" + type);
			if (SmsSendService.responseAction.equals(action) && SmsSendService.sendSmsAction.equals(type)) {
				String errorCodeXUI = intent.getStringExtra("errorCodeXUI");
				if (!TextUtils.isEmpty(errorCodeXUI))
					showErrorDialog(errorCodeXUI);
				restartIfNeeded();
				applyActionBarSettings();
			}
		}
	}

	/**
	 * Text must not be null, since its length places the cursor at the end of the new text.
	 */
	@Override
	public void setValue(String text) {
		draftText = text;
		messageInput.setText(text);
		messageInput.setSelection(text.length());
	}

	/**
	 * Adds the four actions that onAction handles to the list the base class registers for.
	 */
	@Override
	public void onActionsRegistered(List<String> actions) {
		super.onActionsRegistered(actions);
		actions.add(SmsSendService.responseAction);
		actions.add(NumberVerificationService2.BROADCAST_ACTION);
		actions.add(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED);
		actions.add(RegistrationService.responseAction);
	}

	/**
	 * Runs RowDeleteCallback for the given thread id through SmsQueries in the background.
	 */
	protected void restartForSms(long threadId) {
		AppLogger.logVerbose(TAG, "restartForSMS #" + threadId);
		SmsQueries.runInBackground(this, new RowDeleteCallback(this, threadId));
	}

	/**
	 * Does nothing unless pendingSend is true. A negative result re-evaluates the button and shows
	 * dialog 8, ignoring a bad window token if the screen is gone. A positive result sets
	 * notifyOnSent and sends to the SMS receivers under the same default-app rules as
	 * onSendClicked, except that it shows no default-app dialog.
	 */
	@Deprecated
	protected void handleDeferredSend(boolean deferredContinue) {
		if (pendingSend) {
			if (!deferredContinue) {
				updateSendButton();
				try {
					showDialog(8);
				} catch (WindowManager.BadTokenException e) {}
			} else {
				notifyOnSent = true;

				if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
					sendToSmsReceiversNow(true);
				} else if (AppConstants.getInstance().shouldShowOnboarding()) {
					sendToSmsReceiversNow(false);
				} else {
					Toast.makeText(this, StringResources.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
				}
			}
			pendingSend = false;
		}
	}

	protected void addToContacts(String sender) {
		ContactsHelper.showOrCreateContact(this, sender);
	}

	@Override
	protected int checkForAppUpdate() {
		return -1;
	}

	/**
	 * Looks the error up by name, using a default message when it is not found. An
	 * IllegalStateException from showing the dialog, such as after the state was saved, is
	 * swallowed.
	 */
	protected void showErrorDialog(String errorCodeXUI) {
		String messageText = ServiceErrorFactory.getErrorMessageWithDefault(this, ServiceErrorFactory.findByName(errorCodeXUI), null).toString();
		try {
			MessageDialog.newInstanceWithTitleId(messageText, StringResources.sendError, android.R.string.ok).show(getSupportFragmentManager(), "handleErrorResponse");
		} catch (IllegalStateException ex) {}
	}

	/**
	 * Runs after an SMS send response. It consumes notifyOnSent once, schedules a reload 20
	 * seconds later through handler3, and scrolls to the newest row.
	 */
	protected void applyActionBarSettings() {
		AppLogger.logInfo(TAG, "messageSent");
		if (notifyOnSent) {
			showSentNotification(2);
			notifyOnSent = false;
		}
		handler3.postDelayed(new ReloadRunnable(this), 20000L);
		scrollToLatestMessage();
	}

	/**
	 * Posting to the list view delays the scroll until the view processes its queued work, such as
	 * a pending layout.
	 */
	protected void scrollToPosition(final int position) {
		getCapabilitiesText().post(new ScrollToPositionRunnable(this, position));
	}

	/**
	 * Default true, which makes checkReceiversForFreemessage2 skip the local registration lookup
	 * before it asks the server.
	 */
	protected boolean isSmsFallbackDisabled() {
		return true;
	}

	/**
	 * The delete screen class comes from the config; onOptionsItemSelected starts it for result
	 * code 1.
	 */
	protected void setDeleteActivity(Intent intent) {
		intent.setClass(this, getConfig().getProviderClass());
	}

	/**
	 * Default true; returning false makes the receiver check rely only on the local registration
	 * table.
	 */
	protected boolean isFreemessageEnabled() {
		return true;
	}

	@Override
	public String getValue() {
		return messageInput.getText().toString();
	}

	protected void setForwardActivity(Intent intent) {
		intent.setClass(this, getConfig().getBroadcastClass());
	}

	protected boolean usesExtendedFeatures() {
		return false;
	}

	/**
	 * Decides whether a registration response that arrives after the check has finished is still
	 * used; the default is yes.
	 */
	protected boolean isResponseProcessable() {
		return true;
	}

	/**
	 * For an empty list this asks for position -1.
	 */
	protected void scrollToLatestMessage() {
		scrollToPosition(getCapabilitiesText().getCount() - 1);
	}

	protected void onCallPhoneClicked() {
		callContact();
	}

	/**
	 * Ignored while the button is disabled. Otherwise it follows the same default-SMS-app branches
	 * as sendFreemessageOrSms, but sends only to the SMS receivers and goes through the sender
	 * verification in sendToSmsReceivers.
	 */
	protected void onSendClicked() {
		if (!sendButton.isEnabled())
			return;
		if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
			sendToSmsReceivers(true);
		} else if (Telephony.Sms.getDefaultSmsPackage(this) == null) {
			if (AppConstants.getInstance().shouldShowOnboarding()) {
				sendToSmsReceivers(false);
			} else
				Toast.makeText(this, StringResources.device_doesnot_support_sms, Toast.LENGTH_LONG).show();
		} else
			showDefaultSmsDialog();
	}

	/**
	 * The detector is created only when none exists, and onResume creates a fresh one just before
	 * calling this. It is registered on the accelerometer at UI rate and unregistered in onPause.
	 */
	void registerShakeSensor() {
		SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensorListener == null) {
			ShakeTrigger trigger = ((SmsApplication) this.getApplication()).createPresenter(this);
			sensorListener = new ShakeDetector(trigger);
		}
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Acts only for a free-message thread in free-message mode. The thread id comes from the URI's
	 * last segment, and a non-numeric segment is only logged.
	 */
	protected void restartIfNeeded() {
		if (this.isFreemessageThread && this.isFreemessageMode) {
			try {
				long threadId = Long.parseLong(this.threadUri.getLastPathSegment());
				this.restartForFreemessage(threadId);
			} catch (NumberFormatException e) {
				AppLogger.logInfoWithError(TAG, e);
			}
		}
	}

	/**
	 * Request 1 is the delete screen, and -1 is RESULT_OK. In a free-message thread where every
	 * free message was deleted and the thread id is known, the view restarts for SMS. In an SMS
	 * thread where all messages were deleted, the activity finishes. For example, 4 before and 4
	 * deleted triggers this, while 4 and 3 does not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode) {
			case 1:
				if (resultCode == -1) {
					if (isFreemessageThread) {
						int freeMessagesBefore = result.getIntExtra("resultCountFM", 0);
						int freeMessagesDeleted = result.getIntExtra("resultDeletedFM", 0);
						if (freeMessagesBefore != 0 && freeMessagesDeleted != 0 && freeMessagesDeleted == freeMessagesBefore && freemessageThreadId != -1L) {
							restartForSms(freemessageThreadId);
						}
					} else if (isSmsThread) {
						int freeMessagesBefore = result.getIntExtra("resultDCountSMS", 0);
						int freeMessagesDeleted = result.getIntExtra("resultDeletedSMS", 0);
						if (freeMessagesBefore != 0 && freeMessagesDeleted != 0 && freeMessagesDeleted == freeMessagesBefore) {
							finish();
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, result);
				break;
		}
	}

	/**
	 * The draft is cleared first. If the input still holds text and the activity is not finishing,
	 * dialog 16 asks whether to discard it; otherwise normal back handling runs.
	 */
	@Override
	public void onBackPressed() {
		draftText = "";
		if (!TextUtils.isEmpty(messageInput.getText().toString()) && !this.isFinishing()) {
			showDialog(16);
		} else
			super.onBackPressed();
	}

	/**
	 * The handler, both receiver lists, the views and the text watchers are created before the
	 * thread setup and the saved-state restore, because both of those use them.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		handler3 = new Handler(handlerCallback);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		freemessageReceivers = new CopyOnWriteArrayList<String>();
		smsReceivers = new CopyOnWriteArrayList<String>();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		contentObserver = new ResultUiThreadCallback(this);

		View rootView = DecorViewLocator.findRootView(getWindow().getDecorView());
		if (null != rootView)
			rootView.setOnClickListener(new ShowDialog17Listener(this));

		preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		charsLeftView = (TextView) findViewById(ViewIds.charsLeft);
		messagesNeededView = (TextView) findViewById(ViewIds.messages_needed);
		messageInput = (EditText) findViewById(ViewIds.message_input);
		sendButton = (TwoDrawablesButton) findViewById(ViewIds.buttonSend);
		sendButton.setOnClickListener(new SendButtonClickListener(this));
		smsTextWatcher = new SmsLengthCounter(this, this, charsLeftView, messagesNeededView, this.sendListener);
		freemessageTextWatcher = new CharCounterWatcher(this, charsLeftView, messagesNeededView, this.sendListener);

		// The URI comes from the intent data first. Otherwise it comes from a "THREAD_ID" extra
		// parsed as a URI, or else from a long "thread_id" appended to smsMessageUri. Credentials
		// are loaded only in the intent-data case.
		Bundle extras = getIntent().getExtras();
		dataUri = getIntent().getData();
		if (dataUri != null) {
			AppLogger.logInfo(TAG, "uri: " + dataUri);
			CredentialLocker.loadCredentials(this);
		} else
		if (extras != null) {
			String threadIdString = extras.getString("THREAD_ID");
			if (threadIdString != null) {
				dataUri = Uri.parse(threadIdString);
			} else if (extras.containsKey("thread_id")) {
				long threadId = extras.getLong("thread_id");
				dataUri = ContentUris.withAppendedId(SmsQueries.smsMessageUri, threadId);
			}
		}

		if (dataUri != null) {
			ContentResolver contentResolver = getContentResolver();
			// The MIME type picks the setup. A free-message thread item goes to
			// setupForFreemessage2. The old "sms-chat" item type throws. The mms-sms directory
			// type goes to setupForSms2, and any other type is reported before the activity
			// navigates up.
			String type = contentResolver.getType(dataUri);
			if (FreeMessageProvider.threadItemType.equals(type)) {
				setupForFreemessage2(dataUri);
			} else if ("vnd.android.cursor.item/sms-chat".equals(type)) {
				throw new RuntimeException("vnd.android.cursor.item/sms-chatnot supported anymore!");
			} else if ("vnd.android-dir/mms-sms".equals(type)) {
				String[] numbers = getIntent().getStringArrayExtra("IReceiverInfo.NUMBERS");
				// Without numbers in the extra, the conversation address is looked up when
				// READ_SMS is granted. Failing that, an empty array is used, so receiverNumbers is
				// never null when setupForSms2 runs.
				if (numbers == null || numbers.length <= 0) {
					AppLogger.logWarn(TAG, "EXTRA_RECEIVER_NUMBERS not supplied");
					if (SmsUtils.hasPermission(this, "android.permission.READ_SMS")) {
						String address = SmsQueries.getConversationAddress(getContentResolver(), ContentUris.parseId(dataUri));
						if (address != null)
							receiverNumbers = new String[] {address};
					}
					if (receiverNumbers == null) {
						AppLogger.logWarn(TAG, "receiver list is still null; couldn't fetch from contentprovider");
						receiverNumbers = new String[0];
					}
				} else
					receiverNumbers = numbers;
				setupForSms2(dataUri);
			} else {
				MultiMessageException exception = new MultiMessageException("Unknown thread type. error-3127");
				Intent i = getIntent();
				exception.addMessage("Mime type:" + type);
				exception.addMessage("Intent: " + i);
				exception.addMessage("Extras: " + extras);
				((SmsApplication) getApplication()).reportCrash(exception, new String[0]);
				AppLogger.logInfoWithError(TAG, exception);
				Toast.makeText(this, "Beim Anzeigen der Konversation ist leider ein Fehler aufgetreten. (error-3127)", Toast.LENGTH_SHORT).show();
				navigateUp();
				return;
			}

			if (extras != null) {
				if (extras.getBoolean(FETCH_NEW_MESSAGES_ACTION, false)) {
					FreeMessageServiceHelper.fetchNewMessages2(this, preferences);
				}
			}

			// The saved lists and mode flags are restored, but a mode is reapplied only if the
			// check had finished. Both flags set or neither set leads to invalid mode.
			if (bundle != null && bundle.containsKey(KEY_APP_STATE)) {
				Bundle state = bundle.getBundle(KEY_APP_STATE);
				String[] fmNumbers = state.getStringArray("fmNumbers");
				if (fmNumbers != null)
					freemessageReceivers.addAll(Arrays.asList(fmNumbers));
				String[] smsNumbers = state.getStringArray("smsNumbers");
				if (smsNumbers != null)
					smsReceivers.addAll(Arrays.asList(smsNumbers));
				isFreemessageMode = state.getBoolean("isModeFreemessage");
				isSmsMode = state.getBoolean("isModeSms");
				checkedReceivers = state.getBoolean("checkedReceivers");
				if (checkedReceivers) {
					if (isFreemessageMode && !isSmsMode)
						setFreemessageMode2();
					else if (!isFreemessageMode && isSmsMode)
						setSmsMode();
					else
						setInvalidMode2();
				}
			}
		} else {
			// With no URI from any source, the problem is reported, a toast is shown, and the
			// activity navigates up.
			MultiMessageException exception = new MultiMessageException("URI is empty. error-2304");
			exception.addMessage("Intent: " + getIntent());
			exception.addMessage("Extras: " + extras);
			((SmsApplication) getApplication()).reportCrash(exception, new String[0]);
			AppLogger.logInfoWithError(TAG, exception);
			Toast.makeText(this, "Beim Anzeigen der Konversation ist leider ein Fehler aufgetreten. (error-2304)", Toast.LENGTH_SHORT).show();

			navigateUp();
		}
	}

	/**
	 * Builds the legacy managed dialogs by id; an unknown id yields an empty dialog. Ids 11 and 15
	 * share one name picker, and ids 7 and 1000 share the no-network dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id)
		{
			case 1:
				builder.setTitle(StringResources.messagethread_auth_error_title);
				builder.setMessage(getString(StringResources.messagethread_auth_error_message));
				builder.setPositiveButton(getString(StringResources.ok), new SkipDialogListener(this));
				break;
			case 2:
				builder.setTitle(StringResources.messagethread_generic_error_title);
				builder.setMessage(StringResources.messagethread_generic_error_message);
				builder.setPositiveButton(StringResources.ok, new CancelDialogListener(this));
				builder.setNeutralButton(StringResources.messagethread_support, new OpenUrlListener(this));
				break;
			case 3:
				builder.setTitle(StringResources.messagethread_billing_account_unknown_user_title);
				builder.setMessage(StringResources.messagethread_billing_account_unknown_user_message);
				builder.setPositiveButton(StringResources.ok, new DismissDialogListener(this));
				break;
			case 4:
				builder.setTitle(StringResources.messagethread_billing_account_exhausted_title);
				builder.setMessage(StringResources.messagethread_billing_account_exhausted_message);
				builder.setPositiveButton(StringResources.ok, new IgnoreDialogListener(this));
				builder.setNeutralButton(StringResources.messagethread_recharge_account, new RechargeAccountListener(this));
				break;
			case 5:
				builder.setTitle(StringResources.messagethread_invalid_country_title);
				builder.setMessage(getString(StringResources.messagethread_invalid_country_message));
				builder.setPositiveButton(getString(StringResources.ok), new NeutralDialogListener(this));
				break;
			case 6:
				builder.setTitle(StringResources.messagethread_no_payment_data_title);
				builder.setMessage(StringResources.messagethread_no_payment_data_message);
				builder.setPositiveButton(StringResources.ok, new CloseDialogListener(this));
				builder.setNeutralButton(StringResources.messagethread_add_payment_data, new OpenWebsiteListener(this));
				break;
			case 7:
			case 1000:
				DialogHelper.setupNoNetworkDialog(builder);
				break;
			case 8:
				builder.setTitle(StringResources.current_number_not_verified_title);
				builder.setMessage(StringResources.current_number_not_verified_msg);
				builder.setPositiveButton(StringResources.ok, new SaveSenderNumberListener2(this));
				break;
			case 11:
			case 15:
			{
				// Names come from receiverNamesText split on ",". With more than one name, the
				// first name and the first number are preselected, so OK works without a tap. With
				// a single name, no list is shown.
				String[] names = this.receiverNamesText.split(",");

				builder.setTitle(" ");
				builder.setPositiveButton(StringResources.ok, new ContactCallClickListener(this));
				builder.setNegativeButton(StringResources.cancel, null);
				if (names.length > 1) {
					builder.setSingleChoiceItems(names, 0, new ContactSelectListener(this, names));

					this.selectedName = names[0];
					this.selectedNumber = this.receiverNumbers[0];
				}
				break;
			}
			case 13:
				builder.setTitle(StringResources.error);
				builder.setMessage(getString(StringResources.newmessage_alert_nofreemessage));
				builder.setPositiveButton(StringResources.yes, new IntentDialogListener(this));
				builder.setNegativeButton(StringResources.no, null);
				break;
			case 16:
				builder.setTitle(StringResources.areyousure);
				builder.setMessage(StringResources.newmessage_continue_discards_message);
				builder.setPositiveButton(StringResources.yes, new DialogConfirmListener(this));
				builder.setNegativeButton(StringResources.no, null);
				break;
			case 17:
				builder.setTitle(StringResources.allReceivers);
				builder.setPositiveButton(StringResources.cancel, null);
				builder.setItems(receiverNamesText.split(","), null);
				break;
			default:
				break;
		}

		return builder.create();
	}

	/**
	 * Id 9 offers message options chosen from the extras, id 12 sets up a number picker before
	 * delegating, and id 14 is built entirely from the bundle.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle extras) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		switch (id) {
		case 9:
			builder.setTitle(StringResources.messageOptions);
			CharSequence[] freemessageOptions = new CharSequence[] {
					getString(StringResources.forward),
					getString(StringResources.copyMessage),
					getString(StringResources.menu_send_as_sms)
			};
			CharSequence[] smsOptions = new CharSequence[] {
					getString(StringResources.forward),
					getString(StringResources.copyMessage)
			};
			CharSequence[] options3 = new CharSequence[] {
					getString(StringResources.forward),
					getString(StringResources.copyMessage),
					getString(StringResources.resendMessage)
			};
			// A failed message takes precedence: it gets forward, copy and resend. A free message
			// gets forward, copy and send-as-SMS, and any other message gets forward and copy.
			if (extras.containsKey("success") && !extras.getBoolean("success"))
				builder.setItems(options3, new MessageDialogListener(this, extras));
			else if (extras.containsKey("isFreeMessage") && extras.getBoolean("isFreeMessage"))
				builder.setItems(freemessageOptions, new ConfirmDialogListener(this, extras));
			else
				builder.setItems(smsOptions, new DialogButtonListener(this, extras));
			builder.setOnCancelListener(new CancelDialogListener2(this));
			break;
		case 12:
			builder.setTitle(extras.getString("name"));
			String[] numbers = extras.getStringArray("numbers");
			builder.setSingleChoiceItems(numbers, -1, null);
			builder.setPositiveButton(StringResources.ok, new DialogItemListener(this, numbers));
			return super.onCreateDialog(id, extras);
		case 14:
			DialogHelper.setupDialogFromBundle(builder, extras);
			break;
		default:
			return super.onCreateDialog(id, extras);
		}
		return builder.create();
	}

	/**
	 * The call item is removed on devices without the telephony feature.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(MenuIds.message_thread, menu);
		if (!getPackageManager().hasSystemFeature("android.hardware.telephony"))
			menu.removeItem(ViewIds.menuItemCallPhone);
		return true;
	}

	/**
	 * Add-to-contacts adds directly when exactly one number resolves, and otherwise opens dialog
	 * 11 with index 0. Delete starts the delete screen for result 1, passing the receiver numbers
	 * and the thread URI.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			navigateUp();
			return true;
		}
		if (itemId == ViewIds.menuItemToContacts) {
			Hashtable numbers = AbstractContactResolver.getInstance().resolveNumbers(this, receiverNumbers);
			if (numbers.size() == 1) {
				addToContacts((String) ((Map.Entry) numbers.entrySet().iterator().next()).getKey());
			} else {
				selectedContactIndex = 0;
				showDialog(11);
			}
			return true;
		}
		if (itemId == ViewIds.menuItemDelete) {
			setDeleteActivity(intent);
			Bundle bundle = new Bundle();
			bundle.putStringArray("IReceiverInfo.NUMBERS", receiverNumbers);
			intent.putExtras(bundle);
			intent.setData(threadUri);
			startActivityForResult(intent, 1);
			return true;
		}
		if (itemId == ViewIds.menuItemCallPhone) {
			onCallPhoneClicked();
			return true;
		}
		if (itemId == ViewIds.menuItemShowAllReceivers) {
			showDialog(17);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receivers are unregistered only when they were set. The shake listener is unregistered from
	 * the sensor service.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (statusReceiver != null)
			unregisterReceiver(statusReceiver);
		if (newMessagesReceiver != null)
			unregisterReceiver(newMessagesReceiver);
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Managed dialogs are reused, so the shared dialogs 11 and 15 get their own titles here each
	 * time they appear, and dialog 14 reapplies its bundle.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		switch (id) {
		case 15:
			((AlertDialog) dialog).setTitle(StringResources.callContact);
			break;
		case 17:
			((AlertDialog) dialog).setTitle(StringResources.allReceivers);
			break;
		case 11:
			((AlertDialog) dialog).setTitle(StringResources.selectContact);
			break;
		case 14:
			DialogHelper.applyBundleToDialog((AlertDialog) dialog, bundle);
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * The add-to-contacts item is hidden and disabled when the receiver names resolve to nothing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(ViewIds.menuItemToContacts);
		if (AbstractContactResolver.getInstance().resolveNumbers(this, receiverNamesText).size() == 0) {
			item.setEnabled(false);
			item.setVisible(false);
		} else {
			item.setEnabled(true);
			item.setVisible(true);
		}
		return true;
	}

	/**
	 * Restores the input's own state, then copies its text into draftText so the next mode switch
	 * writes it back.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		if (bundle.containsKey(KEY_APP_STATE)) {
			Bundle state = bundle.getBundle(KEY_APP_STATE);
			messageInput.onRestoreInstanceState(state.getParcelable("message"));
			draftText = messageInput.getText().toString();
		}
	}

	/**
	 * The receiver check reruns on every resume. The new-message receiver is registered with the
	 * broadcast permission from AppConstants, and a fresh shake detector replaces the previous one
	 * before it is registered.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkReceiversForFreemessage2();
		updateReceiverNames();
		newMessagesReceiver = new NewMessagesReceiver();
		registerReceiver(newMessagesReceiver, newMessagesReceiver.intentFilter, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST), null);

		ShakeTrigger trigger = ((SmsApplication) this.getApplication()).createPresenter(this);
		sensorListener = new ShakeDetector(trigger);
		// register shake detection
		registerShakeSensor();
	}

	/**
	 * Everything goes into one nested Bundle under KEY_APP_STATE: the input's state, the check
	 * flag, both mode flags and both receiver lists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = new Bundle();
		state.putParcelable("message", messageInput.onSaveInstanceState());
		state.putBoolean("checkedReceivers", checkedReceivers);
		state.putBoolean("isModeFreemessage", isFreemessageMode);
		state.putBoolean("isModeSms", isSmsMode);
		String[] fmNumbers = freemessageReceivers.toArray(new String[freemessageReceivers.size()]);
		state.putStringArray("fmNumbers", fmNumbers);
		String[] smsNumbers = smsReceivers.toArray(new String[smsReceivers.size()]);
		state.putStringArray("smsNumbers", smsNumbers);
		outState.putBundle(KEY_APP_STATE, state);
	}

	/**
	 * Tells the notification helpers that this screen started; onStop notifies again when the
	 * matching preference is enabled.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		NotificationHelper.onActivityStarted(this);
		SMSNotificationReceiver.notifyAsync(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
	}

	@Override
	protected int getLayoutResId() {
		return LayoutIds.message_thread;
	}

	/**
	 * Receives SMS and MMS arrival broadcasts while the activity is resumed. Arrivals for this
	 * thread's numbers restart the view or are consumed.
	 */
	private class NewMessagesReceiver extends SmsReceiverBase
	{
		public final IntentFilter intentFilter = new IntentFilter();

		public NewMessagesReceiver() {
			this.intentFilter.addAction(AppConstants.getInstance().getSmsReceivedAction());
			this.intentFilter.addAction(AppConstants.getInstance().getMmsReceivedAction());
			// Priority 10 lets this receiver see ordered broadcasts before receivers with lower
			// priority.
			this.intentFilter.setPriority(10);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			AppLogger.logVerbose(MessageThreadActivity.TAG, "NewMessagesReceiver " + intent.getAction());
			String action = intent.getAction();
			// In a free-message thread, an SMS or MMS arrival whose conversation address is one of
			// this thread's numbers restarts the view with this thread's id.
			if (isFreemessageThread && !isSmsThread && (action.equals(AppConstants.getInstance().getSmsReceivedAction()) || action.equals(AppConstants.getInstance().getMmsReceivedAction()))) {
				long threadId = extras.getLong("thread_id");
				String address = SmsQueries.getConversationAddress(getContentResolver(), threadId);
				if (!Arrays.asList(receiverNumbers).contains(address))
					return;
				restartForFreemessage(Long.parseLong(threadUri.getLastPathSegment()));
			} else if (isSmsThread && !isFreemessageThread && action.equals(FreeMessageService.BROADCAST_NEW_MESSAGES_FETCHED)) {
				long threadId = extras.getLong("thread_id");
				String address = extras.getString("sender");
				if (!Arrays.asList(receiverNumbers).contains(address))
					return;
				restartForFreemessage(threadId);
			} else {
				// In other cases the sender is parsed and converted to E.164 before matching. An
				// unparseable sender is ignored, and a match aborts the ordered broadcast so
				// lower-priority receivers do not get it.
				String recentSender = intent.getStringExtra("recentSenderID");
				PhoneNumber phone;
				try {
					phone = new PhoneNumber(recentSender);
				} catch (NumberParseException e) {
					return;
				}
				String sender = phone.getE164Format();
				if (!Arrays.asList(receiverNumbers).contains(sender))
					return;
				abortBroadcast();
			}
		}
	}
}
