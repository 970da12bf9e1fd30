/*
 * Drives the screen for writing and sending one SMS to one or more receivers. Receiver text is
 * parsed with libphonenumber into E.164 numbers that move from numbersToCheck into
 * messageReceivers through a chain of Handler messages on the main looper. Matches are then
 * coloured with spans and shown as items in a verified receiver bar. The body is watched by an
 * SmsTextWatcher that copies it into newMessageText only while it is under the length limit. The
 * send button is enabled only when there is at least one receiver, a non-empty body and no invalid
 * number. Sending checks the default SMS app and the verified sender number, then hands an
 * SMSMultiRecipients to the application's sender; a sent or sending broadcast opens the
 * conversation and finishes the activity.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.sydevia.mobile.android.smslib.fragments.DefaultSmsAppDialog;
import de.sydevia.mobile.android.smslib.fragments.MissingSenderNumberDialog;
import de.sydevia.mobile.android.smslib.model.Phone;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.model.SMSMultiRecipients;
import de.sydevia.mobile.android.smslib.provider.PhonenumberAutoCompleteCursorAdapter;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.AbstractTextLengthWatcher;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.SmsTextWatcher;
import de.sydevia.mobile.android.smslib.util.StringUtils;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.DialogHelper;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses must supply getMessagePriceInfo and may override the protected hooks, such as
 * isAllowMultiRecipients, isChooseContactImmediately, isFeatureSendLaterEnabled and the on...
 * start methods, to change the behaviour.
 */
public abstract class NewMessageLibActivity extends LibActivity implements
		IMessageAccess, TextView.OnEditorActionListener, IReceiverInfo,
		SmsTextWatcher.IMessagePriceInfo {

	/**
	 * Chooses the icon that updateReceiversInVerifiedBar sets on a bar item: SMS for accepted
	 * receivers, INVALID for numbers that failed the span check.
	 */
	protected enum VerifiedReceiverType {
		SMS, INVALID
	}

	private static final String TAG = "NewMessageLibActivity";

	/**
	 * On each receiver edit it posts a fresh parse of the text and schedules a debounced recheck.
	 * It is switched off while MESSAGE_CHECK_RECEIVERS_START runs and switched on again at the end
	 * of checkReceiversFinished, so edits made by the check itself do not queue more checks.
	 */
	private class ReceiverTextWatcher implements TextWatcher {
		/** Set while the receivers are being checked */
		private boolean isDisabled = false;

		public ReceiverTextWatcher() {
		}

		public void disable() {
			isDisabled = true;
		}

		public void enable() {
			isDisabled = false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!isDisabled) {
				// The text is copied to a String now, so the posted runnable parses a snapshot.
				// Match offsets refer to that snapshot, which is why the span-marking methods
				// catch IndexOutOfBoundsException.
				final String newText = s.toString();

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Iterable<PhoneNumberMatch> matches = PhoneNumberUtil
									.getInstance().findNumbers(newText,
											defaultRegion);

							// The match set is rebuilt from scratch on every edit, so each number
							// still in the text is queued again. numbersToCheck is a set, so a
							// repeated number string is stored once.
							matchedPhoneNumbers.clear();
							for (PhoneNumberMatch phoneNumberMatch : matches) {
								if (matchedPhoneNumbers.add(phoneNumberMatch)) {
									numbersToCheck.add(Phone.getNumberE164(phoneNumberMatch.number()));
								}
							}

							// Old invalid matches point into text that has changed, so they are
							// dropped here. checkInvalidNumbers fills them again on focus loss or
							// when send is clicked.
							matchedInvalidNumbers.clear();

							handler.sendEmptyMessage(MESSAGE_CHECK_RECEIVERS_FROM_INPUT);
						} catch (Exception e) {
							Log.e(TAG, "error in receiverWatcher", e);
						}
					}
				});

				// Removing before sending debounces the recheck: a burst of keystrokes leaves one
				// delayed check 50 ms after the last one. Like the immediate message, it ends in
				// checkReceiversFromNew.
				handler.removeMessages(MESSAGE_CHECK_RECEIVERS_FROM_INPUT_DELAYED);
				handler.sendEmptyMessageDelayed(
						MESSAGE_CHECK_RECEIVERS_FROM_INPUT_DELAYED,
						RECEIVER_CHECK_INPUT_DELAYED);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Receiver edits also refresh newMessageText from the body, unless it is over the
			// limit, and re-evaluate the send button.
			if (SmsTextWatcher.isMessageBelowLimit(editTextMessage.getText())) {
				textWatcherHandler.onAcceptLength();
			} else {
				textWatcherHandler.onDeclineLength();
			}
		}
	}

	public static final String ACTION_SEND = "android.intent.action.SEND";
	public static final String EXTRA_ACTION = "ACTION";
	public static final String EXTRA_MESSAGE = "MESSAGE";
	public static final String EXTRA_NAME = "NAME";
	public static final String EXTRA_NUMBER = "NUMBER";
	/**
	 * These four keys stay null until initConstants runs, which the no-argument constructor does.
	 * Each is the ApplicationConstants intent extra base plus a suffix.
	 */
	public static String EXTRA_DONT_SHOW_THREAD_AFTER_SENT;
	public static String EXTRA_RESET_TIMER;
	public static String EXTRA_RECOMMEND;
	public static String EXTRA_TIMER_DATE;
	private static final String STATE = "NewMessageLibActivity:state";
	/**
	 * Dialog ids for the managed showDialog API. The three SERVICE_ERROR ids take a Bundle and are
	 * built in onCreateDialog(int, Bundle); the others are built in onCreateDialog(int), and 1000
	 * is used for the no-network dialog.
	 */
	private static final int DIALOG_SERVICE_ERROR = 2;
	private static final int DIALOG_BILLING_ACCOUNT_EXHAUSTED = 3;
	private static final int DIALOG_NUMBER_NOT_VERIFIED = 4;
	private static final int DIALOG_NO_RECIPIENTS = 5;
	private static final int DIALOG_GMX_AUTHERROR = 6;
	private static final int DIALOG_TIMER = 101;
	private static final int DIALOG_GMX_CREDENTIALS = 103;
	private static final int DIALOG_PROGRESS = 104;
	private static final int DIALOG_SEND_ERROR = 105;
	private static final int DIALOG_CANCEL_NEW_MESSAGE = 106;
	private static final int DIALOG_SERVICE_ERROR_FINISH_THEN = 107;
	private static final int DIALOG_SERVICE_ERROR_THREAD_THEN = 108;
	private static final int MENU_HELP = 100;
	private static final int MENU_SETTINGS = 101;
	private static final String WAKE_LOCK_TAG = "NewMessageSending";
	/**
	 * Message codes dispatched by handerCallback. FROM_INPUT and FROM_INPUT_DELAYED are separate
	 * codes, so the debounced one can be cancelled without touching the immediate one.
	 */
	private static final int MESSAGE_CHECK_RECEIVERS = 1;
	private static final int MESSAGE_CHECK_RECEIVERS_START = 2;
	private static final int MESSAGE_CHECK_RECEIVERS_FINISHED = 3;
	private static final int MESSAGE_CHECK_RECEIVERS_FROM_INPUT = 4;
	private static final int MESSAGE_CHECK_RECEIVERS_FROM_INPUT_DELAYED = 5;
	private static final int MESSAGE_UPDATE_SEND_BUTTON = 6;
	/**
	 * Minimum gap in ms between two runs of checkReceiversStart. RECEIVER_CHECK_INPUT_DELAYED is
	 * both the input debounce and the delay before span and bar redraws.
	 */
	private static final int RECEIVER_CHECK_WAIT_BETWEEN = 700;
	private static final int RECEIVER_CHECK_INPUT_DELAYED = 50;
	private static final int REQUEST_DATE_PICKER = 2;
	private static final int REQUEST_CONTACT_SELECTION = 3;
	private static final String STATE_NUMBERS_TO_CHECK = "numbersToCheck";
	private static final String STATE_CHECKED_NUMBERS_CACHE = "checkedReceivers";

	/**
	 * Factory for the ShakeGestureApi that backs PredefinedMessageShaker.
	 */
	private final ISystemContext mSystemContext;

	private Hashtable<String, String> receivers_seperate;

	private Uri sentSmsThreadUri;
	private String sentSmsReceivers;
	private int colorTxtError;
	private int colorTxtWhite;
	private int colorTxtException;
	private int colorTxtSms;
	private int colorTxtBlack;
	private LayoutInflater inflater;
	private EditText editTextMessage;
	private Button buttonAddContact;
	private TwoDrawablesButton buttonSend;
	private ImageButton buttonTimer;
	private SmsTextWatcher smsMessageWatcher;
	private TextView textCharsLeft;
	private TextView textMessagesNeeded;
	private MultiAutoCompleteTextView editTextMessageReceiver;
	private Handler handler;
	/**
	 * E.164 numbers found in the receiver text that have not yet been moved into messageReceivers.
	 * It is saved and restored across activity recreation.
	 */
	private Set<String> numbersToCheck;
	/**
	 * The receivers the message is actually sent to. It is rebuilt by checkReceiversFromNew and
	 * read by the send path, the send-button check and the verified bar.
	 */
	private CopyOnWriteArrayList<String> messageReceivers;
	private boolean finishAfterSendErrorDialog;
	private String thread_id = "";
	/**
	 * Body that will be sent. It is set only while the body is within the SMS limit and emptied
	 * otherwise, so sendSMS does nothing for an over-long body.
	 */
	private String newMessageText = "";
	private SharedPreferences settings;
	private String new_gmx_username;
	private String new_gmx_password;
	private PredefinedMessageShaker myPredefinedMessageShaker;
	private int no_messages_needed = 0;
	/** Set when started with an sms: or smsto: data uri */
	private boolean isLaunchedExternally = false;
	private Bitmap iconSms;
	private IBinder window_token;
	/**
	 * Scheduled send time in ms, where 0 means send now. sendSMS uses it once and resets it to 0.
	 */
	private long timerDate = 0;
	/**
	 * Numbers returned by the contact picker. They are merged into the receiver field on the next
	 * MESSAGE_CHECK_RECEIVERS, which onResume sends after onActivityResult has stored them.
	 */
	private String selectedReceivers = "";
	private boolean showingSendErrorDialog;
	private long lastCheckReceivers;
	/**
	 * Every span currently set on the receiver text, so the next redraw can remove them before
	 * marking again.
	 */
	private ArrayList<Object> receiverSpannables;
	private final Pattern numbersSplitPattern = Pattern
			.compile("([+0-9]+)");
	/** Contains all recognized full number strings entered */
	private HashSet<PhoneNumberMatch> matchedPhoneNumbers;
	private HashSet<MatchResult> matchedInvalidNumbers;
	private ReceiverTextWatcher receiverWatcher;
	private String defaultRegion;

	/**
	 * Used as Handler tokens, so removeCallbacksAndMessages with a token cancels a pending run of
	 * the same update and repeated calls collapse into one.
	 */
	private final String handlerTokenUpdateReceiverSpannables = "updateReceiverSpannables";
	private final String handlerTokenUpdateVerifiedReceiverBar = "updateVerifiedReceiverBar";
	private final String handlerTokenCheckInvalidNumbers = "checkInvalidNumbers";
	/**
	 * Called by SmsTextWatcher and by ReceiverTextWatcher.onTextChanged. Accept copies the body
	 * into newMessageText and decline empties it. Both then re-evaluate the send button, and the
	 * remove-then-send keeps at most one such message pending.
	 */
	private AbstractTextLengthWatcher.WatchResultHandler textWatcherHandler = new AbstractTextLengthWatcher.WatchResultHandler() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * de.sydevia.mobile.android.smslib.util.AbstractTextLengthWatcher
		 * .WatchResultHandler#onDeclineLength()
		 */
		@Override
		public void onDeclineLength() {
			newMessageText = "";
			handler.removeMessages(MESSAGE_UPDATE_SEND_BUTTON);
			handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * de.sydevia.mobile.android.smslib.util.AbstractTextLengthWatcher
		 * .WatchResultHandler#onAcceptLength()
		 */
		@Override
		public void onAcceptLength() {
			newMessageText = editTextMessage.getText().toString();
			handler.removeMessages(MESSAGE_UPDATE_SEND_BUTTON);
			handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
		}
	};

	/**
	 * Invalid-number detection runs only here, when the receiver field loses focus, and on a send
	 * click, not on every keystroke.
	 */
	private View.OnFocusChangeListener receiverFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				checkInvalidNumbers();
				updateReceiverSpannables();
				updateVerifiedReceiverBar();
			}
		}
	};

	/**
	 * Runs on the main looper, so the state it touches is changed from one thread, except in
	 * checkReceiversStart. It returns false for unknown codes so the Handler can fall back to its
	 * own handling.
	 */
	private final Handler.Callback handerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CHECK_RECEIVERS:
				checkReceiversFromNewAndExisting();
				break;
			case MESSAGE_CHECK_RECEIVERS_START:
				// The watcher is disabled before the worker thread starts. checkReceiversFinished
				// enables it again after the results are applied.
				receiverWatcher.disable();
				new Thread(new Runnable() {
					@Override
					public void run() {
						checkReceiversStart();
					}
				}).start();
				break;
			case MESSAGE_CHECK_RECEIVERS_FINISHED:
				checkReceiversFinished();
				break;
			case MESSAGE_CHECK_RECEIVERS_FROM_INPUT:
			case MESSAGE_CHECK_RECEIVERS_FROM_INPUT_DELAYED:
				checkReceiversFromNew();
				break;
			case MESSAGE_UPDATE_SEND_BUTTON:
				// canEnableSendButton decides whether the button is enabled; both branches post
				// the change rather than apply it at once.
				if (canEnableSendButton()) {
					activateSendButton();
				} else {
					deactivateSendButton();
				}
				updateManagedActionBarItems();
				break;
			default:
				return false;
			}
			return true;
		}
	};

	/**
	 * Lets a caller inject the ISystemContext that createShakeGestureApi is called on.
	 */
	public NewMessageLibActivity(ISystemContext aContext) {
		mSystemContext = aContext;
	}

	/**
	 * Uses the application context and fills the EXTRA_* keys, so they are set before onCreate and
	 * showNewMessage read them.
	 */
	public NewMessageLibActivity() {
		this(SmsLibApplication.context);

		initConstants();
	}

	public static void initConstants() {
		ApplicationConstants appConst = ApplicationConstants.getInstance();
		EXTRA_DONT_SHOW_THREAD_AFTER_SENT = appConst.getIntentExtraBase() + "NewMessageLibActivity.DontShowThreadAfterSent";
		EXTRA_RESET_TIMER = appConst.getIntentExtraBase() + "RESET_TIMER";
		EXTRA_RECOMMEND= appConst.getIntentExtraBase() + "RECOMMEND";
		EXTRA_TIMER_DATE= appConst.getIntentExtraBase() + "TIMER_DATE";
	}

	/**
	 * Returns the field text even when it is over the limit, unlike newMessageText.
	 */
	@Override
	public final String getMessageText() {
		return editTextMessage.getText().toString();
	}

	/* (non-Javadoc)
	 * @see de.sydevia.mobile.android.smslib.app.IMessageAccess#setMessageText(java.lang.String)
	 */
	@Override
	public void setMessageText(String aMessageText) {
		// newMessageText is assigned before setText because setText fires the body watcher, which
		// may overwrite it; for example, it is emptied if the text is over the limit. aMessageText
		// must not be null, and the cursor is placed at its end.
		newMessageText = aMessageText;
		editTextMessage.setText(newMessageText);
		editTextMessage.setSelection(aMessageText.length());
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.new_message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The contact picker opens straight away only on first creation, only when the subclass
		// asks for it, and only when neither IReceiverInfo.NUMBERS extras nor an smsto: URI
		// already name receivers. It merely starts an activity for result, so it may run before
		// the views are found.
		boolean startedViaSmsTo = false;		
		if (getIntent().getDataString() != null)
			startedViaSmsTo = getIntent().getDataString().startsWith("smsto:");
		boolean hasReceiversSetup = getIntent().hasExtra("IReceiverInfo.NUMBERS");
		if (isChooseContactImmediately()
				&& savedInstanceState ==  null
				&& !hasReceiversSetup
				&& !startedViaSmsTo)
			clickOnAddContact();

		inflater = LayoutInflater.from(this);
		// The handler must exist before any watcher is attached, because every watcher posts to
		// it.
		handler = new Handler(handerCallback);
		settings = getSharedPreferences("preferences", 0);
		colorTxtError = getResources().getColor(
				R.color.text_input_error);
		colorTxtWhite = getResources().getColor(
				android.R.color.white);
		colorTxtSms = getResources().getColor(
				R.color.text_background_number_sms);
		colorTxtException = getResources().getColor(
				R.color.text_lightGrey_halftrans);
		colorTxtBlack = getResources().getColor(android.R.color.black);
		// These collections are created before receiverWatcher is attached, because setText in
		// showNewMessage fires the watcher at once.
		receiverSpannables = new ArrayList<Object>();
		matchedPhoneNumbers = new HashSet<PhoneNumberMatch>();
		matchedInvalidNumbers = new HashSet<MatchResult>();
		numbersToCheck = new CopyOnWriteArraySet<String>();
		messageReceivers = new CopyOnWriteArrayList<String>();
		receiverWatcher = new ReceiverTextWatcher();

		buttonAddContact = (Button) findViewById(R.id.add_contact);
		buttonSend = (TwoDrawablesButton) findViewById(R.id.buttonSend);
		textCharsLeft = (TextView) findViewById(R.id.charsLeft);
		textMessagesNeeded = (TextView) findViewById(R.id.messages_needed);
		editTextMessage = (EditText) findViewById(R.id.message_input);
		editTextMessageReceiver = (MultiAutoCompleteTextView) findViewById(R.id.message_receiver);
		smsMessageWatcher = new SmsTextWatcher(this, this,
				textCharsLeft, textMessagesNeeded, textWatcherHandler);
		// Suggestions appear after one typed character. CommaTokenizer splits entries at commas,
		// matching the ", " joins used elsewhere for receiver lists.
		editTextMessageReceiver.setThreshold(1);
		editTextMessageReceiver.setFocusable(true);
		editTextMessageReceiver
				.setOnFocusChangeListener(receiverFocusChangeListener);
		editTextMessageReceiver.setAdapter(new PhonenumberAutoCompleteCursorAdapter(this));
		editTextMessageReceiver.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		editTextMessageReceiver.setOnEditorActionListener(this);
		editTextMessageReceiver.addTextChangedListener(receiverWatcher);

		buttonAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) NewMessageLibActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// hide the softkeyboard
				inputManager.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// call the contacts-selection-activity
				clickOnAddContact();
			}
		});

		buttonTimer = (ImageButton) findViewById(R.id.timerButton);
		if (buttonTimer != null && isFeatureSendLaterEnabled()) {
			buttonTimer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
		}

		buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// deactivateSendButton only posts the change, so buttonSend.isEnabled() still
				// reads true inside onClickSendButton and the send goes ahead. checkInvalidNumbers
				// and the span update are also posted, so they run after this click handler
				// returns.
				if (buttonSend.isEnabled()) {
					InputMethodManager inputManager = (InputMethodManager) NewMessageLibActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					// hide the softkeyboard
					inputManager.hideSoftInputFromWindow(v.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					deactivateSendButton();
					checkInvalidNumbers();
					updateReceiverSpannables();
					onClickSendButton();
				}
			}
		});

		prepareServices();

		// Region used by libphonenumber for numbers typed without a country code. The
		// "region_code" preference overrides the application default.
		defaultRegion = settings.getString("region_code", ApplicationConstants.getInstance().getDefaultRegionCode());
		editTextMessageReceiver.requestFocus();
		// setSmsMode attaches the body watcher before showNewMessage sets any body text, so preset
		// text is counted.
		setSmsMode();

		showNewMessage();
		
		try {
			if (isRecommendation()) {
				// A recommendation puts the shared EXTRA_TEXT into a read-only body. A
				// NullPointerException here is swallowed and the screen stays a normal new
				// message.
				prepareForRecommendation(getIntent().getCharSequenceExtra( Intent.EXTRA_TEXT));
			}
		} catch (NullPointerException NPE) {

		}
	}

	protected boolean isAllowMultiRecipients() {
		return true;
	}

	@Override
	protected boolean isShowActionBarShowHomeAsUp() {
		return true;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// When sending later is switched off, the timer button is hidden as soon as the layout is
		// set.
		if (!isFeatureSendLaterEnabled()) {
			View view = findViewById(R.id.timerButton);
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new shaker is created on every resume and registered for the accelerometer; onPause
		// unregisters it.
		ShakeGestureApi shakeGestureApi = mSystemContext
				.createShakeGestureApi(this);
		myPredefinedMessageShaker = new PredefinedMessageShaker(
				shakeGestureApi);
		registerSensorListener();

		// Merges any contact-picker result, because onActivityResult runs before onResume, and
		// rechecks the receivers already in the field.
		handler.sendEmptyMessage(MESSAGE_CHECK_RECEIVERS);
		ImageButton timerButton = (ImageButton) findViewById(R.id.timerButton);

		// The timer icon shows whether a send time is set, where 0 means none.
		if (timerDate == 0) {
			timerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.timer_inactive));
		} else
			timerButton.setImageDrawable(getResources().getDrawable(
					R.drawable.timer_set));

		registerSensorListener();

	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the pending numbersToCheck are saved. Everything else is rebuilt from the restored
		// field text by the checks that follow onResume.
		Bundle state = new Bundle();
		state.putStringArray(STATE_NUMBERS_TO_CHECK,
				numbersToCheck.toArray(new String[numbersToCheck.size()]));
		outState.putBundle(STATE, state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(STATE)) {
			Bundle state = savedInstanceState.getBundle(STATE);
			String[] numbersToCheck = state.getStringArray(STATE_NUMBERS_TO_CHECK);

			// Restored numbers are added to the set that already exists, so numbers queued earlier
			// are kept.
			for (int i = 0; i < numbersToCheck.length; i++) {
				this.numbersToCheck.add(numbersToCheck[i]);
			}
		}
	}

	protected boolean isFeatureSendLaterEnabled() {
		return true;
	}

	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return true;
	}

	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		super.getServiceBroadcastActions(actions);

		actions.add(ApplicationConstants.getInstance().getSmsMessageSentBroadcast());
		actions.add(ApplicationConstants.getInstance().getSmsMessageSendingBroadcast());
		actions.add(SMSSendService.BROADCAST_SERVICE_RESPONSE);
	}

	/**
	 * A sent broadcast with any type but FAILED, or any sending broadcast, opens the conversation
	 * and finishes. Other broadcasts are service responses: 403 is an auth error, 2xx is
	 * dispatched on requestType, and anything else is shown only if errorCodeXUI is non-empty. A
	 * missing errorCode reads as 0 and falls into that last branch.
	 */
	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (ApplicationConstants.getInstance().getSmsMessageSentBroadcast().equals(action)) {
			if (extras
					.getInt("BROADCAST_SMS_MESSAGE_SENT.SmsType") != SMS.SMSType.FAILED
					.getType()) {
				showMessageThreadForSentSMSAndFinish();
			}
		} else if (ApplicationConstants.getInstance().getSmsMessageSendingBroadcast().equals(action)) {
			showMessageThreadForSentSMSAndFinish();
		} else {
			String reqTypeOrdinal = intent.getStringExtra("requestType");
			String xuiStatus = intent.getStringExtra("errorCodeXUI");

			String responseBody = intent.getStringExtra("responseBody");
			int errorCode = intent.getIntExtra("errorCode", 0);

			Log.v("NewMessageLibActivity", "onReceive type " + xuiStatus + " errorCode=" + errorCode
					+ " action=" + reqTypeOrdinal);
			if (errorCode == 403) {
				handleAuthErrorResponse();
			} else if (errorCode >= 200 && errorCode < 300) {
				if (SMSSendService.ACTION_AUTHENTICATION.equals(reqTypeOrdinal)) {
					handleAuthenticationResponse();
				} else if (NumberVerificationService.ACTION_CHECK_NUMBER.equals(reqTypeOrdinal)) {
					handleCheckNumberResponse(responseBody);
				}
			} else if (!TextUtils.isEmpty(xuiStatus)) {
				handleErrorResponse(xuiStatus, responseBody);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isUpdateCapabilities() {
		return true;
	}

	@Override
	protected void onPause() {
		// Pairs with registerSensorListener in onResume, so shake events stop while the screen is
		// paused.
		SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorMgr.unregisterListener(myPredefinedMessageShaker);

		super.onPause();
	}

	/**
	 * True only for an ACTION_SEND intent that also carries EXTRA_RECOMMEND set to true.
	 */
	private boolean isRecommendation() {
		boolean recommendation = false;

		Log.d(TAG, "isRecommendation()");
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null) {
			try {
				if (action.equals(ACTION_SEND)
						&& intent.getBooleanExtra(EXTRA_RECOMMEND, false)) {
					recommendation = true;
				}
			} catch (Exception e) {

			}
		}

		return recommendation;
	}

	private void prepareServices() {
	}

	protected void onStartMessageThreadActivity(Intent intent) {
		intent.setClass(this, getActivityImplRouter().getMessageThreadClass());
	}

	protected boolean isChooseContactImmediately() {
		return false;
	}

	/**
	 * Default
	 * 
	 * @return <code>true</code>
	 */
	protected boolean isCheckReceiversAtService() {
		return true;
	}

	/** Used in handler handling message MESSAGE_CHECK_RECEIVERS **/
	private void checkReceiversFromNewAndExisting() {
		Log.d(TAG, "checkReceiversFromNewAndExisting()");

		/*
		 * In case user manually entered receivers, messageReceivers must be
		 * filled with valid numbers
		 */
		String existingReceivers = editTextMessageReceiver.getText().toString();

		if (!TextUtils.isEmpty(existingReceivers)
				|| !TextUtils.isEmpty(selectedReceivers)) {
			// Picked numbers are appended after the typed ones. For example, "0171 111, " plus
			// "0172 222, " becomes "0171 111, 0172 222, " before getUniqueReceivers drops repeats.
			// In single-recipient mode the picked number replaces the field instead.
			if (!TextUtils.isEmpty(selectedReceivers)) {
				if (isAllowMultiRecipients()) {
					existingReceivers = StringUtils.removeLastCommaAndSpacesAtEnd(existingReceivers);

					String receiver;

					if (!TextUtils.isEmpty(existingReceivers))
						receiver = existingReceivers + ", " + selectedReceivers;
					else
						receiver = selectedReceivers;

					receiver = StringUtils.getUniqueReceivers(receiver);

					editTextMessageReceiver.setText(receiver);
				} else
					editTextMessageReceiver.setText(selectedReceivers);

				editTextMessageReceiver
						.setSelection(editTextMessageReceiver.getText()
								.length());
				// null and "" both read as empty in TextUtils.isEmpty, so the merge runs only once
				// per pick.
				selectedReceivers = null;
			}

			/*
			 * Find all possible numbers in the receiver field and add them to
			 * numbersToCheck
			 */
			Iterable<PhoneNumberMatch> matches = PhoneNumberUtil
					.getInstance().findNumbers(
							editTextMessageReceiver.getText().toString(),
							defaultRegion);

			// This is the same full reparse the receiver watcher does, here run synchronously on
			// the merged text.
			matchedPhoneNumbers.clear();
			for (PhoneNumberMatch phoneNumberMatch : matches) {
				if (matchedPhoneNumbers.add(phoneNumberMatch)) {
					numbersToCheck.add(Phone.getNumberE164(phoneNumberMatch.number()));
				}
			}
			matchedInvalidNumbers.clear();

			checkReceiversFromNew();

			handler.removeMessages(MESSAGE_UPDATE_SEND_BUTTON);
			handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
		}
	}

	/**
	 * Is invoked from {@link #checkReceiversFromNew()}
	 */
	protected void onCheckReceiversFromNew() {

	}

	/**
	 * Moves queued numbers into messageReceivers. For example, for "+49 171 1234567, +49 172
	 * 7654321" both E.164 numbers move when multiple recipients are allowed. Otherwise only the
	 * first in set order moves and the second stays queued for the next check.
	 */
	private void checkReceiversFromNew() {
		Log.d(TAG, "checkReceiversFromNew() numbersToCheck=" + numbersToCheck);

		onCheckReceiversFromNew();

		// With nothing queued, the current receivers are kept while the text still holds a
		// recognised number and cleared once it holds none.
		if (numbersToCheck.size() <= 0) { 
			// Happens starting the activity with pre-existing receivers.
			if (matchedPhoneNumbers.size() <= 0) {
				messageReceivers.clear();
			}
			handler.sendEmptyMessage(MESSAGE_CHECK_RECEIVERS_FINISHED);
		} else {
			messageReceivers.clear();

			// Check numbers and add to valid receivers and remove from numbers
			// to check
			ArrayList<String> garbage = new ArrayList<String>(numbersToCheck.size());

			for (String num : numbersToCheck) {
				boolean isEnoughReceivers = isAllowMultiRecipients()
						|| messageReceivers.size() < 1;

				if (!messageReceivers.contains(num) && isEnoughReceivers) {
					messageReceivers.add(num);
					garbage.add(num);
				}
			}
			// Queued numbers are removed after the loop rather than during it, and only the ones
			// actually taken are removed.
			numbersToCheck.removeAll(garbage);
			handler.sendEmptyMessage(MESSAGE_CHECK_RECEIVERS_FINISHED);
		}
	}

	/** Used in handler handling message MESSAGE_CHECK_RECEIVERS_START **/
	protected void checkReceiversStart() {
		handler.removeMessages(MESSAGE_CHECK_RECEIVERS);

		if ((System.currentTimeMillis() - lastCheckReceivers) <= RECEIVER_CHECK_WAIT_BETWEEN) {
			handler.sendEmptyMessageDelayed(MESSAGE_CHECK_RECEIVERS,
					RECEIVER_CHECK_WAIT_BETWEEN);
		} else {
			lastCheckReceivers = System.currentTimeMillis();

			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressBar pb = (ProgressBar) findViewById(R.id.progress);

					if (pb != null)
						pb.setVisibility(View.VISIBLE);
				}
			});

			handler.sendEmptyMessage(MESSAGE_CHECK_RECEIVERS_FINISHED);
		}
	}

	/**
	 * Redraws spans and the bar, hides the progress bar, picks SMS or invalid mode from whether
	 * any receiver exists, and re-enables the receiver watcher.
	 */
	private void checkReceiversFinished() {
		updateReceiverSpannables();

		handler.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) findViewById(R.id.progress);

				if (pb != null)
					pb.setVisibility(View.INVISIBLE);

				if (messageReceivers.size() > 0) { // validRecipients
					setSmsMode();
				} else {
					setInvalidMode();
				}

				handler.removeMessages(MESSAGE_UPDATE_SEND_BUTTON);
				handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
			}
		});

		receiverWatcher.enable();
	}

	/**
	 * Old spans are removed before marking again, so highlights from text edited since then
	 * disappear. Invalid numbers are marked before valid ones, 50 ms later, and a newer call
	 * cancels a pending one.
	 */
	private void updateReceiverSpannables() {
		Log.d(TAG, "updateReceiverSpannables()");

		updateVerifiedReceiverBar();
		handler.removeCallbacksAndMessages(handlerTokenUpdateReceiverSpannables);
		handler.postAtTime(new Runnable() {
			public void run() {
				for (Object spannable : receiverSpannables) {
					editTextMessageReceiver.getText().removeSpan(spannable);
				}
				receiverSpannables.clear();

				markInvalidNumbers();
				markValidNumbers();
			}
		}, handlerTokenUpdateReceiverSpannables, SystemClock.uptimeMillis()
				+ RECEIVER_CHECK_INPUT_DELAYED);
	}

	/**
	 * Colours every libphonenumber match. SPAN_EXCLUSIVE_EXCLUSIVE keeps characters typed at
	 * either edge uncoloured, and each span is recorded for removal on the next redraw.
	 */
	private void markValidNumbers() {
		for (PhoneNumberMatch phoneMatch : matchedPhoneNumbers) {
			BackgroundColorSpan bkgColSpan = null;
			try {
				bkgColSpan = new BackgroundColorSpan(
								colorTxtSms);
			} catch (java.lang.NumberFormatException e) {
				bkgColSpan = new BackgroundColorSpan(
						colorTxtException);
			}

			try {
				ForegroundColorSpan fgColSpan = new ForegroundColorSpan(
						colorTxtBlack);
				int start = phoneMatch.start();
				int end = phoneMatch.end();

				editTextMessageReceiver.getText().setSpan(bkgColSpan, start,
						end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editTextMessageReceiver.getText().setSpan(fgColSpan, start,
						end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				receiverSpannables.add(fgColSpan);
				receiverSpannables.add(bkgColSpan);
			} catch (IndexOutOfBoundsException ex) {
				/*
				 * The match may refer to an older text that has been changed
				 * in the meantime.
				 */
			}
		}
	}

	/**
	 * Shows the field error and colours every invalid candidate; with none, the error is cleared.
	 */
	private void markInvalidNumbers() {
		if (matchedInvalidNumbers.size() > 0) {
			editTextMessageReceiver
					.setError(getString(R.string.newmessage_warn_invalid_number));
			for (MatchResult match : matchedInvalidNumbers) {
				BackgroundColorSpan bkgColSpan = new BackgroundColorSpan(
						colorTxtError);
				ForegroundColorSpan fgColSpan = new ForegroundColorSpan(
						colorTxtWhite);

				try {
					int start = match.start();
					int end = match.end();

					editTextMessageReceiver.getText().setSpan(bkgColSpan,
							start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					editTextMessageReceiver.getText().setSpan(fgColSpan, start,
							end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					receiverSpannables.add(bkgColSpan);
					receiverSpannables.add(fgColSpan);
				} catch (IndexOutOfBoundsException ex) {
					/*
					 * The match may refer to an older text that has been
					 * changed in the meantime.
					 */
				}
			}
		} else {
			editTextMessageReceiver.setError(null);
		}
	}

	/**
	 * Hook: when true, invalid numbers also appear in the verified bar after the valid ones.
	 */
	protected boolean isIncludeInvalidInVerifiedReceiverBar() {
		return false;
	}

	/**
	 * Hook supplying the icon for INVALID bar items; null by default.
	 */
	protected Drawable getInvalidReceiverIcon() {
		return null;
	}

	/** Uses message receivers/recipients to set buddy icons and names */
	private void updateVerifiedReceiverBar() {
		Log.d(TAG, "updateVerifiedReceiverBar()");

		handler.removeCallbacksAndMessages(handlerTokenUpdateVerifiedReceiverBar);
		handler.postAtTime(new Runnable() {
			public void run() {
				final LinearLayout verifiedReceiverBar = (LinearLayout) findViewById(R.id.verified_scroll_ll);
				final int newCount = messageReceivers.size();
				final int oldCount = verifiedReceiverBar.getChildCount();

				if (oldCount > newCount)
					verifiedReceiverBar.removeViews(Math.max(0, newCount - 1),
							oldCount - newCount);

				int start = 0;

				updateReceiversInVerifiedBar(verifiedReceiverBar, start,
						messageReceivers, VerifiedReceiverType.SMS);
				if (isIncludeInvalidInVerifiedReceiverBar()
						&& matchedInvalidNumbers.size() > 0) {
					List<String> invalidNums = new ArrayList<String>(matchedInvalidNumbers.size());
					for (MatchResult invalid : matchedInvalidNumbers) {
						String num = invalid.group();
						if (!invalidNums.contains(num))
							invalidNums.add(num);
					}
					start = Math.max(0, messageReceivers.size());
					updateReceiversInVerifiedBar(verifiedReceiverBar, start,
							invalidNums, VerifiedReceiverType.INVALID);
				}
			}
		}, handlerTokenUpdateVerifiedReceiverBar, SystemClock.uptimeMillis() + RECEIVER_CHECK_INPUT_DELAYED);
	}

	protected void onUpdateReceiversInVerifiedBar(View receiver, VerifiedReceiverType type) {

	}

	/**
	 * Item i is written into child i + viewChildStart. For example, with two receivers and one
	 * invalid number, the receivers fill children 0 and 1 and the invalid one fills child 2. A
	 * missing child is inflated, filled, and added at the end only after setup.
	 */
	private void updateReceiversInVerifiedBar(LinearLayout verifiedBar,
			int viewChildStart, List<String> receivers,
			VerifiedReceiverType type) {
		Log.d(TAG, "updateReceiversInVerifiedBar() receivers="
				+ receivers);

		try {
			for (int i = 0; i < receivers.size(); i++) {
				// Use existing view or inflate a new one:
				View verifiedReceiverBarItem = verifiedBar
						.getChildAt(i + viewChildStart);
				boolean isNewView = false;
				if (verifiedReceiverBarItem == null) {
					isNewView = true;

					verifiedReceiverBarItem = inflater.inflate(
							R.layout.new_message_verifiedreceiverbar_item,
							verifiedBar, false);
				}

				TextView label = (TextView) verifiedReceiverBarItem
						.findViewById(R.id.label);
				MessageThreadIcon icon = (MessageThreadIcon) verifiedReceiverBarItem
						.findViewById(R.id.icon);
				// The label shows the contact name looked up by number.
				String displayName = ContactsHelper.getDisplayNameByNumber(this, receivers.get(i));

				label.setText(displayName);

				switch (type) {
				case SMS:
					icon.setType(MessageThreadIcon.Type.SINGLE_SMS);
					break;
				case INVALID:
					if (isIncludeInvalidInVerifiedReceiverBar()) {
						icon.setImageDrawable(getInvalidReceiverIcon());
					}
					break;
				}

				onUpdateReceiversInVerifiedBar(verifiedReceiverBarItem, type);

				if (isNewView)
					verifiedBar.addView(verifiedReceiverBarItem);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Scans the receiver text with Phone.PATTERN_ANY and flags every candidate that does not lie
	 * inside a libphonenumber match. For example, with a match at 0–13, a candidate at 4–10 is
	 * valid and one at 15–20 is invalid. It runs as soon as the looper is free, and a newer call
	 * replaces a pending one.
	 */
	protected void checkInvalidNumbers() {
		handler.removeCallbacksAndMessages(handlerTokenCheckInvalidNumbers);
		handler.postAtTime(new Runnable() {
			public void run() {
				matchedInvalidNumbers.clear();

				Matcher allNumsMatches = Phone.PATTERN_ANY
						.matcher(editTextMessageReceiver.getText());
				while (allNumsMatches.find()) {
					int start = allNumsMatches.start();
					int end = allNumsMatches.end();
					int regionEnd = allNumsMatches.regionEnd();
					String match = allNumsMatches.group();

					boolean isValid = false;
					if (matchedPhoneNumbers.size() > 0) {
						// Check that this match lies inside a recognized number
						for (PhoneNumberMatch phoneNumberMatch : matchedPhoneNumbers) {
							int validStart = phoneNumberMatch.start();
							int validEnd = phoneNumberMatch.end();

							boolean startsWithinValid = start >= validStart
									&& start < validEnd;
							boolean endsWithinValid = end <= validEnd
									&& end > start;
							if (startsWithinValid && endsWithinValid) {
								isValid = true;
								break;
							}
						}
					}

					// In single-recipient mode, once one receiver exists, stray candidates are no
					// longer flagged.
					boolean isEnoughReceivers = isAllowMultiRecipients()
							|| messageReceivers.size() < 1;

					if (!isValid && isEnoughReceivers) {
						matchedInvalidNumbers.add(allNumsMatches.toMatchResult());
					}
				}
				
				handler.removeMessages(MESSAGE_UPDATE_SEND_BUTTON);
				handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
			}
		}, handlerTokenCheckInvalidNumbers, SystemClock.uptimeMillis());
	}

	private void setSmsMode() {
		Log.d(TAG, "setSmsMode()");
		// Shows the SMS state of the send button. Removing before adding keeps the body watcher
		// from being registered twice, and resetGUI recomputes the counters for the current body.
		buttonSend.setStateA();

		if (!isRecommendation()) {
			editTextMessage.removeTextChangedListener(smsMessageWatcher);
			editTextMessage.addTextChangedListener(smsMessageWatcher);
			smsMessageWatcher.resetGUI(editTextMessage.getEditableText());
		} else {
			setRecommendationMode();
		}
	}

	private void setInvalidMode() {
		Log.d(TAG, "setInvalidMode()");
		// Detaches the body watcher and blanks the counters, so no SMS count is shown without a
		// valid receiver.
		editTextMessage.removeTextChangedListener(smsMessageWatcher);

		if (!isRecommendation()) {
			textCharsLeft.setText("");
			textMessagesNeeded.setText("");

		} else {
			setRecommendationMode();
		}
	}

	/**
	 * Handles an sms: or smsto: data URI, then copies the MESSAGE and IReceiverInfo.NUMBERS extras
	 * into the fields.
	 */
	protected void showNewMessage() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra(EXTRA_RESET_TIMER, false)) {
				resetTimerDate();
			}
			try {
				String intentDataString = intent.getDataString();

				if (!TextUtils.isEmpty(intentDataString)) {
					ApplicationConstants.getInstance().setAppUpdateCloseOnForce(false);	
					String receiver = intentDataString;
					// '+' is escaped as %2B before URL decoding, because URLDecoder turns a bare
					// '+' into a space. For example, "smsto:+49171%20123" becomes "+49171 123".
					receiver = receiver.replace("smsto:", "");
					receiver = receiver.replace("sms:", "");
					receiver = URLDecoder.decode(receiver.replace("+", "%2B"));

					editTextMessageReceiver.setText(receiver);

					// Without stored credentials, the start wizards open with this intent as the
					// one to resume, and this activity finishes.
					if (!CredentialLocker.hasCredentials(this)) {
						Intent wizard = new Intent(StartWizardsLibActivity.ACTION_START_WIZARDS);
						wizard.putExtra(StartWizardsLibActivity.EXTRA_ABORT, "");
						wizard.putExtra(StartWizardsLibActivity.EXTRA_FINISH, this.getClass().getName());
						wizard.putExtra(StartWizardsLibActivity.EXTRA_FINISH_INTENT, getIntent());
						onStartWizardActivity(wizard);
						startActivity(wizard);
						finish();
					} else {
						CredentialLocker.loadCredentials(this);
						updateCapabilitiesInfo();
					}

					HomeOverviewLibActivity.forceQuit = false;
					this.isLaunchedExternally = true;
				}
			} catch (Exception e) {
			}
		}

		Bundle data = getIntent().getExtras();
		if (data != null) {
			// A missing MESSAGE extra leaves an empty body rather than null, so setSelection has a
			// length to use.
			newMessageText = data.getString(EXTRA_MESSAGE);
			if (newMessageText == null) {
				newMessageText = "";
			}

			editTextMessage.setText(newMessageText);
			editTextMessage.setSelection(newMessageText.length());

			String[] numbers = data.getStringArray("IReceiverInfo.NUMBERS");
			if (numbers != null) {
				// Numbers are joined with ", ", the same separator CommaTokenizer splits on.
				editTextMessageReceiver.setText(TextUtils.join(", ", numbers));
			}
		}
	}

	protected void onStartDatePickerActivity(Intent intent) {
		intent.setClass(this, getActivityImplRouter().getDatePickerClass());
	}

	protected void onStartWizardActivity(Intent intent) {
		intent.setClass(this, getActivityImplRouter().getStartWizardsClass());
	}

	/**
	 * Makes the body read-only and shows recommendation texts. The later setSmsMode sees
	 * isRecommendation true, so it calls setRecommendationMode again instead of attaching the body
	 * watcher.
	 */
	private void prepareForRecommendation(
			CharSequence recommendation) {

		Log.d(TAG, "prepareForRecommendation()");
		editTextMessage.setText(recommendation);
		editTextMessage.setKeyListener(null);
		editTextMessage.setCursorVisible(false);
		editTextMessage.setScrollbarFadingEnabled(false);

		setRecommendationMode();
		setSmsMode();
	}

	private void setRecommendationMode() {
		editTextMessage.removeTextChangedListener(smsMessageWatcher);
		textCharsLeft.setText(R.string.recommendation);
		textMessagesNeeded.setText(R.string.newmessage_freeSMS_free);
	}

	/**
	 * Creates the shaker if onResume has not done so yet, and listens at UI rate.
	 */
	void registerSensorListener() {
		SensorManager sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor mAccelero = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		if (myPredefinedMessageShaker == null) {
			ShakeGestureApi shakeGestureApi = mSystemContext.createShakeGestureApi(this);
			myPredefinedMessageShaker = new PredefinedMessageShaker(shakeGestureApi);
		}
		
		sensorMgr.registerListener(myPredefinedMessageShaker, mAccelero,
				SensorManager.SENSOR_DELAY_UI);
	}

	void showTimerAlert() {
		showDialog(DIALOG_TIMER);
	}

	/**
	 * Builds the dialogs for ids shown without a Bundle. Each case configures the shared builder
	 * that is created at the end; DIALOG_PROGRESS instead returns its own ProgressDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		switch (dialogId) {
		case DIALOG_BILLING_ACCOUNT_EXHAUSTED:
			builder.setTitle(R.string.newmessage_billing_account_exhausted_title);
			builder.setMessage(getString(R.string.newmessage_billing_account_exhausted_message));

			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessageThreadForSentSMSAndFinish();
						}
					});
			break;

		case 1000:
			DialogHelper.createNoNetworkConnectionDialog(builder);
			break;

		// Confirming removes the stored senderNumber and opens the settings screen so a sender can
		// be entered again.
		case DIALOG_NUMBER_NOT_VERIFIED:
			handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);
			builder.setTitle(R.string.current_number_not_verified_title);
			builder.setMessage(R.string.current_number_not_verified_msg);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent goToSettings = new Intent(
									NewMessageLibActivity.this,
									SettingsLibActivity.class);

							SharedPreferences.Editor editor = settings.edit();
							editor.remove("senderNumber");
							editor.commit();

							startActivity(goToSettings);
						}
					});
			
			break;
		case DIALOG_GMX_AUTHERROR:
			builder.setTitle(R.string.newmessage_bad_login_title);
			builder.setMessage(getString(R.string.newmessage_bad_login_message));

			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		// OK with both fields filled normalises the user through CredentialFormatValidator, stores
		// the credentials, and starts the authentication service; an empty field or Cancel
		// finishes the activity.
		case DIALOG_GMX_CREDENTIALS:

			LayoutInflater inflater = LayoutInflater
					.from(this.getThemedDialogContext());
			View gmx_credentials = inflater
					.inflate(R.layout.credentials, null);
			final EditText gmx_username = (EditText) gmx_credentials
					.findViewById(R.id.email_input);
			final EditText gmx_pw = (EditText) gmx_credentials
					.findViewById(R.id.password_input);

			// Kept so checkGMXCredentials can hide the keyboard for this dialog.
			window_token = gmx_pw.getWindowToken();

			builder.setTitle(R.string.notAuthenticated)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}

							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (gmx_username.getText().toString()
											.length() > 0
											&& gmx_pw.getText().toString()
													.length() > 0) {
										new_gmx_username = gmx_username
												.getText().toString();
										new_gmx_password = gmx_pw.getText()
												.toString();

										CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();
										gmx_username.setText(cfv.getMinimalUser(new_gmx_username));
										new_gmx_username = cfv.getValidUser(new_gmx_username);
										CredentialLocker.setCredentials(
												NewMessageLibActivity.this,
												new_gmx_username,
												new_gmx_password);

										checkGMXCredentials();
									} else {
										finish();
									}
								}
							});

			builder.setView(gmx_credentials);
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			alert = progressDialog;
			progressDialog.setTitle("Lade Kontaktdaten");
			progressDialog
					.setMessage("Bitte gedulden Sie sich einige Sekunden, bis Ihre Kontaktdaten geladen sind");
			return alert;

		case DIALOG_SEND_ERROR:
			builder.setTitle(R.string.newmessage_error_sending_title);
			builder.setMessage(getString(R.string.newmessage_error_sending_message));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessageThreadForSentSMSAndFinish();
						}
					});

			break;
		// An activity launched from an sms: URI goes to its parent on discard; otherwise it just
		// finishes.
		case DIALOG_CANCEL_NEW_MESSAGE:
			builder.setTitle(R.string.areyousure);
			builder.setMessage(R.string.newmessage_continue_discards_message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isLaunchedExternally) {
								navigateToParent();
							} else {
								finish();
							}
						}
					});
			builder.setNegativeButton(R.string.no, null);
			break;
		}

		alert = builder.create();

		return alert;
	}

	/**
	 * The three error dialogs take their title and message from args and differ only in what OK
	 * does: nothing extra, finish, or open the sent thread and finish.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SERVICE_ERROR: {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			DialogHelper.createErrorDialog(alertBuilder, args);
			dialog = alertBuilder.create();
			break;
		}
		case DIALOG_SERVICE_ERROR_FINISH_THEN: {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			DialogHelper.createErrorDialog(alertBuilder, args);
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = alertBuilder.create();
			break;
		}
		case DIALOG_SERVICE_ERROR_THREAD_THEN: {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			DialogHelper.createErrorDialog(alertBuilder, args);
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showMessageThreadForSentSMSAndFinish();
				}
			});
			dialog = alertBuilder.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	};

	/**
	 * Managed dialogs are created once per id and reused, so the content from the current args is
	 * applied again before each show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_SERVICE_ERROR:
		case DIALOG_SERVICE_ERROR_FINISH_THEN:
		case DIALOG_SERVICE_ERROR_THREAD_THEN:
			DialogHelper.prepareErrorDialog((AlertDialog)dialog, args);
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	/**
	 * The result returns as a service broadcast, which onReceiveServiceBroadcast routes to
	 * handleAuthenticationResponse or handleAuthErrorResponse.
	 */
	void checkGMXCredentials() {
		InputMethodManager inputManager = (InputMethodManager) NewMessageLibActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(window_token,
				InputMethodManager.HIDE_NOT_ALWAYS);

		Intent sendservice = new Intent(SMSSendService.ACTION_AUTHENTICATION);
		startService(sendservice);
	}

	/**
	 * Passes the current send time as "DATE" when one is set; the chosen time comes back through
	 * onActivityResult.
	 */
	protected void showDatePicker() {
		final Intent next = new Intent();
		Bundle bundle = new Bundle();
		if (0 != timerDate) {
			bundle.putLong("DATE", timerDate);
			next.putExtras(bundle);
		}

		onStartDatePickerActivity(next);
		startActivityForResult(next, REQUEST_DATE_PICKER);
	}

	/**
	 * Opens the picker only when onStartContactSelectionActivity returns true.
	 */
	private void clickOnAddContact() {
		Intent next = new Intent();
		next.setAction(ContactSelectionLibActivity.ACTION_PICK);
		if (onStartContactSelectionActivity(next)) {
			startActivityForResult(next, REQUEST_CONTACT_SELECTION);
		}
	}

	@Deprecated
	void checkNumberIsVerified() {
		handler.sendEmptyMessage(MESSAGE_UPDATE_SEND_BUTTON);

		// The number is skipped when it equals Data.WEB_NUMBER, and a leading '+' is stripped
		// before it is sent to the service. The answer arrives as a broadcast handled by
		// handleCheckNumberResponse.
		String tmpSender = settings.getString("senderNumber", "");

		if (!tmpSender.equals(Data.WEB_NUMBER)) {
			if (tmpSender.startsWith("+")) {
				tmpSender = tmpSender.substring(1, tmpSender.length());
			}

			Intent sendService = new Intent(
					NumberVerificationService.ACTION_CHECK_NUMBER);
			sendService.putExtra(
					NumberVerificationService.ACTION_CHECK_NUMBER_DATA,
					tmpSender);
			startService(sendService);
		}

	}

	/**
	 * Strips formatting from each number and joins the results with commas. For example, "+49 (0)
	 * 171-123" loses '-' and spaces to become "+49(0)171123"; "49(0" then becomes "49", giving
	 * "+49)171123", and the remaining parentheses go, giving "+49171123".
	 */
	private String getPreparedReceivers() {
		String rReceivers = new String();

		Enumeration<String> keys = receivers_seperate.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String number = receivers_seperate.get(key);
			number = number.replaceAll("-", "");
			number = number.replaceAll(" ", "");
			number = number.replaceAll("49\\(0", "49");
			number = number.replaceAll("\\(", "");
			number = number.replaceAll("\\)", "");
			rReceivers = rReceivers.concat(number).concat(",");
		}

		if (rReceivers.length() == 0) {
			rReceivers = "";
		} else {
			rReceivers = rReceivers.substring(0, rReceivers.lastIndexOf(","));
		}

		return rReceivers;
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode,
			Intent aIntent) {
		super.onActivityResult(aRequestCode, aResultCode, aIntent);

		// Cancelling the date picker clears any time already set.
		if (aRequestCode == REQUEST_DATE_PICKER) {
			if (aResultCode == RESULT_OK) {
				timerDate = aIntent.getLongExtra(
						EXTRA_TIMER_DATE, 0);
			} else {
				timerDate = 0;
			}

		}

		if (aRequestCode == REQUEST_CONTACT_SELECTION) {
			if (aResultCode == RESULT_OK) {
				// In multi-recipient mode a trailing ", " is added and the result is appended to
				// any earlier pick; cancelling the picker discards pending picks.
				String newReceiver = TextUtils.join(", ", aIntent.getStringArrayExtra("selected_numbers"));

				if (isAllowMultiRecipients()) {
					newReceiver += ", ";
					selectedReceivers = !TextUtils.isEmpty(selectedReceivers) ? selectedReceivers + ", " + newReceiver
							: newReceiver;
				} else
					selectedReceivers = newReceiver;
			} else {
				selectedReceivers = "";
			}
		}
	}

	/**
	 * Only the field being non-empty is checked here. The length limit is enforced through
	 * newMessageText in sendSMS.
	 */
	private boolean canEnableSendButton() {
		final int numInvalidMatches = matchedInvalidNumbers.size();

		return isEnoughReceiversEntered()
				&& !TextUtils.isEmpty(editTextMessage.getText())
				&& numInvalidMatches == 0;
	}

	private boolean isEnoughReceiversEntered() {
		return messageReceivers.size() > 0;
	}

	/**
	 * Reads the state now but applies it through a post, so the change lands after the current
	 * message. This is why the send click still sees the button enabled.
	 */
	private void activateSendButton() {
		if (!buttonSend.isEnabled()) {
			Log.d(TAG, "activateSendButton()");
			handler.post(new Runnable() {
				@Override
				public void run() {
					buttonSend.setClickable(true);
					buttonSend.setEnabled(true);
				}
			});
		}
	}

	 void deactivateSendButton() {
		if (buttonSend.isEnabled()) {
			Log.d(TAG, "deactivateSendButton()");
			handler.post(new Runnable() {
				@Override
				public void run() {
					buttonSend.setClickable(false);
					buttonSend.setEnabled(false);
				}
			});
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the IME action to the default handling.
		return false;
	}

	@Deprecated
	protected void handleCheckNumberResponse(String responseBody) {
		// Expects a "key=value" body and compares the value after the first '='.
		handleCheckNumberResponse(responseBody.split("=")[1].equals("false"));
	}

	/**
	 * On success it sends to all receivers, saving to the provider only when this app is the
	 * default SMS app.
	 */
	@Deprecated
	protected void handleCheckNumberResponse(boolean success) {
		if (!success) {
			showDialog(DIALOG_NUMBER_NOT_VERIFIED);
		} else {
			boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());
			if (isDefaultApp) {
				sendSMS(true);
			} else if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving()) {
				sendSMS(false);
			} else {
				Toast.makeText(this, R.string.device_doesnot_support_sms,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks run in order. A known ServiceError shows a dialog that then opens the thread. Payment
	 * and billing substrings get their own dialogs. Free-limit codes show the raw responseBody and
	 * then finish. Anything else shows the generic send error.
	 */
	protected void handleErrorResponse(String respTypeOrdinal,
			String responseBody) {
		ServiceError error = ServiceErrorFactory.fromString(respTypeOrdinal);
		if (error != BaseServiceError.UNDEFINED_ERROR) {
			Bundle dialogData = new Bundle();
			dialogData.putString("title", getString(R.string.sendError));
			String msg = ServiceErrorFactory
					.getErrorTranslationWithBase(this, error, null).toString();
			dialogData.putString("message", msg);
			showDialog(DIALOG_SERVICE_ERROR_THREAD_THEN, dialogData);
		} else if (respTypeOrdinal.contains("NO_VALID_PAYMENT_DEFINED")) {
			showNoValidPaymentErrorMessage();
		} else if (respTypeOrdinal.contains("BILLING_ACCOUNT_UNKNOWN_USER")
				|| respTypeOrdinal.contains("BILLING_ACCOUNT_NOT_FOUND")) {
			showBillingAccountExhaustedErrorMessage();
		} else if (respTypeOrdinal.contains(BaseServiceError.BillingAccount.LIMIT_FREE.name)
				|| respTypeOrdinal
						.contains(BaseServiceError.BillingAccount.LIMIT_FREE_HIT.name)) {
			Bundle dialogData = new Bundle();
			dialogData.putString("title",
					getString(R.string.service_error_title));
			String msg = responseBody;
			dialogData.putString("message", msg);
			showDialog(DIALOG_SERVICE_ERROR_FINISH_THEN, dialogData);
		} else {
			showSendErrorMessage();
		}
	}

	void showNoInternetErrorMessage() {
		showDialog(1000);
	}

	void showNoValidPaymentErrorMessage() {
		// Unmanaged dialog; OK only dismisses it.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.newmessage_no_valid_payment_title);
		alertDialog.setMessage(getString(R.string.newmessage_no_valid_payment_message));
		alertDialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		alertDialog.show();

	}

	@Deprecated
	private void showBillingAccountExhaustedErrorMessage() {
		showDialog(DIALOG_BILLING_ACCOUNT_EXHAUSTED);
	}

	/**
	 * The isFinishing guard stops a second run when both sending and sent broadcasts arrive.
	 * Fields are cleared first, so the back-press check sees no body. The thread start is posted,
	 * uses SINGLE_TOP, and is skipped when EXTRA_DONT_SHOW_THREAD_AFTER_SENT is set; finish is
	 * reached either way.
	 */
	protected void showMessageThreadAndFinish(final Uri threadUri,
			final String[] to) {
		if (!isFinishing()) {
			newMessageText = "";
			editTextMessage.setText("");
			selectedReceivers = "";
			editTextMessageReceiver.setText("");

			handler.post(new Runnable() {

				@Override
				public void run() {
					Intent next = getIntent();
					boolean dontShow = next.getBooleanExtra(EXTRA_DONT_SHOW_THREAD_AFTER_SENT, false);
					if (!dontShow) {
						next = new Intent();
						onStartMessageThreadActivity(next);
						next.setData(threadUri);
						next.putExtra("IReceiverInfo.NUMBERS", to);
						next.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(next);
					}

					finish();
				}
			});
		}
	}

	/** After call this NewMessage will not be able to continue again: in any case finish() is called! */
	protected void showMessageThreadForSentSMSAndFinish() {
		if (sentSmsThreadUri != null
				&& !TextUtils.isEmpty(sentSmsReceivers)) {
			// Splits on ',' to match the join in sendSMS.
			String[] to = TextUtils.split(sentSmsReceivers, ",");
			showMessageThreadAndFinish(sentSmsThreadUri, to);
		} else
			finish();
	}

	@Deprecated
	void showSendErrorMessage() {
		showDialog(DIALOG_SEND_ERROR);
	}

	@Deprecated
	void showNoRecipientsErrorMessage() {
		showDialog(DIALOG_NO_RECIPIENTS);
	}

	@Deprecated
	void showGMXAuthErrorMessage() {
		showDialog(DIALOG_GMX_AUTHERROR);
	}

	@Override
	public void onBackPressed() {
		// A non-empty body asks before discarding; an empty one just goes back.
		if (!TextUtils.isEmpty(editTextMessage.getText().toString())) {
			showDialog(DIALOG_CANCEL_NEW_MESSAGE);
		} else {
			super.onBackPressed();
		}
	}

	private void saveSMSDraft() {
		SharedPreferences settings = getSharedPreferences("preferences", 0);
		Log.i(TAG, "save draft");
		String from = settings.getString("senderNumber", "");
		Log.i(TAG, "sender " + from);
		if (timerDate != 0) {
			final long date = timerDate; // Attention: clearing here
			timerDate = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getSupportMenuInflater().inflate(R.menu.new_message, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		// The action bar home button goes to the parent screen, the same as discarding a message
		// launched from a URI.
		if (item.getItemId() == android.R.id.home) {
			navigateToParent();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	/**
	 * Reset the timer
	 */
	public void resetTimerDate() {
		timerDate = 0;
	}

	protected boolean atLeastOneReceiverEntered() {
		return messageReceivers.size() > 0;
	}

	/**
	 * Unlike canEnableSendButton, this also requires the body to be within the SMS limit.
	 */
	protected boolean enteredTextAcceptableForSMS() {
		return !TextUtils.isEmpty(editTextMessage.getText())
				&& SmsTextWatcher.isMessageBelowLimit(editTextMessage
						.getText());
	}

	protected IBinder getWindowTokenFromButtonSend() {
		return buttonSend.getWindowToken();
	}

	/**
	 * When this is the default SMS app, it sends and saves. With no default SMS package it sends
	 * without saving if allowed, and otherwise shows a toast. When another app is the default, it
	 * shows DefaultSmsAppDialog once, with the tag lookup preventing duplicates and
	 * commitAllowingStateLoss avoiding an exception after state is saved.
	 */
	protected void onClickSendButton() {
		if (buttonSend.isEnabled()) {
			boolean isDefaultApp = Utils.isDefaultSmsApp(getApplicationContext());
			if (isDefaultApp) {
				proceedSendSms(true);
			} else {
				String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
				if (defaultSmsPackage == null) {
					if (ApplicationConstants.getInstance().isAllowSendSmsWithoutSaving()) {
						proceedSendSms(false);
					} else {
						Toast.makeText(this, R.string.device_doesnot_support_sms,
								Toast.LENGTH_LONG).show();
					}
				} else {
					FragmentManager fm = getSupportFragmentManager();
					Fragment fragDefaultSms = fm
							.findFragmentByTag(DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);

					if (fragDefaultSms == null) {
						DefaultSmsAppDialog dialog = DefaultSmsAppDialog
								.newInstance();
						dialog.setCancelable(false);
						FragmentTransaction ft = fm.beginTransaction();
						ft.add(dialog,
								DefaultSmsAppDialog.TAG_DEFAULT_SMS_DIALOG);
						ft.commitAllowingStateLoss();
					}
				}
			}
		}
	}

	/**
	 * A verified sender number is required first, and nothing is sent with zero receivers.
	 */
	private void proceedSendSms(boolean allowSave) {
		if (!NumberVerificationServiceHelper.hasVerifiedSenderNumber(this)) {
			MissingSenderNumberDialog.newInstance().show(
					getSupportFragmentManager(),
					MissingSenderNumberDialog.TAG);
		} else if (messageReceivers.size() > 0) {
			sendSMS(
					messageReceivers.toArray(new String[messageReceivers.size()]),
					allowSave);
		}
	}
	
	private void sendSMS(boolean allowSaveSms) {
		sendSmsToAllReceivers(allowSaveSms);
	}

	/**
	 * Nothing happens if newMessageText is empty, which includes an over-limit body. The receivers
	 * are joined with "," and no spaces. A scheduled time is used once and then cleared; otherwise
	 * the corrected current time is used.
	 */
	private void sendSMS(final String[] smsReceivers, boolean allowSaveSms) {
		Log.d(TAG, "sendSMS() smsReceivers=" + smsReceivers);

		if (!TextUtils.isEmpty(newMessageText)) {
			deactivateSendButton();

			final String from = settings.getString("senderNumber", null);
			final String to = TextUtils.join(",", smsReceivers);
			long timer;

			if (timerDate != 0) {
				timer = timerDate;
				timerDate = 0;
			} else
				timer = TimeUtil.correctedCurrentTimeMillis(this);
			
			SMSMultiRecipients newSMS = new SMSMultiRecipients(SMS.SMSType.DRAFT, to, from, timer, newMessageText);
			boolean isRecommendation =  getIntent().getBooleanExtra(EXTRA_RECOMMEND, false);
			newSMS.isRecommendation(isRecommendation);
			// The message is marked to be saved before sending; isNativeSaveable controls whether
			// it may also be stored in the system SMS provider.
			newSMS.isSaveBeforeSend(true);
			newSMS.isNativeSaveable(allowSaveSms);
			((SmsLibApplication)getApplication()).getSmsMessageSender().sendSmsMessage(this, newSMS);
			if (!allowSaveSms) {
				Toast.makeText(this, R.string.device_doesnot_support_sms_save,
						Toast.LENGTH_LONG).show();
			}
			// The thread URI and receivers are kept so the later sent or sending broadcast can
			// open this conversation.
			sentSmsThreadUri = Uri.withAppendedPath(SMSContentProviderHelper.CONTENT_URI_MMS_SMS_CONVERSATIONS, String.valueOf(newSMS.getThreadID(this)));
			thread_id = sentSmsThreadUri.toString();
			sentSmsReceivers = to;
		}
	}

	protected void sendSmsToAllReceivers(boolean allowSaveSms) {
		// Sends to a copy of the current receivers, so later edits to messageReceivers do not
		// change the array being sent.
		ArrayList<String> allRec = new ArrayList<String>();
		allRec.addAll(messageReceivers);
		sendSMS(allRec.toArray(new String[allRec.size()]), allowSaveSms);
	}

	/**
	 * The auth error dialog is shown only when the screen was opened from an sms: URI.
	 */
	protected void handleAuthErrorResponse() {
		if (isLaunchedExternally) {
			showGMXAuthErrorMessage();
		}
	}

	protected void handleAuthenticationResponse() {
		// Stores the credentials entered in the credentials dialog again once the service confirms
		// them, then refreshes the capabilities.
		CredentialLocker.setCredentials(this, new_gmx_username,
				new_gmx_password);
		updateCapabilitiesInfo();
	}

	/**
	 * Supplies the price text that SmsTextWatcher shows for a given message count.
	 */
	@Override
	public abstract CharSequence getMessagePriceInfo(int count);
}
