/*
 * Drives a settings screen that stores account credentials, the verified sender phone number and
 * notification options in shared preferences, and runs the number verification workflow. Work is
 * started by sending intents to NumberVerificationService2 with startService, usually with the
 * DIALOG_TRANSMITTAL progress dialog shown; the service answers by broadcast, and onAction
 * dismisses that progress dialog and branches on the response action and success. The fields
 * newNumber, numberToDelete, deleteRequested and pendingSenderDialog carry state between a request
 * and its broadcast reply, so the sender of a request must set them before starting the service.
 * Dialogs use the managed showDialog/onCreateDialog/onPrepareDialog cycle, and showFreshDialog
 * forces every managed dialog to be rebuilt from current state.
 */
package app.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.resources2.ViewIds;
import app.resources2.StringResources;
import app.resources2.LayoutIds;
import app.contacts.PhoneNumber;
import app.data.model.PhoneNumber2;
import app.data.model.PhoneNumberList2;
import app.data.model.QueryMap;
import app.messaging.notify.AbstractContactResolver;
import app.messaging.notify.AppLogger;
import app.messaging.notify.PrefsUtil;
import app.messaging.notify.ContactsHelper;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.CipherHolder;
import app.messaging.notify.PhoneNumberWatcher;
import com.google.i18n.phonenumbers.NumberParseException;

import de.sydevia.mobile.android.smslib.services.ActionProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.ServiceEventListener;
import de.sydevia.mobile.android.smslib.services.ServiceTag;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;
import de.sydevia.mobile.android.smslib.services.freemessage2.ResultCallback;
import de.sydevia.mobile.android.smslib.services.freemessage2.ResultListener;
import de.sydevia.mobile.android.smslib.services.number.NumberResponse;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationOperation;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用设置存储器，以及用户界面初始化
 */
public abstract class SettingsActivityBase extends BaseActivity implements
		ServiceConnection, ServiceTag, ResultListener, ResultCallback {

	/**
	 * Request code passed back to onActivityResult when the contact picker returns; request code 5
	 * there carries the ringtone picker result instead.
	 */
	private static final int ACTIVITYID_CHOOSE_FROM_CONTACTS = 0;

	/**
	 * Managed dialog ids; they must stay within 0..20 because showFreshDialog removes exactly that
	 * range before showing a dialog.
	 */
	private static final int DIALOG_CREDENTIALS = 0;
	private static final int DIALOG_ADD_NUMBER = 2;
	private static final int DIALOG_NEW_NUMBER = 3;
	private static final int DIALOG_VERIFY_NUMBER = 4;
	private static final int DIALOG_TRANSMITTAL = 5;
	private static final int DIALOG_VERIFICATION_FAILED = 6;
	private static final int DIALOG_DELETE_NUMBER = 7;
	private static final int DIALOG_CONFIRM_DELETE_NUMBER = 8;
	
	/**
	 * Ids of the two dialogs built by the Bundle-taking onCreateDialog, whose title and message
	 * come from the Bundle filled in showMessageDialog.
	 */
	private static final int MESSAGE_DIALOG = 19;
	private static final int DEPOSIT_DIALOG = 20;

	/**
	 * Bundle key under which selectedNumberHolder[0] survives recreation, written in
	 * onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_SELECTED_NUMBER = "STATE_SELECTED_NUMBER";

	private static final String TAG = "SettingsLibActivity";

	/**
	 * Static, so these values are shared by every instance and outlive a recreated activity;
	 * deleteRequested decides how a DELETE_NUMBER success is handled in onAction.
	 */
	static int lastRequestCode;
	static boolean deleteRequested;
	/**
	 * Fallback number used by submitNewNumber and the verify dialog text when newNumber is null.
	 */
	static String defaultNumber;

	Handler handler;

	/**
	 * Replaced in onResume; onPause commits the old editor first, so swapping editors drops no
	 * pending edits.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	String email;
	String password;
	private EditText emailInput;
	private EditText passwordInput;

	EditText senderInput;
	/**
	 * Number being added or verified; logged and reused by the SUBMIT, DELETE and VERIFY branches
	 * of onAction and cleared once verification succeeds.
	 */
	String newNumber;
	String verificationNumber;
	/**
	 * Number chosen for deletion; sent by applyActionBarSettings and removed from local storage
	 * when the server confirms.
	 */
	String numberToDelete;

	/**
	 * Window token of the verify or credentials dialog, captured in onPrepareDialog and used by
	 * submitNewNumber to hide the soft keyboard.
	 */
	private IBinder windowToken;

	/**
	 * Number taken from a picked contact; onPrepareDialog puts it into the new-number field once
	 * and resets it to empty.
	 */
	private String pendingNewNumberText;

	boolean verifyPending = false;

	/**
	 * One-element array holding the selected number, saved and restored across rotation under
	 * STATE_SELECTED_NUMBER.
	 */
	final String[] selectedNumberHolder = new String[1];

	private TextView soundInfoView;

	private Button soundButton;

	private CheckBox vibrationCheckBox;

	private CheckBox shakeCheckBox;

	private CheckBox crittercismCheckBox;

	/**
	 * Ringtone picker intent built once in onCreate with the default notification sound and type.
	 */
	Intent ringtoneIntent;

	private int retryCount = 0;

	private int attemptCount = 0;

	private Button aboutButton;

	/**
	 * Set by refreshNumbersAndPrompt so that the next GET_NUMBERS reply opens the sender chooser
	 * instead of ending silently.
	 */
	private boolean pendingSenderDialog = false;

	/**
	 * Listeners obtained from bound services; each is registered with this activity on connect and
	 * unregistered on disconnect.
	 */
	private ArrayList<ServiceEventListener> serviceCallbacks = new ArrayList<>();

	/*
	 * on element click
	 */
	private View.OnClickListener fieldClickListener = new SettingsViewClickListener(this);

	/**
	 * Shared click handlers attached to the credential fields and the sender field in setupViews.
	 */
	private View.OnClickListener senderClickListener = new ButtonClickListener(this);

	public SettingsActivityBase() {
		init();
	}

	public static void init() {
	}

	/*
	 * 接口话方法
	 */
	@Override
	public boolean usesServiceBroadcasts() {
		return true;
	}

	@Override
	protected boolean showSettingsMenuItem() {
		return false;
	}

	@Override
	protected CharSequence getCapabilitiesSubtitle(QueryMap settings) {
		return null;
	}

	/*
	 * 显示在用户界面的方法
	 */
	protected void showResDialog(int title, int message, boolean showPayment) {
		// Resolves both string resources before delegating, so callers pass resource ids and
		// showMessageDialog receives text.
		String title2 = getString(title);
		String message2 = getString(message);

		showMessageDialog(title2, message2, showPayment);
	}

	protected void showMessageDialog(String title, CharSequence message,
			boolean showPayment) {

		// dismissDialog throws when the progress dialog was never shown, so the failure is
		// ignored; the progress dialog must not stay above the message.
		try {
			dismissDialog(DIALOG_TRANSMITTAL);
		} catch (Exception ignore) {
		}

		// These keys are read back in onPrepareDialog(int, Dialog, Bundle), which sets the real
		// title and message each time the dialog appears.
		Bundle b = new Bundle();
		b.putString("DIALOGDATA_TITLE", title);
		b.putString("DIALOGDATA_MESSAGE", message.toString());

		// The deposit variant adds a neutral button that opens a link, used for payment-related
		// errors.
		if (showPayment) {
			showDialog(DEPOSIT_DIALOG, b);
		} else {
			showDialog(MESSAGE_DIALOG, b);
		}
	}

	/*
	 * 处理广播
	 */
	@Override
	public void onAction(Context context, Intent intent) {
		// Every broadcast ends any pending transmission, so the progress dialog is dismissed
		// before the action is inspected.
		super.onAction(context, intent);

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		try {
			dismissDialog(DIALOG_TRANSMITTAL);
		} catch (Exception e1) {
		}

		// Number service replies are wrapped in NumberResponse; without the response extra nothing
		// can be decided and the broadcast is only logged.
		if (NumberVerificationService2.BROADCAST_ACTION.equals(action)) {
			Parcelable responseParam = extras
					.getParcelable(AbstractService.broadcastResponseExtra);
			if (responseParam == null) {
				AppLogger.logWarn(TAG,
						AbstractService.broadcastResponseExtra
								+ " was null!");
				return;
			}
			
			NumberResponse request = new NumberResponse(responseParam);
			
			// Failures are handled per operation and then return: a failed VERIFY shows the
			// verification-failed dialog, a failed CHECK picks a replacement sender, and any other
			// failure shows the service's error message.
			if (!request.isSuccess()) {
				if (request.action == NumberVerificationOperation.VERIFY_NUMBER) {
					onVerificationStarted();

					showFreshDialog(DIALOG_VERIFICATION_FAILED);
				} else if (request.action == NumberVerificationOperation.CHECK_NUMBER) {

					// A rejected sender check falls back to a verified default number, then to any
					// verified number; with neither, the sender field and stored senderNumber are
					// cleared.
					boolean senderFound = true;

					PhoneNumberList2 verifiedPhones = VerifiedNumbers.getVerifiedNumbers(this);
					if (verifiedPhones.size() > 0) {
						String replacementNumber = null;

						for (PhoneNumber2 pn : verifiedPhones) {
							if (pn.isDefaultNumber() && pn.isVerified()) {
								replacementNumber = pn.getE164Format();
								break;
							}
						}

						// 后备方案：选择任一已验证号码
						if (replacementNumber == null) {
							for (PhoneNumber2 pn : verifiedPhones) {
								if (pn.isVerified()) {
									replacementNumber = pn.getE164Format();
									break;
								}
							}
						}
						
						if (replacementNumber != null) {
							senderInput.setText(replacementNumber);
							prefsEditor.putString("senderNumber",
									replacementNumber);
						} else {
							senderFound = false;
						}
					} else {
						senderFound = false;
					}
					
					if (!senderFound) {
						this.senderInput.setText("");
						prefsEditor.remove("senderNumber");
					}

					prefsEditor.commit();
				} else {
					CharSequence reason = ServiceErrorFactory.getErrorMessage(this,
							request.getError());

					showMessageDialog(
							getString(StringResources.settings_generic_error_title),
							reason, false);
				}
				
				return;
			}

			// A confirmed SUBMIT leads through onNumberAdded to the verification-code dialog.
			if (request.action == NumberVerificationOperation.SUBMIT_NUMBER) {
				AppLogger.logInfo(TAG, this.newNumber + " added");
				onNumberAdded(this.newNumber);
				return;
			}

			// With deleteRequested false the DELETE came from getCapabilitiesText, and the same
			// newNumber is submitted again through removeNewNumber, whose SUBMIT reply opens the
			// verify dialog. With deleteRequested true the number is dropped from local storage
			// and the list is reloaded below.
			if (request.action == NumberVerificationOperation.DELETE_NUMBER) {
				AppLogger.logInfo(TAG, this.newNumber + " deleted");
				if (!deleteRequested) {
					removeNewNumber();
					return;
				}
				VerifiedNumbers.removeVerifiedNumber(prefs, numberToDelete);
			} else if (request.action == NumberVerificationOperation.GET_NUMBERS) {
				// The server list replaces the locally stored verified numbers entirely, then the
				// current sender is checked against it.
				PhoneNumberList2 list = request.getNumbers();
				AppLogger.logVerbose(TAG, "got numbers " + list.toString());

				VerifiedNumbers.clearVerifiedNumbers(prefsEditor);
				VerifiedNumbers.writeVerifiedNumbers(prefsEditor, list);
				prefsEditor.commit();

				String currentSender = this.senderInput.getText()
						.toString();

				// When the shown sender is no longer verified, the list's preferred number takes
				// its place; without one, ownerPhone and senderNumber are removed and the field is
				// emptied.
				if (!list.contains(currentSender)) {
					PhoneNumber pn = list.getPreferredNumber();

					if (pn != null) {
						this.senderInput.setText(pn.getE164Format());
						prefsEditor.putString("senderNumber",
								pn.getE164Format());
					} else {
						prefsEditor.remove("ownerPhone");
						prefsEditor.remove("senderNumber");
						senderInput.setText("");
					}

					prefsEditor.commit();
				}

				// Finishes the delete flow started by applyActionBarSettings: the flag is reset
				// and the remaining sender is checked with the server.
				if (deleteRequested) {
					deleteRequested = false;
					checkForAppUpdate();
					return;
				}

				if (pendingSenderDialog) {
					pendingSenderDialog = false;
					showFreshDialog(DIALOG_ADD_NUMBER);
				}
				return;
			} else if (request.action == NumberVerificationOperation.VERIFY_NUMBER) {
				// On successful verification the number becomes the sender, is stored both as
				// senderNumber and as a verified number, and newNumber is cleared; a parse failure
				// leaves newNumber as it was.
				onVerificationStarted();
				senderInput.setText(this.newNumber);
				this.prefsEditor.putString("senderNumber", this.newNumber)
						.commit();
				try {
					VerifiedNumbers.addVerifiedNumber(this, new PhoneNumber2(this.newNumber));
					this.newNumber = "";
				} catch (NumberParseException e) { 
				}

				try {
					dismissDialog(DIALOG_TRANSMITTAL);
				} catch (Exception e1) {
				}
			} else {
				return;
			}

			// Reached only after a DELETE with deleteRequested or a successful VERIFY, so the
			// verified list is fetched again; its GET_NUMBERS reply returns early and does not
			// loop back here.
			refreshNumbers();
		} else {
			String responseString = intent.getStringExtra("responseString");
			intent.getStringExtra("responseBody");
			String responseType = intent.getStringExtra("responseType");
			// errorCode defaults to 0 when the extra is absent, so non-error broadcasts skip both
			// error branches.
			int errorCode = intent.getIntExtra("errorCode", 0);

			// A 400 response is classified by searching responseString for server error keywords;
			// the payment cases use the deposit dialog, and an unrecognised 400 is shown as a
			// network problem.
			if (errorCode == 400 || errorCode == HttpStatus.SC_BAD_REQUEST) {
				if (responseString.contains("PHONE_NUMBER_FORMAT")) {
					showResDialog(StringResources.settings_bad_destination_title,
							StringResources.settings_bad_destination_message, false);
				} else if (responseString.contains("NO_MAIL_CONTRACT")
						|| responseString.contains("PAYMENT_BLACKLISTED")) {
					showResDialog(StringResources.settings_invalid_payment_data_title,
							StringResources.settings_invalid_payment_data_message,
							true);
				} else if (responseString.contains("NO_VALID_PAYMENT_DEFINED")) {
					showResDialog(StringResources.settings_no_payment_data_title,
							StringResources.settings_no_payment_data_message, true);
				} else if (responseString.contains("NUMBER_LIMIT")) {
					showResDialog(StringResources.settings_too_many_senders_title,
							StringResources.maxSenders, false);
				} else if (responseString.contains("500")) {
					showResDialog(StringResources.settings_generic_error_title,
							StringResources.settings_generic_error_message, false);
				} else {
					showNoNetworkDialog();
				}
			} else if (errorCode == 403) {
				AppLogger.logDebug(TAG, "http response: "
						+ responseType);
				showAuthError();
			} else if (SmsSendService.responseAction.equals(intent.getAction())) {
				String requestType = intent.getStringExtra("requestType");

				if (SmsSendService.authenticationAction.equals(requestType)) {
					emailInput.setText(email);
					emailInput.refreshDrawableState();
					passwordInput.setText(password);
					passwordInput.refreshDrawableState();

					CredentialLocker.storeCredentials(this, this.email,
							this.password);

					BaseRequest.clearState(this);

					refreshNumbersAndPrompt();

					((SmsApplication) getApplication()).getDataSource()
							.reload();
				}
			}

		}

	}

	/*
	 * 根据代码显示对话框
	 */
	void showFreshDialog(int id) {
		// Managed dialogs are cached after their first creation, so onCreateDialog would otherwise
		// not run again; removing ids 0 through 20 covers every id from DIALOG_CREDENTIALS (0) to
		// DEPOSIT_DIALOG (20).
		AppLogger.logInfo(TAG, "showing dialog " + id);
		// 先移除所有已创建的对话框，使其重新创建
		for (int n = 0; n <= 20; n++) {
			try {
				removeDialog(n);
			} catch (Exception ignore) {
			}
		}
		showDialog(id);
	}

	/*
	 * 处理选中的联系人号码
	 */
	private void handlePickedNumber(Intent data) {
		AppLogger.logInfo(TAG, "" + data.getDataString());

		// A contact without a readable number yields an empty field rather than null in the
		// new-number dialog.
		String number = ContactsHelper.getNumberFromContact(this, data.getData());
		this.pendingNewNumberText = number != null ? number : "";
		
		showFreshDialog(DIALOG_NEW_NUMBER);
	}

	/*
	 * 确定无网状态
	 */
	boolean isNetworkAvailable() {
		// Any active network counts as available, whether or not it is connected; an exception
		// while asking yields false.
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			available = info != null;
		} catch (Exception ignore) {
		}

		return available;
	}

	final void showNoNetworkDialog() {
		showResDialog(StringResources.dialog_no_network_connection_title,
				StringResources.dialog_no_network_connection, false);
	}

	protected void getCapabilitiesText() {

		// Sends a DELETE_NUMBER request for newNumber without setting deleteRequested, so onAction
		// answers the reply by submitting the same number again; nothing happens while newNumber
		// is null.
		if (this.newNumber == null) {
			return;
		}

		AppLogger.logInfo(TAG, "delete number " + this.newNumber);
		showDialog(DIALOG_TRANSMITTAL);
		Intent intent = new Intent(NumberVerificationService2.DELETE_NUMBER_ACTION);
		intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, this.newNumber);
		startService(intent);
		lastRequestCode = DIALOG_VERIFY_NUMBER;
	}

	protected void onNumbersChanged() {
	}

	// 广播动作注册
	@Override
	public void onActionsRegistered(List<String> actions) {
		// Adding both actions here is what routes number service replies and SMS service responses
		// into onAction.
		super.onActionsRegistered(actions);

		actions.add(NumberVerificationService2.BROADCAST_ACTION);
		actions.add(SmsSendService.responseAction);
	}

	/**
	 * The reply arrives as a GET_NUMBERS broadcast in onAction, which stores the list and fixes
	 * the sender field.
	 */
	protected void loadVerifiedNumbers(boolean withProgress) {
		if (withProgress) {
			showDialog(DIALOG_TRANSMITTAL);
		}
		AppLogger.logInfo(TAG, "getVerifiedNumbers");
		startService(new Intent(NumberVerificationService2.GET_NUMBERS_ACTION));
	}

	/*
	 * convenience methods for subclasses
	 */

	protected Uri getSoundUri(String key) {
		// An empty stored value is replaced by the system default notification sound and written
		// to the editor; it is saved on the next commit, at the latest in onPause.
		String uriStr = prefs.getString(key, "");

		if (TextUtils.isEmpty(uriStr)) {
			uriStr = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
			prefsEditor.putString(key, uriStr);
		}

		return Uri.parse(uriStr);
	}

	protected void checkForAppUpdate() {
		// Sends the stored sender as digits only when it parses; an unparsable value is sent as
		// stored, minus one leading plus sign.
		String numberString = prefs.getString("senderNumber", "");

		PhoneNumber number = null;
		try {
			number = new PhoneNumber(numberString);
		} catch (NumberParseException e) {
			if (numberString.startsWith("+")) {
				numberString = numberString.substring(1, numberString.length());
			}
		}

		showDialog(DIALOG_TRANSMITTAL);
		Intent intent = new Intent(NumberVerificationService2.CHECK_NUMBER_ACTION);
		intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, number != null ? number.getDigitsOnly() : numberString);
		startService(intent);
	}

	protected void onNumberAdded(String number) {
		showFreshDialog(DIALOG_VERIFY_NUMBER);
	}

	protected void applyActionBarSettings() {

		// Marks the upcoming DELETE_NUMBER reply as a user deletion, so onAction removes
		// numberToDelete locally and reloads instead of resubmitting.
		deleteRequested = true;

		showDialog(DIALOG_TRANSMITTAL);
		Intent intent = new Intent(NumberVerificationService2.DELETE_NUMBER_ACTION);
		intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, this.numberToDelete);
		startService(intent);
	}

	@Override
	protected final boolean setSettingsIntentClass(Intent intent) {
		return false;
	}

	protected void showNewNumberDialog() {
		showFreshDialog(DIALOG_NEW_NUMBER);
	}

	protected void refreshNumbers() {
		loadVerifiedNumbers(false);
	}

	protected void refreshNumbersAndPrompt() {
		// The flag makes the GET_NUMBERS handler open the sender chooser once the list has
		// arrived.
		this.pendingSenderDialog = true;
		loadVerifiedNumbers(true);
	}

	protected void submitNewNumber() {

		AppLogger.logInfo(TAG, "new number: " + this.newNumber);
		AppLogger.logInfo(TAG, "verification number entered");

		// The window token was captured when the verify dialog was prepared, so the keyboard can
		// be hidden from it here.
		lastRequestCode = DIALOG_VERIFY_NUMBER;

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

		Intent intent = new Intent(NumberVerificationService2.VERIFY_NUMBER_ACTION);
		// Falls back to the static defaultNumber when no number is being added; the service
		// receives that number together with the entered verification code.
		if (this.newNumber == null) {
			this.newNumber = defaultNumber;
		}
		intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, this.newNumber);
		intent.putExtra(NumberVerificationService2.VERIFY_CODE_EXTRA, this.verificationNumber);

		startService(intent);
	}

	protected void onAddNumberClicked() {
		showNewNumberDialog();
	}

	protected void openWebsite() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.getInstance().getReceivedAction()));
		startActivity(intent);
	}

	protected void postRefresh() {
		// Runs CheckContactsTask on the main thread through the handler created in onCreate.
		handler.post(new CheckContactsTask(this));
	}

	protected void onVerificationStarted() {
	}

	/*
	 * 活动结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the contact picker and the ringtone picker (request code 5) are handled; the editor
		// is committed whatever the request code.
		if (requestCode == ACTIVITYID_CHOOSE_FROM_CONTACTS) {
			if (resultCode == RESULT_OK) {
				handlePickedNumber(data);
			}
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			Uri chosenUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			boolean soundSet = false;
			// A null picked URI means the silent entry was chosen, so the preference is set to
			// "silent" and the mute label is shown; the same happens if reading the title throws.
			if (chosenUri != null) {

				try {
					prefsEditor.putString("sound_conversation_open",
							chosenUri.toString());

					String soundTitle = getRingtoneTitle(chosenUri);
					soundInfoView.setText(soundTitle);
					soundSet = true;
				} catch (NullPointerException ignore) {
				}

			}

			if (!soundSet) {
				prefsEditor.putString("sound_conversation_open",
						"silent");

				soundInfoView
						.setText(StringResources.settings_sound_mute);
			}
		}
		prefsEditor.commit();
	}

	private String getRingtoneTitle(Uri chosenUri) {
		
		// Null, empty or "silent" URIs all produce the mute label; a ringtone that cannot be
		// resolved yields an empty title.
		String uriStr = chosenUri == null ? null : chosenUri.toString();
		if (TextUtils.isEmpty(uriStr) || uriStr.equals("silent")) {
			return getString(StringResources.settings_sound_mute);			
		}
		
		String soundTitle = "";
		try {
			Ringtone chosenSound = RingtoneManager.getRingtone(
					this, chosenUri);
			soundTitle = chosenSound.getTitle(this);
		} catch (NullPointerException ignore) {
		}
		return soundTitle;
	}

	protected void showSenderDialog() {
		showFreshDialog(DIALOG_ADD_NUMBER);
	}

	protected void showAuthError() {
		// The progress dialog may not exist, so the failure to dismiss it is only printed.
		try {
			dismissDialog(DIALOG_TRANSMITTAL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(StringResources.settings_auth_error_title);
		alert.setMessage(getString(StringResources.settings_auth_error_message));

		// The OK button's listener runs a settings refresh; credentials are reloaded from storage
		// right after showing the alert.
		alert.setButton(getString(StringResources.ok), new SettingsRefreshListener(this));

		alert.show();
		CredentialLocker.loadCredentials(this);
	}

	protected void showNoSenderAdvice() {
		// OK and Cancel lead to different listeners: OK saves the sender number, Cancel reopens
		// the sender chooser.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringResources.advice);
		builder.setMessage(StringResources.noSenderMsg);
		builder.setPositiveButton(StringResources.ok, new SaveSenderNumberListener(this));
		builder.setNegativeButton(StringResources.cancel, new ShowSenderDialogListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handler = new Handler();
		
		// Built once and reused each time the sound button starts the picker, with notification
		// sounds and the system default preselected.
		ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtoneIntent
				.putExtra(
						RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
						RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				StringResources.settings_sound_choose_title);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);

		emailInput = (EditText) findViewById(ViewIds.email_input);
		passwordInput = (EditText) findViewById(ViewIds.password_input);

		senderInput = (EditText) findViewById(ViewIds.sender_input);

		soundInfoView = (TextView) findViewById(ViewIds.infoSoundConversationOpen);
		soundButton = (Button) findViewById(ViewIds.buttonSoundConversationOpen);

		vibrationCheckBox = (CheckBox) findViewById(ViewIds.vibrationCheckBox);
		shakeCheckBox = (CheckBox) findViewById(ViewIds.shakeGestureCheckBox);
		crittercismCheckBox = (CheckBox) findViewById(ViewIds.crittercismOptOutCheckBox);
		aboutButton = (Button) this.findViewById(ViewIds.about);

		TextView v = (TextView) findViewById(ViewIds.version);
		v.setText(getString(StringResources.app_version_name));

		/*
		 * 在旋转时恢复所选号码
		 */
		if (savedInstanceState != null) {
			selectedNumberHolder[0] = savedInstanceState.getString(STATE_SELECTED_NUMBER);
		}

		prefs = PrefsUtil.defaultPrefs(this);
		prefsEditor = prefs.edit();
	}

	/*
	 * 动态对话框初始化
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Runs only on a dialog's first creation or after showFreshDialog removed it, so the
		// verified number list loaded here reflects storage at that moment.
		this.appState = AbstractContactResolver.getInstance();
		
		Dialog dialog = null;
		PhoneNumberList2 verifiedNumbers = VerifiedNumbers.loadVerifiedNumbers(this.prefs);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater factory = LayoutInflater.from(getDialogContext());

		switch (id) {
		case DIALOG_VERIFY_NUMBER: {
			View verifyNumberView = factory.inflate(LayoutIds.verify_number,
					null);
			builder.setView(verifyNumberView);

			TextView verificationCodeMsg = (TextView) verifyNumberView
					.findViewById(ViewIds.verificationCodeMsg);
			// The layout's text acts as a format template; the number is inserted as "an " plus
			// the number, or as an empty string when neither newNumber nor defaultNumber is set.
			String verificationCodeMsgTemplate = verificationCodeMsg.getText()
					.toString();

			String number = "";
			if (this.newNumber == null) {
				if (defaultNumber != null) {
					number = "an " + defaultNumber;
				}
			} else {
				number = "an " + this.newNumber;
			}

			verificationCodeMsg.setText(String.format(
					verificationCodeMsgTemplate, number));

			builder.setTitle(StringResources.verify);

			builder.setOnCancelListener(new CancelDialogListener3(this));

			builder.setPositiveButton(StringResources.ok,
					new VerifyNumberClickListener(this, verifyNumberView));

			// The neutral button requests a fresh verification code through ResendOnClickListener.
			builder.setNeutralButton(StringResources.newCode, new ResendOnClickListener(this));
			break;
		}
		case DIALOG_NEW_NUMBER: {
			View newNumberView = factory.inflate(LayoutIds.new_number, null);
			builder.setView(newNumberView);

			EditText newNumberField = (EditText) newNumberView
					.findViewById(ViewIds.new_number);
			newNumberField.addTextChangedListener(new PhoneNumberWatcher(this));

			builder.setTitle(StringResources.enterNewNumber);

			builder.setNegativeButton(getString(StringResources.cancel),
					new ShowSenderDialogListener(this));

			builder.setNeutralButton(StringResources.chooseFromContacts,
					new StartActivityClickListener(this));

			// The OK button gets no click listener here; the DialogShowListener set below is
			// attached when the dialog is shown.
			builder.setPositiveButton(StringResources.ok, null);
			
			AlertDialog dl = builder.create();
			dl.setOnShowListener(new DialogShowListener(this));
			dialog = dl;
			return dialog;
		}
		case DIALOG_CREDENTIALS: {

			View v = factory.inflate(LayoutIds.credentials, null);
			builder.setView(v);

			EditText emailInput = (EditText) v.findViewById(ViewIds.email_input);
			EditText passwordInput = (EditText) v
					.findViewById(ViewIds.password_input);

			builder.setTitle(StringResources.messageOptions);

			builder.setNegativeButton(getString(StringResources.cancel),
					new NoOpDialogListener(this));

			builder.setPositiveButton(StringResources.ok, new CredentialsClickListener(this, emailInput, passwordInput));

			break;
		}

		case DIALOG_TRANSMITTAL: {
			// Progress dialog shown while any service request is in flight; every broadcast in
			// onAction dismisses it.
			ProgressDialog progress = new ProgressDialog(this);

			progress.setTitle(StringResources.transmittal);
			progress.setMessage(getString(StringResources.transmittalMsg));

			return progress;
		}

		case DIALOG_VERIFICATION_FAILED: {
			builder.setTitle(StringResources.verificationCodeErrorTitle);

			builder.setMessage(StringResources.verificationCodeError);

			builder.setPositiveButton(StringResources.ok, new ReloadClickListener(this));

			builder.setOnCancelListener(new CancelListener(this));

			return builder.create();
		}
		case DIALOG_ADD_NUMBER: {
			builder.setTitle(StringResources.chooseSender);


			// A new number may only be requested while the count of verified numbers is below the
			// configured limit; with a limit of 3 and two verified numbers the button appears,
			// with three it does not.
			if (verifiedNumbers.size() < AppConstants.getInstance().getRetryCount()) {
				// 中性按钮，要求新号码
				builder.setNeutralButton(StringResources.newNumber,
						new DialogPositiveListener(this));
			}

			// Deletion is offered only with at least two verified numbers, so the last one cannot
			// be removed from this chooser.
			if (verifiedNumbers.size() > 1) {
				builder.setNegativeButton(StringResources.deleteNumber,
						new SettingsCancelListener(this));
			}

			String[] items = verifiedNumbers.getVerifiedNumberStrings();

			// The current sender is preselected; when it is not found the first item stays
			// selected.
			int selectedIndex = 0;
			for (int n = 0; n < verifiedNumbers.size(); n++) {
				if (verifiedNumbers.get(n).equals(
						this.senderInput.getText().toString())) {
					selectedIndex = n;
					break;
				}
			}

			builder.setSingleChoiceItems(items, selectedIndex, new SenderNumberPickListener(this, verifiedNumbers));

			break;
		}

		case DIALOG_DELETE_NUMBER: {
			builder.setTitle(StringResources.chooseSenderDelete);

			builder.setNegativeButton(StringResources.cancel,
					new CancelClickListener(this));

			String[] items = verifiedNumbers.getVerifiedNumberStrings();

			// -1 leaves no item checked, so the user must pick the number to delete.
			int selectedIndex = -1;

			builder.setSingleChoiceItems(items, selectedIndex,
					new ItemSelectListener(this, verifiedNumbers));
			break;
		}

		case DIALOG_CONFIRM_DELETE_NUMBER: {
			builder.setTitle(StringResources.confirm_delete_title);

			String number = this.numberToDelete == null ? "" : this.numberToDelete;
			builder.setMessage(getString(StringResources.confirm_delete_message, number));
			builder.setPositiveButton(StringResources.delete, new RetryClickListener(this));
			builder.setNegativeButton(StringResources.cancel, new SettingsDialogOkListener(this));
			break;
		}
		default:
			return super.onCreateDialog(id);
		}

		dialog = builder.create();

		return dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case MESSAGE_DIALOG: {
			// Title and message are set to a placeholder so the AlertDialog creates those views;
			// onPrepareDialog replaces them with the Bundle values each time.
			builder.setTitle(" ");
			builder.setMessage(" ");

			builder.setPositiveButton(StringResources.ok, null);
			break;
		}
		case DEPOSIT_DIALOG: {
			builder.setTitle(" ");
			builder.setMessage(" ");

			builder.setPositiveButton(StringResources.ok, null);

			String btnText = getString(StringResources.deposit);
			builder.setNeutralButton(btnText, new OpenLinkClickListener(this));
			break;
		}

		default:
			return super.onCreateDialog(id, args);
		}

		AlertDialog dialog = builder.create();

		return dialog;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists edits made through the editor since the last commit, including defaults written
		// by getSoundUri.
		prefsEditor.commit();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		PhoneNumberList2 verifiedNumbers = VerifiedNumbers
				.loadVerifiedNumbers(this.prefs);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_VERIFY_NUMBER: {
			// Stores the verify dialog's window token for hiding the keyboard in submitNewNumber.
			View verifyNumberView = dialog.findViewById(ViewIds.verify_number);
			this.windowToken = verifyNumberView.getWindowToken();
			break;
		}

		case DIALOG_NEW_NUMBER: {
			// prepare dialog
			EditText newNumberField = (EditText) dialog
					.findViewById(ViewIds.new_number);
			// Applies the number picked from contacts once, then resets it so the next opening
			// starts with the stored empty value.
			newNumberField.setText(this.pendingNewNumberText);
			this.pendingNewNumberText = "";

			break;
		}

		case DIALOG_CREDENTIALS: {
			EditText emailInput = (EditText) dialog
					.findViewById(ViewIds.email_input);
			EditText passwordInput = (EditText) dialog
					.findViewById(ViewIds.password_input);

			CipherHolder.Cipher2 cipher = CipherHolder.getCipher();

			// Reloads stored credentials each time the dialog is prepared so the fields show the
			// current values.
			CredentialLocker.loadCredentials(this);

			String str = CredentialLocker.getUsername();

			str = cipher.encrypt(str);
			emailInput.setText(str);

			String password = CredentialLocker.getPassword();
			passwordInput.setText(password);

			this.windowToken = passwordInput.getWindowToken();

			break;
		}

		case DIALOG_ADD_NUMBER: {
			builder.setTitle(StringResources.chooseSender);

			String[] items = verifiedNumbers.getVerifiedNumberStrings();

			if (items.length < AppConstants.getInstance().getRetryCount()) {
				// 中性按钮，要求新号码
				builder.setNeutralButton(StringResources.newNumber,
						new DialogPositiveListener(this));
			}

			if (items.length > 1) {
				builder.setNegativeButton(StringResources.deleteNumber,
						new SettingsActionClickListener(this));
			}

			int selectedIndex = 0;
			for (int n = 0; n < items.length; n++) {
				if (items[n].toString().equalsIgnoreCase(
						this.senderInput.getText().toString())) {
					selectedIndex = n;
					break;
				}
			}

			builder.setSingleChoiceItems(items, selectedIndex,
					new SenderChoiceListener(this, verifiedNumbers));
			builder.create();
			break;
		}

		case DIALOG_DELETE_NUMBER: {
			String[] items = verifiedNumbers.getVerifiedNumberStrings();
			int k = -1;
			DialogInterface.OnClickListener listener = new DialogChoiceListener(this, verifiedNumbers);

			builder.setSingleChoiceItems(items, k, listener);
			builder.create();
			break;
		}
		case DIALOG_CONFIRM_DELETE_NUMBER: {
			String number = this.numberToDelete == null ? "" : this.numberToDelete;
			builder.setMessage(getString(StringResources.confirm_delete_message, number));
			builder.create();
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Puts the real title and message from the Bundle into the cached message or deposit
		// dialog every time it is shown.
		if (id == MESSAGE_DIALOG || id == DEPOSIT_DIALOG) {
			AlertDialog a = (AlertDialog) dialog;
			a.setTitle(args.getString("DIALOGDATA_TITLE"));
			a.setMessage(args.getString("DIALOGDATA_MESSAGE"));
		}

		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.prefs = PrefsUtil.defaultPrefs(this);
		this.prefsEditor = this.prefs.edit();

		// Numbers are fetched from the server only when a network and stored credentials both
		// exist; the views are filled from local storage in either case.
		if (isNetworkAvailable()) {
			if (CredentialLocker.hasCredentials(this)) {
				refreshNumbers();
			}
		}

		setupViews();

	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putString(SettingsActivityBase.STATE_SELECTED_NUMBER,
				selectedNumberHolder[0]);

		super.onSaveInstanceState(state);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		AppLogger.logInfo(TAG, "service connected: " + name.toShortString());
		// The binder is expected to be an ActionProvider; its listener is kept and this activity
		// registers with it.
		this.serviceCallbacks.add(((ActionProvider) service).getAction());
		this.serviceCallbacks.get(serviceCallbacks.size() - 1)
				.onEventAdded(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		AppLogger.logInfo(TAG, "onServiceDisconnected");

		// Unregisters this activity from every listener collected in onServiceConnected.
		if (this.serviceCallbacks != null) {
			for (ServiceEventListener listener : this.serviceCallbacks) {
				listener.onEventRemoved(this);
			}
		}
	}

	protected void setupViews() {

		CipherHolder.Cipher2 cipher = CipherHolder.getCipher();

		CredentialLocker.loadCredentials(this);

		String str;

		// Each field is filled only if the layout contains it, because the views were looked up
		// with findViewById in onCreate.
		if (emailInput != null) {

			str = CredentialLocker.getUsername();
			str = cipher.encrypt(str);
			emailInput.setText(str);

			emailInput.setOnClickListener(fieldClickListener);
		}

		if (passwordInput != null) {
			passwordInput.setText(CredentialLocker.getPassword());
			passwordInput.setOnClickListener(fieldClickListener);
		}

		if (senderInput != null) {
			PhoneNumberList2 numbers = VerifiedNumbers
					.getVerifiedNumbers(this);

			String number = this.prefs.getString("senderNumber", "");

			// The stored sender is shown only when it is still among the verified numbers, so a
			// stale value never appears.
			if (numbers.contains(number)) {
				senderInput.setText(number);
			}

			senderInput.setOnClickListener(senderClickListener);
		}

		// The checkbox id may not exist in the resources; the resulting NoSuchFieldError is caught
		// and logged only in debug mode. Notifications for new SMS default to on.
		try {
			CheckBox notificationNewSmsCheckBox = ((CheckBox) findViewById(ViewIds.notificationNewSmsCheckBox));
			if (notificationNewSmsCheckBox != null) {
				notificationNewSmsCheckBox
						.setOnCheckedChangeListener(new NotifyNewSmsCheckListener(this));

				notificationNewSmsCheckBox.setChecked(prefs.getBoolean(
						"notifyNewSms", true));
			}
		} catch (NoSuchFieldError nsfe) {
			if (AppConstants.getInstance().isDebugEnabled()) {
				AppLogger.logWarn(TAG,
						"R.id.notificationNewSmsCheckBox not defined");
			}
		}

		Uri uri = getSoundUri("sound_conversation_open");

		soundButton.setOnClickListener(new RingtonePickerClickListener(this));

		String soundTitle = getRingtoneTitle(uri);
		soundInfoView.setText(soundTitle);

		// Before API 11 there is no hasVibrator, so a vibrator is assumed; without one the whole
		// vibration row is hidden.
		boolean hasVibrator = true;
		if (Build.VERSION.SDK_INT >= 11) {
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			hasVibrator = v.hasVibrator();
		}

		if (hasVibrator) {

			vibrationCheckBox
					.setOnCheckedChangeListener(new VibrationCheckListener(this));
			vibrationCheckBox.setChecked(prefs.getBoolean("vibration", false));
		} else {
			// hide the parent row
			View parent = (View) vibrationCheckBox.getParent();
			parent.setVisibility(View.GONE);
		}

		shakeCheckBox
				.setOnCheckedChangeListener(new ShakeGestureListener(this));
		shakeCheckBox.setChecked(prefs.getBoolean("shake_gesture", false));

		// The checkbox shows the inverse of the stored opt-out flag: checked means not opted out,
		// and the default is checked.
		crittercismCheckBox.setChecked(!prefs.getBoolean(
				"crittercismOptOut", false));

		crittercismCheckBox.setOnCheckedChangeListener(new CrittercismOptOutListener(this));

		if (this.aboutButton != null) {
			this.aboutButton.setOnClickListener(new ActionClickListener2(this));
		}

	}


	protected void removeNewNumber() {
		// Sends SUBMIT_NUMBER for newNumber; its reply reaches onNumberAdded, which opens the
		// verification dialog.
		Intent intent = new Intent(NumberVerificationService2.SUBMIT_NUMBER_ACTION);
		showDialog(DIALOG_TRANSMITTAL);
		intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, this.newNumber);
		startService(intent);

		lastRequestCode = DIALOG_VERIFY_NUMBER;
	}

	@Override
	protected int getLayoutResId() {
		return LayoutIds.settings;
	}
}
