/*
 * Shows an incoming SMS chat or FreeMessage in a dialog and lets the user reply in place. onCreate
 * looks up the views and builds the two reply watchers. Each onResume then passes the current
 * intent to handleIntent, which picks the setup by MIME type, registers the inbox observer, posts
 * message 77 to the handler and tries to mark the SMS read. onAction moves the controls between
 * sending and idle as send broadcasts arrive. The static flags are shared with the other screens,
 * which call the static enable and disable methods from their own lifecycle.
 */
package de.alritor.mobile.android.sms.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import android.support.v7.app.ActionBar;

import app.data.model.Sms;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CharCounterWatcher;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.SmsLengthCounter;
import app.messaging.notify.SmsUtils;
import app.messaging.notify.TwoStepTextWatcher;
import app.sms.ui.AppConstants;
import app.sms.ui.BaseDialogActivity;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;
import de.sydevia.mobile.android.smslib.view.TwoDrawablesButton;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.services.BackgroundSMSReceiver;
import de.alritor.mobile.android.sms.ui.CapabilitiesPopup;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SMSInstantMessagePopupActivity extends BaseDialogActivity implements SmsLengthCounter.PartCountFormatter {

  static final String TAG2 = SMSInstantMessagePopupActivity.class.getSimpleName();
  /**
   * Key of the nested Bundle that onSaveInstanceState writes and onRestoreInstanceState looks for.
   * Using the full class name keeps it apart from keys the base class may store.
   */
  public static final String SAVED_STATE_KEY = SMSInstantMessagePopupActivity.class.getName();
  /**
   * Action broadcast when an SMS starts sending; onAction answers it with showSending.
   */
  private static final String ACTION_SMS_SENT_FILTER = AppConstants.getInstance().getSendingAction();
  /**
   * Action carrying the result of a send. onAction reads its SmsType extra to choose between
   * finishing and showing the error view.
   */
  private static final String ACTION_SMS_STATUS_FILTER = AppConstants.getInstance().getSentAction();
  /**
   * Static, so it is shared by all instances. It is set in onCreate, onRestart and onResume, and
   * cleared in onStop, onDestroy and a finishing onPause. The static isActive() reports it.
   */
  private static final AtomicBoolean isActive = new AtomicBoolean(false);
  /**
   * Set by disableSmsReceiver. It is cleared by enableSmsReceiver only when the popup preference
   * allows re-enabling.
   */
  private static final AtomicBoolean receiverDisabled = new AtomicBoolean(false);

  /**
   * Called from the wrapped screens' onResume. Unlike enableSmsReceiver it checks no preference,
   * so the receiver component is switched off unconditionally.
   */
  public static void disableSmsReceiver(Context context) {
    AppLogger.logVerbose(TAG2, "disabling BackgroundSMSReceiver(APP)");
    receiverDisabled.set(true);
    SmsUtils.disableReceiver(context, BackgroundSMSReceiver.class);
  }

  /** The sender of the received message. */
  private String receivedSender;
  /**
   * Taken from the chat intent's extras. markSmsAsRead uses it, together with sender and text, to
   * look up the SMS when its id is -1.
   */
  private long smsTimestamp;
  /**
   * Provider id of the shown SMS, read from the SMS_ID extra. -1 means unknown and makes
   * markSmsAsRead search for the id first.
   */
  private long smsId;
  /**
   * Becomes true once markAsRead reports success, after which markSmsAsRead does nothing. It
   * survives recreation through the saved state.
   */
  private boolean smsMarkedRead;

  /**
   * Parsed from the last path segment of a FreeMessage intent's data URI.
   */
  private long freeMessageId;
  /**
   * When true, setupFreeMessage rebinds the reply watcher but skips reloading the sender, text and
   * unfetched count.
   */
  private boolean freeMessageSetUp;

  private TextView senderNumberText;
  private ViewSwitcher messageSwitcher;
  private TextView receivedMessageText;
  private EditText replyField;
  private TextView remainingCharactersText;
  TwoDrawablesButton sendButton;
  ProgressBar loadingProgressBar;
  private ProgressBar sendingProgressBar;
  private LinearLayout errorSendingView;
  private View newSmsAvailableView;
  private TextView newSmsAvailableText;
  private TextView messagesNeededText;

  /**
   * replyWatcher is used to listen for changes in the text of the reply message box in order to
   * correctly show the remaining characters for the current reply based on what the user has
   * typed.
   */
  private CharCounterWatcher replyWatcher;

  /**
   * messageCounter is used to listen for changes in the text of the reply message box in order to
   * correctly show the remaining characters and number of messages based on what the user has
   * typed.
   */
  private SmsLengthCounter messageCounter;
  /**
   * Default preferences, loaded in onPreCreate and read by the options menu and
   * applyActionBarSettings.
   */
  private SharedPreferences preferences;

  /** The number of unfetched FreeMessages. */
  private int unfetchedFreeMessages;

  /** The number of unread SMS. */
  int unreadCount;

  /** If an error has occured sending a message. */
  boolean errorSending;
  /**
   * Built in onCreate around handlerCallback. onResume and onNewIntent post message 77 to it.
   */
  Handler handler;
  /**
   * Registered on the SMS inbox in onResume and unregistered in every onPause.
   */
  private final ContentObserver smsObserver;

  /**
   * Creates a new SMSInstantMessagePopupActivity.
   */
  public SMSInstantMessagePopupActivity() {
    super();
    this.smsObserver = new PopupSmsObserver(this, handler);
  }

  private View.OnClickListener sendClickListener = new PopupSendButtonListener(this);

  /**
   * Given to both reply watchers in initViews, so either watcher reports to the same listener.
   */
  private TwoStepTextWatcher.StepListener replyCallback = new PopupStateListener(this);

  /**
   * Receives the messages posted to handler.
   */
  private final Handler.Callback handlerCallback = new PopupMessageHandler(this);

  /**
   * Switches the popup into FreeMessage mode: the send button shows its second drawable and
   * replyWatcher becomes the only counter on the reply field.
   */
  private void setupFreeMessage(final Bundle extras, final Uri data) {
    AppLogger.logVerbose(TAG2, "setup new FM");
    sendButton.showSecondDrawable();
    // Both watchers are removed before replyWatcher is added because handleIntent runs on every
    // onResume. Adding without removing would stack duplicate listeners. handleTextChanged then
    // refreshes the counters for text already typed.
    replyField.removeTextChangedListener(messageCounter);
    replyField.removeTextChangedListener(replyWatcher);
    replyField.addTextChangedListener(replyWatcher);
    replyWatcher.handleTextChanged(replyField.getEditableText());
    // A last path segment that is not numeric makes parseLong throw NumberFormatException.
    freeMessageId = Long.parseLong(data.getLastPathSegment());

    if (freeMessageSetUp) {
      AppLogger.logVerbose(TAG2, "fm already setup");
      return;
    }

    // Reached only while freeMessageSetUp is false. It fills in the sender label and received text
    // from the intent extras.
    showReceivedMessage(extras.getString("SMSInstantMessagePopupActivity.FROM"),
      extras.getString("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME"),
      extras.getString("SMSInstantMessagePopupActivity.TEXT"));

    // gets the amount of unfetched FreeMessages
    unfetchedFreeMessages = extras.getInt("SMSInstantMessagePopupActivity.UNFETCHED_FM", 0);

    // Refreshes the new-messages banner with the unfetched count just read.
    updateNewMessagesCount();
  }

  /**
   * An empty or null sender or message leaves the previous value in place. A non-null name, even
   * an empty one, replaces the label. Because setupChatMessage turns a missing name into "", a
   * chat intent without a name clears the label.
   */
  private void showReceivedMessage(String sender, String name, String message) {
    if (!TextUtils.isEmpty(sender)) {
      receivedSender = sender;
    }
    if (name != null) {
      senderNumberText.setText(name);
    }
    if (!TextUtils.isEmpty(message)) {
      receivedMessageText.setText(message);
    }
  }

  /**
   * Called from the wrapped screens' onPause. When smsPopupEnabled is false (it defaults to true)
   * nothing happens, so the receiver stays disabled and receiverDisabled stays set.
   */
  public static void enableSmsReceiver(Context context) {
    if (PrefsUtil.defaultPrefs(context).getBoolean("smsPopupEnabled", true)) {
      AppLogger.logVerbose(TAG2, "enabling BackgroundSMSReceiver(APP)");
      receiverDisabled.set(false);
      SmsUtils.enableReceiver(context, BackgroundSMSReceiver.class);
    }
  }

  /**
   * Chat counterpart of setupFreeMessage. It uses the first drawable and messageCounter, with the
   * same remove-then-add order to avoid double registration. Missing strings become empty, and
   * null extras throw IllegalStateException.
   */
  private void setupChatMessage(final Bundle extras) {
    sendButton.showFirstDrawable();
    replyField.removeTextChangedListener(replyWatcher);
    replyField.removeTextChangedListener(messageCounter);
    replyField.addTextChangedListener(messageCounter);
    messageCounter.handleTextChanged(replyField.getEditableText());

    if (extras != null) {
      String name = extras.getString("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME");
      if (name == null) {
        name = "";
      }
      String sender = extras.getString("SMSInstantMessagePopupActivity.FROM");
      if (sender == null) {
        sender = "";
      }
      String message = extras.getString("SMSInstantMessagePopupActivity.TEXT");
      if (message == null) {
        message = "";
      }
      smsTimestamp = extras.getLong("SMSInstantMessagePopupActivity.TIMESTAMP");
      smsId = extras.getLong("SMSInstantMessagePopupActivity.SMS_ID");

      showReceivedMessage(sender, name, message);
    } else {
      throw new IllegalStateException("The Intent extras cannot be empty!");
    }
  }

  /**
   * Keeps the error view and the errorSending flag in step; onSaveInstanceState stores the flag.
   */
  void setErrorSendingVisible(final boolean visible) {
    errorSendingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    errorSending = visible;
  }

  public static boolean isActive() {
    return isActive.get();
  }

  /**
   * Reads the current intent, which onNewIntent replaces, so the answer can change while the
   * activity lives.
   */
  final boolean isChatIntent() {
    return "vnd.android.cursor.item/sms-chat".equals(getIntent().getType());
  }

  /**
   * Runs only for chat intents and only until one attempt succeeds. A failed markAsRead leaves
   * smsMarkedRead false, so the next onResume or a finishing onPause tries again.
   */
  private void markSmsAsRead() {
    if (!smsMarkedRead && isChatIntent()) {
      // -1 marks an SMS id that is not known yet
      if (smsId == -1L) {
        String sender = getIntent().getExtras().getString("SMSInstantMessagePopupActivity.FROM");
        String text = getIntent().getExtras().getString("SMSInstantMessagePopupActivity.TEXT");
        // Looks up the id from the intent's text, sender and the stored timestamp. If the result
        // is still -1, the next check skips marking.
        smsId = SmsQueries.findMessageId(getContentResolver(), text, sender, smsTimestamp);
      }
      if (smsId != -1L) {
        smsMarkedRead = SmsQueries.markAsRead(getContentResolver(), smsId);
        AppLogger.logVerbose(TAG2, "Mark SMS " + smsId + " as read" + (!smsMarkedRead ? " failed" : ""));
      }
    }
  }

  /**
   * Depends on the views found in onCreate. Both watchers write to the same two counter views, and
   * the setup methods attach only one watcher at a time.
   */
  private void initViews() {
    replyWatcher = new CharCounterWatcher(this, remainingCharactersText, messagesNeededText, replyCallback);
    messageCounter = new PopupTextWatcher(
      this, this, this, remainingCharactersText, messagesNeededText, replyCallback);
    sendButton.setOnClickListener(sendClickListener);
    newSmsAvailableText.setOnClickListener(new PopupOpenAppListener(this));
  }

  @Override
  public boolean usesServiceBroadcasts() {
    return true;
  }

  @Override
  protected void onPreCreate() {
    super.onPreCreate();
    preferences = PrefsUtil.defaultPrefs(this);
  }

  @Override
  public void onAction(final Context context, final Intent intent) {
    super.onAction(context, intent);
    final String action = intent.getAction();
    if (ACTION_SMS_SENT_FILTER.equals(action)) {
      showSending();
    } else if (ACTION_SMS_STATUS_FILTER.equals(action)) {
      showIdle();
      final Sms.SmsType sentAction = Sms.SmsType.fromCode(
        intent.getIntExtra("BROADCAST_SMS_MESSAGE_SENT.SmsType", -1));
      if (Sms.SmsType.SENT.equals(sentAction)) {
        setErrorSendingVisible(false);
        finish();
      } else {
        setErrorSendingVisible(true);
      }
    }
  }

  @Override
  protected void applyActionBarConfig(final ActionBar actionBar) {
    super.applyActionBarConfig(actionBar);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);
    actionBar.setDisplayHomeAsUpEnabled(true);
    final View titleView = LayoutInflater.from(actionBar.getThemedContext())
      .inflate(R.layout.action_bar_sms_popup, null);
    actionBar.setCustomView(titleView);
  }

  @Override
  public void onActionsRegistered(final List<String> actions) {
    super.onActionsRegistered(actions);
    if (isChatIntent()) {
      actions.add(ACTION_SMS_SENT_FILTER);
      actions.add(ACTION_SMS_STATUS_FILTER);
    }
  }

  @Override
  public CharSequence formatPartCount(int partCount) {
    int freeSmsAvailable = ((CapabilitiesPopup) getCapabilitiesProvider()).getFreeSmsAvailable();
    if (partCount <= freeSmsAvailable) {
      return getString(R.string.newmessage_freeSMS, partCount);
    } else if (freeSmsAvailable > 0) {
      int paySms = partCount - freeSmsAvailable;
      return getString(R.string.newmessage_freeSMS_paySMS, freeSmsAvailable, paySms);
    } else {
      return getString(R.string.newmessage_paySMS, partCount);
    }
  }

  @Override
  protected String getCapabilitiesText() {
    return receivedSender;
  }

  @Override
  protected boolean setListIntentClass(final Intent intent) {
    intent.setClass(this, HomeOverview.class);
    return true;
  }

  @Override
  protected boolean applyActionBarSettings() {
    return preferences.getBoolean("smsPopupWakeAndUnlock", false);
  }

  /**
   * Chooses the setup by MIME type. An intent with any other type, or with no type, throws
   * IllegalStateException, so the popup must be started with one of the two types.
   */
  protected void handleIntent(Intent intent) {

    if (FreeMessageProvider.threadItemType.equals(intent.getType())) {
      setupFreeMessage(intent.getExtras(), intent.getData());
    } else if ("vnd.android.cursor.item/sms-chat".equals(intent.getType())) {
      setupChatMessage(intent.getExtras());
    } else {
      throw new IllegalStateException("Unknown Mime Type!");
    }
  }

  @Override
  protected String getSenderNumber() {
    return replyField.getText().toString();
  }

  /**
   * Hides the counters and locks input while a send is in progress; showIdle reverses each of
   * these changes.
   */
  protected void showSending() {
    remainingCharactersText.setVisibility(View.GONE);
    messagesNeededText.setVisibility(View.GONE);
    sendingProgressBar.setVisibility(View.VISIBLE);
    sendButton.setEnabled(false);
    replyField.setEnabled(false);
  }

  protected void showIdle() {
    remainingCharactersText.setVisibility(View.VISIBLE);
    messagesNeededText.setVisibility(View.VISIBLE);
    sendingProgressBar.setVisibility(View.GONE);
    sendButton.setEnabled(true);
    replyField.setEnabled(true);
  }

  /**
   * Adds unfetched FreeMessages and unread SMS. For example, 2 and 1 give 3, shown through the
   * plural string with 3. A total of 0 or less hides the banner.
   */
  protected void updateNewMessagesCount() {
    final int count = unfetchedFreeMessages + unreadCount;
    if (count <= 0) {
      newSmsAvailableView.setVisibility(View.GONE);
    } else {
      newSmsAvailableView.setVisibility(View.VISIBLE);
      String msg = getResources().getQuantityString(R.plurals.sms_popup_next_n_new_messages, count, count);
      newSmsAvailableText.setText(msg);
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isActive.set(true);
    AppLogger.logVerbose(TAG2, "onCreate"); //$NON-NLS-1$

    // The handler must exist before onResume and onNewIntent post to it.
    handler = new Handler(this.handlerCallback);

    senderNumberText = (TextView) findViewById(R.id.sender_nr);
    messageSwitcher = (ViewSwitcher) findViewById(R.id.recievedMessageContainer);
    receivedMessageText = (TextView) findViewById(R.id.bubble_received_message_text);
    sendingProgressBar = (ProgressBar) findViewById(R.id.sendingMessageBar);
    loadingProgressBar = (ProgressBar) findViewById(R.id.progressLoadMessage);
    errorSendingView = (LinearLayout) findViewById(R.id.errorSendingNotification);

    messagesNeededText = (TextView) findViewById(R.id.messagesNeededNumberText);
    remainingCharactersText = (TextView) findViewById(R.id.remainingMessageCharacters);
    replyField = (EditText) findViewById(R.id.replyMessageField);
    sendButton = (TwoDrawablesButton) findViewById(R.id.btn_send_sms);
    newSmsAvailableView = findViewById(R.id.newSmsAvailable);
    newSmsAvailableText = (TextView) findViewById(R.id.newSmsAvailableText);

    // initViews uses the views just looked up, so it has to come after them.
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.instant_message_popup, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isActive.set(false);
  }

  /**
   * Overridden so the Activity can update itself with the Extras from the new intent
   * in case of a new FreeMessage or PayMessage
   *
   * @param intent the new Intent
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes the new intent the one that handleIntent, isChatIntent and markSmsAsRead read on the
    // next onResume.
    setIntent(intent);
    handler.sendEmptyMessage(77);
    // Only FreeMessage intents update the unfetched count here. A missing extra gives 0.
    if (FreeMessageProvider.threadItemType.equals(intent.getType())) {
      unfetchedFreeMessages = intent.getIntExtra("SMSInstantMessagePopupActivity.UNFETCHED_FM", 0);
      updateNewMessagesCount();
      AppLogger.logVerbose(TAG2, "new FM; unfetched: " + unfetchedFreeMessages);
    }
    wakeIfLocked();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    SharedPreferences.Editor edit;
    switch (item.getItemId()) {
      case android.R.id.home:
        navigateUp();
        return true;
      case R.id.menuItemInstantMessagePopupActivate:
        edit = preferences.edit().putBoolean("smsPopupEnabled", true);
        break;
      case R.id.menuItemInstantMessagePopupDeactivate:
        edit = preferences.edit().putBoolean("smsPopupEnabled", false);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    edit.commit();
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so the observer is active only while the popup is
    // resumed.
    getContentResolver().unregisterContentObserver(smsObserver);
    // Marking read and clearing isActive only when finishing leaves both untouched across a pause
    // that is followed by a resume.
    if (isFinishing()) {
      markSmsAsRead();
      isActive.set(false);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem itemA = menu.findItem(R.id.menuItemInstantMessagePopupActivate);
    MenuItem itemD = menu.findItem(R.id.menuItemInstantMessagePopupDeactivate);
    if (preferences.getBoolean("smsPopupEnabled", true)) {
      itemA.setVisible(false);
      itemA.setEnabled(false);
      itemD.setVisible(true);
      itemD.setEnabled(true);
    } else {
      itemA.setVisible(true);
      itemA.setEnabled(true);
      itemD.setVisible(false);
      itemD.setEnabled(false);
    }
    return true;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    isActive.set(true);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    AppLogger.logVerbose(TAG2, "onRestoreInstanceState"); //$NON-NLS-1$
    if (state != null && state.containsKey(SAVED_STATE_KEY)) {
      Bundle instanceState = state.getBundle(SAVED_STATE_KEY);
      boolean error = instanceState.getBoolean("ERROR_SENDING");
      setErrorSendingVisible(error);
      String senderName = instanceState.getString("RECEIVED_MESSAGE_TEXT");
      senderNumberText.setText(senderName == null ? "" : senderName);
      String replyMessage = instanceState.getString("REPLY_TEXT");
      replyField.setText(replyMessage == null ? "" : replyMessage);
      this.receivedSender = instanceState.getString("RECEIVED_MESSAGE_SENDER");
      this.unfetchedFreeMessages = instanceState.getInt("UNFETCHED_FM");
      this.smsMarkedRead = instanceState.getBoolean("SMS_MARKED_READ", false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActive.set(true);
    AppConstants.getInstance().setConfigured(false);
    AppLogger.logVerbose(TAG2, "onResume"); //$NON-NLS-1$

    // Reapplied on every resume, which is why both setup methods remove the watchers before adding
    // one.
    handleIntent(getIntent());
    getContentResolver().registerContentObserver(SmsQueries.inboxSmsUri, true, smsObserver);
    // Queues message 77 for handlerCallback on each resume.
    handler.sendEmptyMessage(77);
    markSmsAsRead();
  }

  @Override
  protected void onSaveInstanceState(Bundle outInstanceState) {
    super.onSaveInstanceState(outInstanceState);
    Bundle data = new Bundle();
    data.putString("REPLY_TEXT", getSenderNumber());
    data.putBoolean("ERROR_SENDING", errorSending);
    data.putBoolean("FM_RECEIVED_AND_SETUP", freeMessageSetUp);
    data.putString("RECEIVED_MESSAGE_TEXT", senderNumberText.getText().toString());
    data.putString("RECEIVED_MESSAGE_SENDER", receivedSender);
    data.putInt("UNFETCHED_FM", unfetchedFreeMessages);
    data.putBoolean("SMS_MARKED_READ", smsMarkedRead);
    outInstanceState.putBundle(SAVED_STATE_KEY, data);
  }

  @Override
  protected void onStop() {
    super.onStop();
    isActive.set(false);
    AppLogger.logVerbose(TAG2, "onStop");
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_smsinstant_message_popup;
  }
}
