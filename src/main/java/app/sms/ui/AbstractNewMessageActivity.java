/*
 * Drives a compose-message screen whose receiver field is parsed into phone numbers and whose text
 * is saved and sent as an SMS draft. Edits to the receiver field go through MessageTextWatcher and
 * numbered handler messages. checkReceiversFromNewAndExisting parses the field with
 * libphonenumber, fills verifiedNumbers and numbersToCheck, and promotes entries into receivers.
 * Pressing send runs onSendClicked, then sendMessage and sendSms, which store the draft and
 * remember its conversation Uri; a later sent or sending broadcast in onAction opens that thread
 * through sendOrFinish and launchThread. The collections, spans and debounce tokens are shared
 * state that onCreate must create before any handler-based method runs.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import app.contacts.PhoneNumber;
import app.sms.ColorIds;
import app.sms.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.MenuIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.contacts.picker.SuggestionCursorAdapter;
import app.ui.dialog.DefaultSmsAppDialog;
import app.ui.dialog.NoSenderDialog;
import app.data.model.Sms;
import app.data.model.SmsMultiRecipients;
import app.sender.wizard.WizardStarterActivity;
import app.messaging.notify.AppLogger;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.CsvUtils;
import app.messaging.notify.ServerTime;
import app.messaging.notify.SmsLengthCounter;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.TwoStepTextWatcher;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.services.number.LegacyNumberVerificationService;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Abstract base whose subclasses tune behaviour through the hooks allowsMultipleReceivers,
 * startsWithRecipientPicker, showTimerButton, showInvalidIcon, getInvalidIcon, onReceiversChanged
 * and onVerifiedItemBound. TextSink is served by getValue and setValue, which read and write the
 * message input.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractNewMessageActivity extends BaseActivity implements
		TextSink, TextView.OnEditorActionListener, ActionMarker, SmsLengthCounter.PartCountFormatter {
	/**
	 * These static intent-extra keys stay null until initKeys runs; each is the configured extra
	 * prefix plus a fixed suffix.
	 */
	public static String dontShowThreadKey;
	public static String resetTimerKey;
	public static String recommendKey;
	public static String timerDateKey;

	/**
	 * Selects which icon updateVerifiedReceivers puts on a receiver-bar item.
	 */
	protected enum ReceiverKind {
		SMS, INVALID
	}

	/**
	 * Handler tokens: each scheduler first removes everything posted under its own token, so
	 * repeated calls within the delay collapse into a single run without cancelling the other
	 * kinds.
	 */
	private final String updateSpannablesToken = "updateReceiverSpannables";
	private final String verifiedBarToken = "updateVerifiedReceiverBar";
	private final String invalidCheckToken = "checkInvalidNumbers";

	/**
	 * Resolved once in onCreate and reused for every highlight span.
	 */
	private int textErrorColor;
	private int whiteColor;
	private int numberBackgroundColor;
	private int lightGreyColor;
	private int blackColor;

	/**
	 * Read only by joinNumbers; Hashtable key enumeration has no defined order, so the joined
	 * numbers may not come out in insertion order.
	 */
	private Hashtable<String, String> numbersByKey;

	MultiAutoCompleteTextView receiverField;
	/**
	 * Default region passed to libphonenumber for numbers written without a leading plus; onCreate
	 * reads it from the "region_code" preference and falls back to the configured country code.
	 */
	String regionCode;
	private TextView charsLeftView;

	private TextView messagesNeededView;
	private ShakeDetector shakeDetector;
	SharedPreferences preferences;
	/**
	 * Scheduled send time, where 0 means none; sendSms uses a non-zero value once and then resets
	 * it to 0.
	 */
	private long timerDate = new Long(0);
	EditText messageInput;
	TwoDrawablesButton sendButton;

	String username;
	String password;
	/**
	 * Captured when the password field of dialog 6 attaches to its window;
	 * hideKeyboardAndStartSend uses it to close the soft keyboard.
	 */
	private IBinder windowToken;
	/**
	 * Offset ranges into the receiver text that showInvalidNumbers highlights; while the set is
	 * non-empty, canSend returns false.
	 */
	HashSet<MatchResult> invalidNumbers;
	private final PresenterFactory presenterFactory;

	private String lastUriString = "";
	MessageTextWatcher messageTextWatcher;
	private SmsLengthCounter lengthCounter;
	private Button addContactButton;
	private ImageButton timerButton;
	Handler handler;
	/**
	 * Numbers that will actually be sent to. Copy-on-write, so iterating while another task
	 * changes the list does not throw; sendMessage snapshots it into an array.
	 */
	CopyOnWriteArrayList<String> receivers;
	/**
	 * E.164 numbers waiting to be promoted into receivers; saved and restored with the instance
	 * state.
	 */
	Set<String> numbersToCheck;
	/**
	 * Wall-clock time of the last progress display, used by the 700 ms throttle in
	 * showProgressThrottled.
	 */
	private long lastProgressTime;
	private LayoutInflater inflater;
	private Uri savedUri;
	private String savedNumbers;
	String messageText = "";
	private int spareCounter = 0;
	/**
	 * Every span that showInvalidNumbers or showVerifiedNumbers adds to the receiver text is
	 * recorded here as well.
	 */
	ArrayList<Object> spans;
	/**
	 * Set by handleIntent when the intent carries a data Uri; only then does handleRetry turn an
	 * HTTP 403 into the bad-login dialog.
	 */
	boolean badLoginPending = false;
	/**
	 * Captures runs of plus signs and digits; "+49 30" yields "+49" and "30".
	 */
	private final Pattern numberPattern = Pattern
			.compile("([+0-9]+)");
	/**
	 * These helpers are created at field initialisation, before onCreate, and keep a reference to
	 * this activity.
	 */
	private TwoStepTextWatcher.StepListener stepListener = new TextInputListener(this);
	private View.OnFocusChangeListener focusListener = new FocusLostListener(this);
	private final Handler.Callback handlerCallback = new ActivityMessageHandler(this);

	/**
	 * Builds the key strings from the extra prefix. The no-argument constructor calls it, while
	 * the factory constructor does not, so callers of that one must call it themselves before the
	 * keys are read.
	 */
	public static void initKeys() {
		final AppConstants constants = AppConstants.getInstance();
		dontShowThreadKey = constants.getExtraPrefix()
				+ "NewMessageLibActivity.DontShowThreadAfterSent";
		resetTimerKey = constants.getExtraPrefix() + "RESET_TIMER";
		recommendKey = constants.getExtraPrefix() + "RECOMMEND";
		timerDateKey = constants.getExtraPrefix() + "TIMER_DATE";
	}

	/**
	 * Uses the application's legacyInstance as the presenter factory.
	 */
	public AbstractNewMessageActivity() {
		this(SmsApplication.legacyInstance);
		initKeys();
	}

	/**
	 * The factory builds the ShakeTrigger that each new ShakeDetector wraps in onResume and
	 * registerShakeListener.
	 */
	public AbstractNewMessageActivity(final PresenterFactory presenterFactory) {
		this.presenterFactory = presenterFactory;
	}

	/**
	 * Repaints the highlights, posts the progress hide, and re-enables the receiver watcher that a
	 * suppress call disabled.
	 */
	final void refreshReceivers() {
		updateReceiverSpannables();
		handler.post(new HideProgressRunnable(this));
		messageTextWatcher.unsuppress();
	}

	/**
	 * Rebuilds receivers from numbersToCheck. Each number not already present is added, except
	 * that in single-receiver mode only the first one is taken, so only promoted numbers leave
	 * numbersToCheck. Example with single mode and {A, B}: receivers becomes [A] and B stays
	 * pending. In multi mode every entry is promoted and the set empties. When nothing is pending
	 * and verifiedNumbers is non-empty, receivers is kept as is; otherwise it is cleared. Message
	 * 3 is sent in every case.
	 */
	final void checkReceiversFromNew() {
		AppLogger.logVerbose("NewMessageLibActivity",
				"checkReceiversFromNew() numbersToCheck=" + numbersToCheck);
		onReceiversChanged();
		if (numbersToCheck.size() > 0) {
			receivers.clear();
			ArrayList<String> removables = new ArrayList<String>(
					numbersToCheck.size());
			for (String receiver : numbersToCheck) {
				boolean noVictim = (allowsMultipleReceivers() || receivers
						.size() < 1);
				if (!receivers.contains(receiver) && noVictim) {
					receivers.add(receiver);
					removables.add(receiver);
				}
			}
			numbersToCheck.removeAll(removables);
		} else if (verifiedNumbers.size() > 0 ) {
			//no action required
		} else {
			receivers.clear();
		}
		handler.sendEmptyMessage(3);
	}

	/**
	 * Merges picker output into the field and then reparses everything. In multi mode, a field of
	 * "A, " with pending "B, " becomes "A, B, " before normalizeCsv runs; in single mode the
	 * pending text replaces the field. The cursor moves to the end, and pendingReceivers is nulled
	 * so the merge happens once. Setting the text also fires the receiver watcher unless it is
	 * suppressed. When both field and pending are empty, the method returns before any set is
	 * touched.
	 */
	final void checkReceiversFromNewAndExisting() {
		AppLogger.logVerbose("NewMessageLibActivity",
				"checkReceiversFromNewAndExisting()");
		String value = receiverField.getText().toString();
		if (TextUtils.isEmpty(value) && TextUtils.isEmpty(pendingReceivers)) {
			return;
		} else if (!TextUtils.isEmpty(pendingReceivers)) {
			if (allowsMultipleReceivers()) {
				String trimmed = CsvUtils.trimTrailingSeparators(value);
				String appended = null;
				if (!TextUtils.isEmpty(trimmed)) {
					appended = trimmed + ", " + pendingReceivers;
				} else {
					appended = pendingReceivers;
				}
				String normalized = CsvUtils.normalizeCsv(appended);
				receiverField.setText(normalized);
			} else {
				receiverField.setText(pendingReceivers);
			}
			receiverField.setSelection(receiverField.getText().length());
			pendingReceivers = null;
		}

		// Every match found in the text is recorded; new ones also queue their E.164 form.
		// numbersToCheck is a set, so the same number typed twice is queued once.
		Iterable<PhoneNumberMatch> matches = PhoneNumberUtil.getInstance()
				.findNumbers(receiverField.getText().toString(), regionCode);

		verifiedNumbers.clear();
		String processed = null;
		for (PhoneNumberMatch phoneMatch : matches) {
			boolean added = verifiedNumbers.add(phoneMatch);
			if (added) {
				processed = PhoneNumber.formatE164(phoneMatch.number());
				numbersToCheck.add(processed);
			}
		}
		invalidNumbers.clear();
		checkReceiversFromNew();
		// Removing before sending keeps at most one message 6 queued.
		handler.removeMessages(6);
		handler.sendEmptyMessage(6);
	}

	/**
	 * Request code 3 routes the picked numbers to the matching branch of onActivityResult. The
	 * picker is started only when setHomeIntentClass returns true.
	 */
	final void chooseRecipient() {
		final Intent intent = new Intent();
		intent.setAction(ContactSelectionActivity.PICK_ACTION);
		if (setHomeIntentClass(intent)) {
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Concatenates every value, stripping dashes and spaces, turning "49(0" into "49", and
	 * dropping parentheses, with a comma after each. "+49 (0)30-123" becomes "+49(0)30123", then
	 * "+49)30123", then "+4930123". The final comma is cut off, and an empty table gives "".
	 */
	private String joinNumbers() {
		String concatenated = new String();
		for (final Enumeration<String> e = numbersByKey.keys(); e
				.hasMoreElements();) {
			final String key = e.nextElement();
			final String value = numbersByKey.get(key);
			concatenated = concatenated
					.concat(value.replaceAll("-", "").replaceAll(" ", "")
							.replaceAll("49\\(0", "49").replaceAll("\\(", "")
							.replaceAll("\\)", ""));
			concatenated = concatenated.concat(",");
		}
		return concatenated.length() == 0 ? "" : concatenated.substring(0,
				concatenated.lastIndexOf(","));
	}

	private boolean hasReceivers() {
		return receivers.size() > 0;
	}

	/**
	 * True only for an ACTION_SEND intent whose recommend extra is true; any exception while
	 * reading the intent counts as false.
	 */
	private boolean isRecommendation() {
		AppLogger.logVerbose("NewMessageLibActivity", "isRecommendation()");
		final Intent i = getIntent();
		final String action = i.getAction();
		boolean isRecommendation = false;
		try {
			isRecommendation = action != null
					&& action.equals(Intent.ACTION_SEND)
					&& i.getBooleanExtra(recommendKey, false);
		} catch (Exception e) {
		}
		return isRecommendation;
	}

	/**
	 * Paints each invalid range white on the error colour and sets the field error. A range that
	 * no longer fits the current text throws IndexOutOfBoundsException and is skipped, so stale
	 * offsets after an edit do not crash.
	 */
	final void showInvalidNumbers() {
		if (invalidNumbers.size() > 0) {
			receiverField.setError(getString(StringResources.newmessage_warn_invalid_number));
			for (MatchResult mr : invalidNumbers) {
				BackgroundColorSpan invalidBackgroundSpan = new BackgroundColorSpan(
						textErrorColor);
				ForegroundColorSpan invalidForegroundSpan = new ForegroundColorSpan(
						whiteColor);
				try {
					int start = mr.start();
					int end = mr.end();
					receiverField.getText().setSpan(invalidBackgroundSpan,
							start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					receiverField.getText().setSpan(invalidForegroundSpan,
							start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spans.add(invalidBackgroundSpan);
					spans.add(invalidForegroundSpan);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		} else {
			receiverField.setError(null);
		}
	}

	/**
	 * Same painting for valid matches, black on the number background, with ranges that no longer
	 * fit skipped.
	 */
	final void showVerifiedNumbers() {
		for (PhoneNumberMatch m : verifiedNumbers) {
			BackgroundColorSpan backgroundSpan;
			try {
				backgroundSpan = new BackgroundColorSpan(numberBackgroundColor);
			} catch (NumberFormatException e) {
				backgroundSpan = new BackgroundColorSpan(lightGreyColor);
			}

			try {
				ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(
						blackColor);
				int start = m.start();
				int end = m.end();
				receiverField.getText().setSpan(backgroundSpan, start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				receiverField.getText().setSpan(foregroundSpan, start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spans.add(foregroundSpan);
				spans.add(backgroundSpan);
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}

	private void setupEmpty() {}

	/**
	 * Detaching the length counter stops the counter labels from updating. They are then blanked,
	 * or show the recommendation texts.
	 */
	final void setInvalidMode() {
		AppLogger.logVerbose("NewMessageLibActivity", "setInvalidMode()");
		messageInput.removeTextChangedListener(lengthCounter);
		if (!isRecommendation()) {
			charsLeftView.setText("");
			messagesNeededView.setText("");
		} else {
			showRecommendationLabels();
		}
	}

	private void showRecommendationLabels() {
		messageInput.removeTextChangedListener(lengthCounter);
		charsLeftView.setText(StringResources.recommendation);
		messagesNeededView
				.setText(StringResources.newmessage_freeSMS_free);
	}

	/**
	 * Removing before adding keeps the counter registered only once, so it does not count each
	 * change twice. The direct handleTextChanged call refreshes the labels for text already in the
	 * field.
	 */
	final void setSmsMode() {
		AppLogger.logVerbose("NewMessageLibActivity", "setSmsMode()");
		sendButton.showFirstDrawable();
		if (!isRecommendation()) {
			messageInput.removeTextChangedListener(lengthCounter);
			messageInput.addTextChangedListener(lengthCounter);
			lengthCounter.handleTextChanged(messageInput.getEditableText());
		} else {
			showRecommendationLabels();
		}
	}

	@Deprecated
	private void showBillingExhaustedDialog() {
		// Dialog 3 is built in onCreateDialog with the billing-exhausted texts.
		showDialog(3);
	}

	/**
	 * The bar refresh is itself debounced, and ClearSpansRunnable runs 50 ms after the last call.
	 * Calls at 0, 20 and 40 ms give one run at about 90 ms.
	 */
	final void updateReceiverSpannables() {
		AppLogger.logVerbose("NewMessageLibActivity", "updateReceiverSpannables()");
		updateVerifiedReceiverBar();

		handler.removeCallbacksAndMessages(updateSpannablesToken);
		handler.postAtTime(new ClearSpansRunnable(this),
				updateSpannablesToken, SystemClock.uptimeMillis() + 50);
	}

	/**
	 * Debounced in the same way under its own token.
	 */
	final void updateVerifiedReceiverBar() {
		AppLogger.logVerbose("NewMessageLibActivity", "updateVerifiedReceiverBar()");
		handler.removeCallbacksAndMessages(verifiedBarToken);
		handler.postAtTime(new VerifiedListRefresher(this),
				verifiedBarToken, SystemClock.uptimeMillis() + 50);
	}

	/**
	 * Binds list entry i to the child at i + offset, reusing an existing view and inflating a new
	 * one only when that slot is empty. A new view is added only after binding and the
	 * onVerifiedItemBound hook. Children beyond offset + list.size() are left as they are. An
	 * ArrayIndexOutOfBoundsException ends the loop and the remaining entries go unbound.
	 */
	void updateVerifiedReceivers(LinearLayout root, int offset,
			List<String> list, ReceiverKind kind) {
		AppLogger.logVerbose("NewMessageLibActivity",
				"updateReceiversInVerifiedBar() receivers=" + list);
		try {
			for (int i = 0; i < list.size(); i++) {
				boolean newlyCreated = false;
				View item = root.getChildAt(i + offset);
				if (item == null) {
					item = inflater.inflate(
							LayoutIds.new_message_verifiedreceiverbar_item,
							root, false);
					newlyCreated = true;
				}
				TextView number = (TextView) item.findViewById(ViewIds.label);
				MessageThreadIcon icon = (MessageThreadIcon) item
						.findViewById(ViewIds.icon);
				number.setText(ContactsHelper.resolveDisplayName(this,
						list.get(i)));
				switch (kind) {
				case SMS:
					icon.setType(MessageThreadIcon.ThreadIconType.SINGLE_SMS);
					break;
				case INVALID:
					if (showInvalidIcon()) {
						icon.setImageDrawable(getInvalidIcon());
					}
					break;
				default:
					break;
				}
				onVerifiedItemBound(item, kind);
				if (newlyCreated) {
					root.addView(item);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// silently skip it
		}
	}

	/**
	 * Does nothing when the messageText field is empty; the field is filled by setValue and
	 * handleIntent, not read from the input view. The draft is stamped with the timer date if one
	 * is set, otherwise with the stored server time. It is handed to the object that
	 * createCrashSettings returns. Its conversation Uri and numbers are kept for sendOrFinish.
	 */
	private void sendSms(final String[] smsReceivers,
			final boolean smsIsPossible) {
		AppLogger.logVerbose("NewMessageLibActivity", "sendSMS() smsReceivers="
				+ smsReceivers);
		if (TextUtils.isEmpty(messageText)) {
			return;
		}
		deactivateSendButton();

		String senderNumber = preferences.getString("senderNumber", null);
		String receiverNumber = TextUtils.join(",", smsReceivers);
		long timestamp = timerDate == 0 ? ServerTime
				.getServerTimeFromPrefs(this) : timerDate;
		// Resetting here makes a scheduled time apply to one send only.
		if (timerDate != 0)
			timerDate = 0;
		SmsMultiRecipients message = new SmsMultiRecipients(
				Sms.SmsType.DRAFT, receiverNumber, senderNumber, timestamp,
				messageText);
		message.setRecommendation(getIntent().getBooleanExtra(recommendKey,
				false));
		message.setFromMe(true);
		message.setGroupMode(smsIsPossible);
		((SmsApplication) getApplication()).createCrashSettings().onMessage(this,
				message);
		if (!smsIsPossible) {
			Toast.makeText(
					this,
					StringResources.device_doesnot_support_sms_save,
					Toast.LENGTH_LONG).show();
		}

		savedUri = Uri.withAppendedPath(SmsQueries.conversationUri,
				String.valueOf(message.getThreadId(this)));
		lastUriString = savedUri.toString();
		savedNumbers = receiverNumber;
	}

	/**
	 * A null key listener and hidden cursor make the recommended text read-only.
	 */
	private void prepareForRecommendation(final CharSequence recommendation) {
		AppLogger.logVerbose("NewMessageLibActivity", "prepareForRecommendation()");
		messageInput.setText(recommendation);
		messageInput.setKeyListener(null);
		messageInput.setCursorVisible(false);
		messageInput.setScrollbarFadingEnabled(false);
		showRecommendationLabels();
		setSmsMode();
	}

	/**
	 * An unverified sender gets the NoSenderDialog; with no receivers nothing happens.
	 */
	private void sendMessage(final boolean allowSms) {
		if (!VerifiedNumbers.isSenderVerified(this)) {
			NoSenderDialog.newInstance().show(getSupportFragmentManager(), NoSenderDialog.TAG);
		} else {
			if (this.receivers.size() > 0) {
				CopyOnWriteArrayList<String> receivers = this.receivers;
				sendSms(receivers.toArray(new String[receivers.size()]),
						allowSms);
			}
		}
	}

	/**
	 * Sends to the numbers from numbersByKey instead of the receivers list.
	 */
	private void sendToJoined(final boolean smsIsPossible) {
		sendSms(TextUtils.split(joinNumbers(), ","), smsIsPossible);
	}

	/**
	 * Posts the enable only when the button is disabled, so repeated calls do not queue redundant
	 * tasks; the change happens later on the handler.
	 */
	final void activateSendButton() {
		if (!sendButton.isEnabled()) {
			AppLogger.logVerbose("NewMessageLibActivity", "activateSendButton()");
			handler.post(new EnableButtonTask(this));
		}
	}

	/**
	 * All three conditions must hold: at least one receiver, non-empty message text, and no
	 * invalid ranges.
	 */
	final boolean canSend() {
		return hasReceivers() && !TextUtils.isEmpty(messageInput.getText())
				&& invalidNumbers.size() == 0;
	}

	@Override
	public boolean usesServiceBroadcasts() {
		return true;
	}

	@Override
	protected boolean shouldShowHomeAsUp() {
		return true;
	}

	@Override
	protected boolean hasCapabilitiesMenu() {
		return true;
	}

	/**
	 * A sent broadcast falls through to sendOrFinish unless its state code is FAILED; a sending
	 * broadcast goes straight there. Any other action, such as the service response, is read as a
	 * result: 403 triggers handleRetry. A 2xx response either stores credentials for the
	 * authentication request or runs handleAuthResult for the number-check request; other 2xx
	 * types are ignored. Any other code shows an error when the error-context extra is non-empty,
	 * and a missing code reads as 0.
	 */
	@Override
	public void onAction(Context context, Intent intent) {
		super.onAction(context, intent);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if (AppConstants.getInstance().getSentAction().equals(action)) {
			int state = extras
					.getInt("BROADCAST_SMS_MESSAGE_SENT.SmsType");
			if (state == Sms.SmsType.FAILED.getCode()) {
				return;
			}
		} else if (!AppConstants.getInstance().getSendingAction().equals(action)) {
			String requestType = intent
					.getStringExtra("requestType");
			String requestContext = intent
					.getStringExtra("errorCodeXUI");
			String responseBody = intent
					.getStringExtra("responseBody");
			int errorCode = intent.getIntExtra(
					"errorCode", 0);

			AppLogger.logError("NewMessageLibActivity", "onReceive type " + requestContext
					+ " errorCode=" + errorCode + " action=" + requestType);

			if (errorCode == 403) {
				handleRetry();
				return;
			} else if (errorCode >= 200 && errorCode < 300) {
				if (SmsSendService.authenticationAction.equals(requestType)) {
					onCredentialsStored();
					return;
				}
				if (!LegacyNumberVerificationService.CHECK_ACTION.equals(requestType)) {
					return;
				}
				handleAuthResult(responseBody);
				return;
			} else if (!TextUtils.isEmpty(requestContext)) {
				showSendError(requestContext, responseBody);
			}
			return;
		}
		sendOrFinish();
	}

	/**
	 * Skipped while finishing. Both fields and pending picks are cleared before the thread is
	 * opened asynchronously; clearing the receiver field also fires its watcher.
	 */
	protected void launchThread(final Uri uri, final String[] receivers) {
		if (isFinishing())
			return;
		messageText = "";
		messageInput.setText("");
		pendingReceivers = "";
		receiverField.setText("");
		handler.post(new LaunchThreadRunnable(this, uri, receivers));
	}

	protected void onVerifiedItemBound(View itemView, ReceiverKind kind) {
		// to be overridden by sub classes
	}

	@Override
	public void setValue(String value) {
		// Cursor moves to the end; a null value would throw on length().
		messageText = value;
		messageInput.setText(messageText);
		messageInput.setSelection(value.length());
	}

	/**
	 * A known service error gives dialog 108 with its message. Unknown contexts are matched by
	 * substring in a fixed order: no payment, unknown billing account, free-limit errors (dialog
	 * 107 showing the response body), and otherwise the generic dialog 105. Dialogs 107 and 108
	 * are filled from the bundle in onCreateDialog and refreshed in onPrepareDialog.
	 */
	protected void showSendError(String requestContext, String responseBody) {
		ServiceError error = ServiceErrorFactory
				.findByName(requestContext);
		int dialogType = 0;
		Bundle params = null;
		if (error != ServiceErrors.undefinedError) {
			params = new Bundle();
			params.putString("title",
					getString(StringResources.sendError));
			params.putString("message",
					ServiceErrorFactory.getErrorMessageWithDefault(this,
							error, null).toString());
			dialogType = 108;
		} else {
			if (requestContext.contains("NO_VALID_PAYMENT_DEFINED")) {
				showNoPaymentDialog();
				return;
			} else if (requestContext.contains("BILLING_ACCOUNT_UNKNOWN_USER") ||
					requestContext.contains("BILLING_ACCOUNT_NOT_FOUND") ) {
				showBillingExhaustedDialog();
				return;
			} else if (requestContext.contains(ServiceErrors.BillingErrors.billingAccountLimitFree.name) ||
					requestContext.contains(ServiceErrors.BillingErrors.billingAccountLimitFreeHit.name)) {
				params = new Bundle();
				params.putString("title",
						getString(StringResources.service_error_title));
				params.putString("message", responseBody);
				dialogType = 107;
			} else {
				showSendErrorDialog();
				return;
			}
		}
		showDialog(dialogType, params);
	}

	@Override
	public void onActionsRegistered(List<String> actions) {
		super.onActionsRegistered(actions);
		// Only actions added here reach onAction.
		actions.add(AppConstants.getInstance().getSentAction());
		actions.add(AppConstants.getInstance().getSendingAction());
        actions.add(SmsSendService.responseAction);
	}

	@Deprecated
	protected void handleSmsAvailability(boolean smsIsAvailable) {
		if (!smsIsAvailable) {
			showDialog(4);
		} else {
			if (SmsUtils.isDefaultSmsApp(getApplicationContext())) {
				sendToJoined(true);
			} else if( AppConstants.getInstance().shouldShowOnboarding()) {
				sendToJoined(false);
			} else {
				Toast.makeText(this,
						StringResources.device_doesnot_support_sms,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Deprecated
	protected void handleAuthResult(String responseBody) {
		// Takes the text after the first "=": "x=false" passes true, "x=true" passes false. A body
		// without "=" throws ArrayIndexOutOfBoundsException.
		handleSmsAvailability(responseBody.split("=")[1].equals("false"));
	}

	/**
	 * A 2xx response whose requestType equals this service action leads to onCredentialsStored in
	 * onAction.
	 */
	void hideKeyboardAndStartSend() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(windowToken,
						InputMethodManager.HIDE_NOT_ALWAYS);
		startService(new Intent(
				SmsSendService.authenticationAction));
	}

	/**
	 * Posted at the current uptime, so the check runs on the next pass of the queue and replaces
	 * any still pending.
	 */
	protected void scheduleInvalidCheck() {
		handler.removeCallbacksAndMessages(invalidCheckToken);
		handler.postAtTime(new LinkMatchTask(this), invalidCheckToken, SystemClock.uptimeMillis());
	}

	/**
	 * Shows progress at most once per 700 ms. If the last one appeared at 1000 ms and the next
	 * call comes at 1300 ms, the 300 ms gap is too short, so message 1 is re-queued 700 ms later.
	 * Message 1 is removed first in both branches.
	 */
	protected void showProgressThrottled() {
		handler.removeMessages(1);
		if (System.currentTimeMillis() - lastProgressTime > 700) {
			lastProgressTime = System.currentTimeMillis();
			handler.post(new ShowProgressRunnable(this));
			handler.sendEmptyMessage(3);
		} else {
			handler.sendEmptyMessageDelayed(1, 700);
		}
	}

	/**
	 * Mirror of activateSendButton: posts only when currently enabled.
	 */
	void deactivateSendButton() {
		if (sendButton.isEnabled()) {
			AppLogger.logVerbose("NewMessageLibActivity", "deactivateSendButton()");
			handler.post(new DisableButtonTask(this));
		}
	}

	protected void setActivityClass(Intent intent) {
		intent.setClass(this, getConfig().getActivityClass());
	}

	/**
	 * Default has no icon; subclasses that return true from showInvalidIcon supply one here.
	 */
	protected Drawable getInvalidIcon() {
		return null;
	}

	@Override
	public final String getValue() {
		return messageInput.getText().toString();
	}

	/**
	 * Attached to the receiver field. Each change restarts a 50 ms debounce of message 5 and posts
	 * a task with a snapshot of the text, unless suppressed.
	 */
	class MessageTextWatcher implements TextWatcher {
		final AbstractNewMessageActivity owner = AbstractNewMessageActivity.this;
		private boolean suppressed = false;

		public void suppress() {
			suppressed = true;
		}

		@Override
		public void afterTextChanged(Editable text) {
			if (suppressed) {
				return;
			}
			String input = text.toString();
			handler.post(new ReceiverWatcherTask(this, input));
			handler.removeMessages(5);
			handler.sendEmptyMessageDelayed(5, 50);

		}

		public void unsuppress() {
			suppressed = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every change, even while suppressed.
			stepListener.onPrevious();
		}
	}

	protected void setWidgetClass(Intent intent) {
		intent.setClass(this, getConfig().getWidgetClass());
	}

	/**
	 * Matches from the latest parse; their start and end offsets drive showVerifiedNumbers.
	 */
	HashSet<PhoneNumberMatch> verifiedNumbers;

	protected void handleRetry() {
		if (badLoginPending) {
			showBadLoginDialog();
		}
	}

	protected void setSyncClass(Intent intent) {
		intent.setClass(this, getConfig().getSyncClass());
	}

	protected void onCredentialsStored() {
		// Stores the username and password fields, then refreshes capabilities.
		CredentialLocker.storeCredentials(this, username, password);
		startCapabilitiesRefresh();
	}

	protected boolean allowsMultipleReceivers() {
		return true;
	}

	protected boolean startsWithRecipientPicker() {
		return false;
	}

	protected boolean showTimerButton() {
		return true;
	}

	protected boolean showInvalidIcon() {
		return false;
	}

	protected void onReceiversChanged() {
	}

	/**
	 * Picked numbers not yet merged into the receiver field; checkReceiversFromNewAndExisting
	 * consumes them.
	 */
	private String pendingReceivers = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Timer picker: OK stores the returned date, and any other result clears it.
		if (requestCode == 2) {
			timerDate = (resultCode == RESULT_OK) ? data.getLongExtra(
					timerDateKey, 0) : 0;
		}
		// Contact picker. In multi mode, pending "A, " plus a selection of [B, C] gives "B, C, ",
		// then "A, , B, C, ", which normalizeCsv later tidies. A non-OK result resets pending to
		// "" and drops earlier picks.
		if (requestCode == 3) {
			String receiverNumbers = "";
			if (resultCode == RESULT_OK) {
				receiverNumbers = TextUtils.join(", ",
						data.getStringArrayExtra("selected_numbers"));
				if (allowsMultipleReceivers()) {
					receiverNumbers = receiverNumbers + ", ";
					if (!TextUtils.isEmpty(pendingReceivers)) {
						receiverNumbers = pendingReceivers + ", " + receiverNumbers;
					}
				}
			}
			pendingReceivers = receiverNumbers;
		}
	}

	@Override
	public void onBackPressed() {
		// Non-empty text asks for confirmation through dialog 106 instead of leaving.
		if (!TextUtils.isEmpty(messageInput.getText().toString())) {
			showDialog(106);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		if (!showTimerButton()) {
			View timerButton = findViewById(ViewIds.timerButton);
			if (timerButton != null) {
				timerButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The recipient picker opens only on a fresh start that brings no numbers, meaning neither an
	 * smsto: Uri nor the contact extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean fromSmsTo = getIntent().getDataString() != null && getIntent().getDataString().startsWith("smsto:");
		boolean fromContactPicker = getIntent().hasExtra("IReceiverInfo.NUMBERS");

		if (startsWithRecipientPicker() && savedInstanceState == null && !fromContactPicker && !fromSmsTo) {
			chooseRecipient();
		}

		inflater = LayoutInflater.from(this);
		// Handler and collections must exist before the listeners are attached and before
		// handleIntent sets text, because text changes post to the handler.
		handler = new Handler(handlerCallback);
		preferences = getSharedPreferences("preferences", 0);
		Resources resources = getResources();
		textErrorColor = resources.getColor(ColorIds.text_input_error);
		whiteColor = resources.getColor(android.R.color.white);
		numberBackgroundColor = resources
				.getColor(ColorIds.text_background_number_sms);
		lightGreyColor = resources
				.getColor(ColorIds.text_lightGrey_halftrans);
		blackColor = resources.getColor(android.R.color.black);

		spans = new ArrayList<Object>();
		verifiedNumbers = new HashSet<PhoneNumberMatch>();
		invalidNumbers = new HashSet<MatchResult>();
		numbersToCheck = new CopyOnWriteArraySet<String>();
		receivers = new CopyOnWriteArrayList<String>();

		messageTextWatcher = new MessageTextWatcher();
		addContactButton = (Button) findViewById(ViewIds.add_contact);
		sendButton = (TwoDrawablesButton) findViewById(ViewIds.buttonSend);
		charsLeftView = (TextView) findViewById(ViewIds.charsLeft);
		messagesNeededView = (TextView) findViewById(ViewIds.messages_needed);
		messageInput = (EditText) findViewById(ViewIds.message_input);
		receiverField = (MultiAutoCompleteTextView) findViewById(ViewIds.message_receiver);
		lengthCounter = new SmsLengthCounter(this, this, charsLeftView,
				messagesNeededView, stepListener);

		receiverField.setThreshold(1);
		receiverField.setFocusable(true);
		receiverField.setOnFocusChangeListener(focusListener);
		receiverField.setAdapter(new SuggestionCursorAdapter(this));
		receiverField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		receiverField.setOnEditorActionListener(this);
		receiverField.addTextChangedListener(messageTextWatcher);
		addContactButton.setOnClickListener(new HideKeyboardClickListener(this));

		timerButton = (ImageButton) findViewById(ViewIds.timerButton);
		if (timerButton != null && showTimerButton()) {
			timerButton.setOnClickListener(new SendButtonListener(this));
		}

		sendButton.setOnClickListener(new SubmitClickListener(this));

		setupEmpty();
		regionCode = preferences.getString("region_code", AppConstants
				.getInstance().getCountryCode());
		receiverField.requestFocus();
		// setSmsMode runs before handleIntent so the counter sees the initial text; the
		// recommendation runs last and overrides the message text.
		setSmsMode();
		handleIntent();
		try {
			if (isRecommendation()) {
				CharSequence recommendation = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
				prepareForRecommendation(recommendation);
			}
		} catch (NullPointerException nex) {
		}
	}

	/**
	 * Bare ids give managed dialogs. 104 returns a progress dialog directly, and 103 and unknown
	 * ids produce an empty alert. For 6, the later setTitle and setPositiveButton calls replace
	 * the earlier ones, so the shown dialog uses the notAuthenticated title and
	 * SaveNameClickListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 4: {
			handler.sendEmptyMessage(6);
			builder.setTitle(StringResources.current_number_not_verified_title);
			builder.setMessage(StringResources.current_number_not_verified_msg);
			builder.setPositiveButton(StringResources.ok,
					new ClearSenderClickListener(this));
			break;
		}
		case 104: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle("Lade Kontaktdaten");
			progress.setMessage("Bitte gedulden Sie sich einige Sekunden, bis Ihre Kontaktdaten geladen sind");
			return progress;
		}
		case 6: {
			builder.setTitle(StringResources.newmessage_bad_login_title);
			builder.setMessage(getString(StringResources.newmessage_bad_login_message));
			builder.setPositiveButton(getString(StringResources.ok),
					new FinishOnClickListener(this));
			View loginBox = LayoutInflater.from(getDialogContext()).inflate(
					LayoutIds.credentials, null);
			final EditText username = (EditText) loginBox
					.findViewById(ViewIds.email_input);
			final EditText password = (EditText) loginBox
					.findViewById(ViewIds.password_input);
			password.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					windowToken = v.getWindowToken();
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
				}
			});
			builder.setTitle(StringResources.notAuthenticated)
					.setNegativeButton(StringResources.cancel,
							new CloseClickListener(this))
					.setPositiveButton(StringResources.ok,
							new SaveNameClickListener(this,
									username, password));
			builder.setView(loginBox);
			break;
		}
		case 106: {
			builder.setTitle(StringResources.areyousure);
			builder.setMessage(StringResources.newmessage_continue_discards_message);
			builder.setPositiveButton(StringResources.yes, new ConfirmExitListener(this));
			builder.setNegativeButton(StringResources.no, null);
			break;
		}
		case 105: {
			builder.setTitle(StringResources.newmessage_error_sending_title);
			builder.setMessage(getString(StringResources.newmessage_error_sending_message));
			builder.setPositiveButton(getString(StringResources.ok),
					new ActionClickListener(this));
			break;
		}
		case 103: {
			break;
		}
		case 1000: {
            DialogHelper.setupNoNetworkDialog(builder);
			break;
		}
		case 3: {
			builder.setTitle(StringResources.newmessage_billing_account_exhausted_title);
			builder.setMessage(getString(StringResources.newmessage_billing_account_exhausted_message));
			builder.setPositiveButton(getString(StringResources.ok),
					new DismissActionClickListener(this));
			break;
		}
		default: {
			break;
		}
		}
		dialog = builder.create();
		return dialog;
	}

	/**
	 * Bundle-driven dialogs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle params) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 2: {
			DialogHelper.setupDialogFromBundle(builder, params);
			break;
		}
		case 107: {
			DialogHelper.setupDialogFromBundle(builder, params);
			builder.setPositiveButton(StringResources.ok,
					new FinishClickListener(this));
			break;
		}
		case 108: {
			DialogHelper.setupDialogFromBundle(builder, params);
			builder.setPositiveButton(StringResources.ok,
					new ConfirmActionClickListener(this));
			break;
		}
		default: {
			return super.onCreateDialog(id, params);
		}
		}
		dialog = builder.create();
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.new_message, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to default handling.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			navigateUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Pairs with registration in onResume, so the accelerometer is only read while the screen
        // is in front.
        sm.unregisterListener(shakeDetector);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle params) {
	    // Managed dialogs are cached per id, so the bundle is reapplied each time they show.
	    switch (id) {
	        case 2:
	        case 107:
	        case 108: {
	            DialogHelper.applyBundleToDialog((AlertDialog) dialog,
	                    params);
	            break;
	        }
	        default: {
	            super.onPrepareDialog(id, dialog, params);
	            break;
	        }
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored numbers are promoted on the next checkReceiversFromNew.
		if (savedInstanceState.containsKey("NewMessageLibActivity:state")) {
			Bundle state = savedInstanceState.getBundle("NewMessageLibActivity:state");
			String[] numbers = state.getStringArray("numbersToCheck");
			for (int i = 0; i < numbers.length; i++) {
				numbersToCheck.add(numbers[i]);
			}
		}

	}

	@Override
	protected void onResume() {
        super.onResume();
        // A fresh detector is built on each resume. The timer icon shows whether a time is set.
        ShakeTrigger trigger = presenterFactory.createPresenter(this);
        shakeDetector = new ShakeDetector(trigger);
        registerShakeListener();
        handler.sendEmptyMessage(1);
        ImageButton timerButton = (ImageButton) findViewById(ViewIds.timerButton);
        timerButton
                .setImageDrawable((timerDate == 0 ? getResources().getDrawable(
                        DrawableIds.timer_inactive) : getResources()
                        .getDrawable(DrawableIds.timer_set)));
        registerShakeListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = new Bundle();
		state.putStringArray("numbersToCheck",
				numbersToCheck.toArray(new String[numbersToCheck.size()]));
		outState.putBundle("NewMessageLibActivity:state", state);
	}

	/**
	 * Ignored while the button is disabled. If this app is the default, it sends; with no default
	 * package, it saves only when onboarding applies, else shows a toast. Otherwise it shows a
	 * non-cancelable DefaultSmsAppDialog, and the tag lookup prevents a second copy; nothing is
	 * sent in that branch.
	 */
	protected void onSendClicked() {
		if (!sendButton.isEnabled()) {
			return;
		}
		if( SmsUtils.isDefaultSmsApp(getApplicationContext())) {
			sendMessage(true);
		} else {
			if(Telephony.Sms.getDefaultSmsPackage(this) == null) {
				// no default SMS app on this device
				if( AppConstants.getInstance().shouldShowOnboarding()) {
					sendMessage(false);
				} else {
					Toast.makeText(this,
						StringResources.device_doesnot_support_sms,
						Toast.LENGTH_LONG).show();
				}
				return;
			}

			final FragmentManager manager = getSupportFragmentManager();
			if( manager.findFragmentByTag(DefaultSmsAppDialog.TAG) == null) {
				final DialogFragment dialog = DefaultSmsAppDialog.newDefaultInstance();
				dialog.setCancelable(false);
				final FragmentTransaction trans = manager.beginTransaction();
				trans.add(dialog, DefaultSmsAppDialog.TAG);
				trans.commit();
			}
		}
	}

    /**
     * Creates the detector on demand if onResume has not, and samples at the UI rate.
     */
    void registerShakeListener() {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (shakeDetector == null) {
            ShakeTrigger trigger = presenterFactory.createPresenter(this);
            shakeDetector = new ShakeDetector(trigger);
        }
        sm.registerListener(shakeDetector, sensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    public void clearTimer() {
        timerDate = 0;
    }

	/**
	 * An existing time is passed as "DATE"; request code 2 returns to the timer branch of
	 * onActivityResult.
	 */
	protected void openTimerPicker() {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		if (0 != timerDate) {
			b.putLong("DATE", timerDate);
			intent.putExtras(b);
		}
		setActivityClass(intent);
		startActivityForResult(intent, 2);
	}

	@Deprecated
	void showBadLoginDialog() {
		showDialog(6);
	}

	/**
	 * With a saved conversation and numbers it opens that thread; otherwise it closes the screen.
	 */
	protected void sendOrFinish() {
		if (savedUri != null && !TextUtils.isEmpty(savedNumbers)) {
			launchThread(savedUri, TextUtils.split(savedNumbers, ","));
		} else {
			finish();
		}
	}

	/**
	 * A data Uri has "smsto:" and "sms:" stripped and is percent-decoded, so "smsto:%2B4930123"
	 * becomes "+4930123". Without stored credentials it starts the wizard with this intent as the
	 * finish intent and finishes. Exceptions in that block are swallowed. The extras step still
	 * runs afterwards and fills the message and the comma-joined receivers.
	 */
	protected void handleIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra(resetTimerKey, false)) {
				clearTimer();
			}
			try {
				String dataString = intent.getDataString();
				if (!TextUtils.isEmpty(dataString)) {
					AppConstants.getInstance().setConfigured(false);
					dataString = dataString.replace("smsto:", "");
					dataString = dataString.replace("sms:", "");
					dataString = Uri.decode(dataString);
					receiverField.setText(dataString);
					if (!CredentialLocker.hasCredentials(this)) {
						Intent newIntent = new Intent(
								WizardStarterActivity.START_WIZARDS_ACTION);
						newIntent.putExtra(WizardStarterActivity.ACTION_ABORT, "");
						newIntent.putExtra(WizardStarterActivity.EXTRA_FINISH, getClass()
                                .getName());
						newIntent.putExtra(WizardStarterActivity.EXTRA_FINISH_INTENT, getIntent());
						setSyncClass(newIntent);
						startActivity(newIntent);
						finish();
					} else{
						CredentialLocker.loadCredentials(this); 
						startCapabilitiesRefresh();
					}
					HomeOverviewActivity.forceQuit = false;
					badLoginPending = true;
				}
			} catch (Exception e) {
			}
		}
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			messageText = extras.getString("MESSAGE");
			if (messageText == null) {
				messageText = "";
			}
			messageInput.setText(messageText);
			messageInput.setSelection(messageText.length());
			final String[] receivers = extras
					.getStringArray("IReceiverInfo.NUMBERS");
			if (receivers != null) {
				receiverField.setText(TextUtils.join(", ", receivers));
			}
		}
	}

	/**
	 * Built and shown directly rather than by id, so onCreateDialog and onPrepareDialog play no
	 * part.
	 */
	void showNoPaymentDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog
				.setTitle(StringResources.newmessage_no_valid_payment_title);
		alertDialog.setMessage(getString(StringResources.newmessage_no_valid_payment_message));
		alertDialog.setButton(getString(StringResources.ok),
				new NewMessageNoOpDialogListener(this));
		alertDialog.show();
	}

	@Deprecated
	void showSendErrorDialog() {
		showDialog(105);
	}

	@Override
	protected int getLayoutResId() {
		return LayoutIds.new_message;
	}
}
