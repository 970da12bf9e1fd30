/*
 * Drives the wizard step where the user confirms a sender number with a code. onCreate reads the
 * number from preferences and skips the step if that number is already in the stored verified
 * list. Otherwise the user types a code, or asks for a new one, and each request goes out as a
 * startService intent to NumberVerificationService2. The replies come back as broadcasts, and
 * onReceiveServiceBroadcast sends each one to a handler by its action. A valid code fetches the
 * verified list, saves it and posts MSG_VERIFICATION_FINISHED through the PauseHandler, which then
 * moves on to the next wizard; subclasses supply every view through the abstract getters.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PauseHandler;

import java.util.List;

public abstract class AbstractLoginWizardVerification extends AbstractWizard implements TextView.OnEditorActionListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate: the displayed switcher
	 * child and the error flag.
	 */
	private static final String STATE_SWITCHER = "state:switcher";

	private static final String STATE_ERROR_APPEARED = "STATE_ERROR_APPEARED";

	public static final String EXTRA_DONT_REG_FM = "LoginWizardVerification.DONT_REG_FM";

	/**
	 * Dialog ids for showDialog, dismissDialog and onCreateDialog; TRANSMIT covers code requests
	 * and the verified-list fetch, SENDCODE covers checking an entered code.
	 */
	private static final int DIALOG_TRANSMIT_PROGRESS = 0;

	private static final int DIALOG_SENDCODE_PROGRESS = 3;

	private static final String TAG = "AbstractLoginWizardVerification";

	private static final int MSG_VERIFICATION_FINISHED = 1;

	static final int MENU_HELP = 100;

	/**
	 * Set by showError and cleared by both buttons; it is saved so that a recreated activity keeps
	 * the error text on the input instead of clearing it.
	 */
	private boolean hasErrorAppeared;

	protected SharedPreferences settings;

	protected String sender;

	boolean hasAnswered = false;

	boolean proceed = false;

	protected EditText verification_input;

	/**
	 * Runs onNumberVerificationFinished for MSG_VERIFICATION_FINISHED and returns true for every
	 * message, including unknown ones.
	 */
	private final Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERIFICATION_FINISHED:
				onNumberVerificationFinished();
				break;
			}
			return true;
		}
	};

	protected Button continueBtn;
	protected ViewSwitcher switcher;
	/**
	 * Child indexes of the ViewSwitcher: 0 is automatic reception, 1 is manual code entry.
	 */
	protected static final int VIEW_AUTOMATIC = 0;
	protected static final int VIEW_MANUAL = 1;
	protected TextView switchManuel;
	protected ImageView manualInfo;
	private PauseHandler handler;

	protected abstract EditText getViewCodeInput();

	protected abstract Button getViewNewCodeInput();

	protected abstract Button getViewContinueButton();

	protected abstract TextView getViewHeadline();

	protected abstract ViewSwitcher getViewCodeInputSwitcher();

	protected abstract TextView getViewCodeInputManuel();

	protected abstract ImageView getViewCodeInputManuelInfo();

	protected abstract void onClickCodeInputManuelInfo();

	/**
	 * Fewest characters needed before the continue button can be clicked; with 1, any non-empty
	 * input enables it.
	 */
	static final int MINIMAL_LENGTH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate:" + hasErrorAppeared);
		// Created first because later steps in onCreate can post to it.
		this.handler = new PauseHandler(handlerCallback);

		settings = this.getSharedPreferences("preferences", 0);
		switcher = getViewCodeInputSwitcher();
		switchManuel = getViewCodeInputManuel();
		manualInfo = getViewCodeInputManuelInfo();

		verification_input = getViewCodeInput();

		// senderNumberNew takes precedence; handleGetNumbersResponse moves it to senderNumber once
		// the list contains it.
		sender = settings.getString("senderNumberNew", "");
		continueBtn = getViewContinueButton();

		switchManuel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switcher.setDisplayedChild(VIEW_MANUAL);
			}
		});
		manualInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCodeInputManuelInfo();
			}
		});

		// Only the senderNumberNew value loses its spaces, e.g. "12 34" becomes "1234"; the
		// senderNumber fallback is used as stored.
		sender = sender.replaceAll(" ", "");

		if (TextUtils.isEmpty(sender)) {
			sender = settings.getString("senderNumber", "");
		}

		// On first creation only: a sender already in the verified list skips code entry, through
		// the overridable onNumberVerificationFinished in normal mode, or straight to
		// showNextWizard in freemessage_mode.
		if (null == savedInstanceState) {
			VerifiedNumberList numbers = NumberVerificationServiceHelper.readVerifiedNumbers(settings);
			if (!TextUtils.isEmpty(sender) && numbers.contains(sender)) {
				if (!settings.getBoolean("freemessage_mode", false)) {
					switcher.setVisibility(View.INVISIBLE);
					onNumberVerificationFinished();
				} else {
					showNextWizard();
				}

			}
		}

		if (null != savedInstanceState) {
			switcher.setDisplayedChild(savedInstanceState.getInt(STATE_SWITCHER, VIEW_AUTOMATIC));
			this.hasErrorAppeared = savedInstanceState.getBoolean(STATE_ERROR_APPEARED, false);
			if (!hasErrorAppeared) {
				// only clear error string it the activity is reloaded but not
				// the state has changed
				verification_input.setError(null);
			}

		}
		// Runs in every case, including after the block above has already started the next wizard.
		enterVerificationCode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.handler.resume();
		// The SMS notification receiver stays disabled while this step is in the foreground and is
		// enabled again in onPause.
		SMSNotificationReceiver.disable(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.handler.pause();
		SMSNotificationReceiver.enable(this);
	}

	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return true;
	}

	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		super.getServiceBroadcastActions(actions);
		// The only action onReceiveServiceBroadcast acts on.
		actions.add(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE);
	}

	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (NumberVerificationService2.BROADCAST_SERVICE_RESPONSE.equals(action)) {
			Parcelable pracelResponse = extras.getParcelable(NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE);
			NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(pracelResponse);
			// On success: VERIFY checks the result, DELETE resubmits the number, SUBMIT clears the
			// input, and GET_NUMBERS stores the list and finishes the step.
			if (response.isSuccess()) {
				if (response.action == NumberVerificationServiceAction.VERIFY_NUMBER) {
					handleVerifyNumberResponse(response.isNumberVerifcationValid());
				} else if (response.action == NumberVerificationServiceAction.DELETE_NUMBER) {
					handleSubmitNumberResponse();
				} else if (response.action == NumberVerificationServiceAction.SUBMIT_NUMBER) {
					handleAddNumberResponse();
				} else if (response.action == NumberVerificationServiceAction.GET_NUMBERS) {
					handleGetNumbersResponse(response.getVerifiedNumbers());
				} else {
					Log.v(TAG, "unhandled OK");
				}
			} else {
				// the verification result is evaluated even if the response is not OK
				if (response.action == NumberVerificationServiceAction.VERIFY_NUMBER) {
					handleVerifyNumberResponse(response.isNumberVerifcationValid());
				} else {
					// Status 400 or 403 shows verificationNewCodeError; any other failing status,
					// e.g. 500, shows noInternetError.
					switch (response.getStatusCode()) {
					case 400:
					case 403:
						Log.e(TAG, "http response: " + response.getStatus());
						Log.e(TAG, response.getBody());
						handleErrorResponse();
						break;
					default:
						handleUnexpectedResponse();
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_ERROR_APPEARED, hasErrorAppeared);
		// Keeps manual entry open across recreation, e.g. after a rotation.
		outState.putInt(STATE_SWITCHER, switcher.getDisplayedChild());
	}

	/**
	 * Sets the headline, listeners and the message naming the sender; the error handlers call it
	 * again after showing an error.
	 */
	void enterVerificationCode() {
		Log.i(TAG, "enterVerificationCode");

		TextView tmpText = getViewHeadline();
		WizardStateSingleton.setSetupStepInfo(tmpText, getString(R.string.step), getString(R.string.sender));

		verification_input.addTextChangedListener(this.watcher);
		verification_input.setOnEditorActionListener(this);

		TextView verificationMsg = (TextView) findViewById(R.id.verificationCodeMsg);
		// Fallback in case sender is still empty after onCreate.
		if (TextUtils.isEmpty(sender)) {
			sender = settings.getString("senderNumberNew", "");
		}
		verificationMsg.setText(getString(R.string.verificationCodeMsg, sender));
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Cleared before a new check so that a later state save does not carry an old
				// error.
				hasErrorAppeared = false;

				checkVerificationCode();
			}
		});

		// Sets the button for text already present, e.g. input restored after recreation.
		updateContinueButton(verification_input.getText().length());

		Button newCode = getViewNewCodeInput();

		newCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				hasErrorAppeared = false;
				verification_input.setError(null);
				Log.i(TAG, "getNewCode");
				// Progress stays up until handleAddNumberResponse or one of the error handlers
				// dismisses it.
				AbstractLoginWizardVerification.this.showDialog(DIALOG_TRANSMIT_PROGRESS);
				getNewCode();

			}
		});
	}

	/**
	 * Hides the soft keyboard when an editor action is triggered.
	 */
	@Override
	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Returning false lets the default editor action handling still run after the keyboard is
		// hidden.
		return false;
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateContinueButton(s.length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Uses setClickable plus a grey text colour rather than setEnabled; e.g. length 0 < 1 gives an
	 * unclickable grey button.
	 */
	void updateContinueButton(int textLength) {
		if (textLength < MINIMAL_LENGTH) {
			continueBtn.setClickable(false);
			continueBtn.setTextColor(getResources().getColor(R.color.button_disabled_textColor));
		} else {
			continueBtn.setClickable(true);
			continueBtn.setTextColor(getResources().getColor(R.color.black));
		}
	}

	protected void checkVerificationCode() {
		String newCode = verification_input.getText().toString();
		checkVerificationCode(newCode);
	}

	/**
	 * The dialog is dismissed in handleVerifyNumberResponse or the error handlers once the
	 * broadcast reply arrives.
	 */
	protected void checkVerificationCode(String code) {
		showDialog(DIALOG_SENDCODE_PROGRESS);
		submitVerification(sender, code);
	}

	protected void submitVerification(String number, String code) {
		Intent sendservice = new Intent(NumberVerificationService2.ACTION_VERIFY_NUMBER);
		Log.i(TAG, "verify number ");
		sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, number);
		sendservice.putExtra(NumberVerificationService2.EXTRA_VERIFY_CODE, code);

		startService(sendservice);
	}

	/**
	 * Runs after a successful DELETE_NUMBER and submits the sender again, without EXTRA_RESEND.
	 */
	protected void handleSubmitNumberResponse() {
		Log.i(TAG, "handleSubmitNumberResponse sender=" + sender);
		Intent sendservice = new Intent(NumberVerificationService2.ACTION_SUBMIT_NUMBER);
		sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, sender);
		startService(sendservice);

	}

	/**
	 * Switches to manual view first so the error set on the input is visible.
	 */
	protected void showError(final String msg) {
		Log.i(TAG, "showError");
		this.hasErrorAppeared = true;
		switcher.setDisplayedChild(VIEW_MANUAL);
		verification_input.setError(msg);
		verification_input.requestFocus();
	}

	/**
	 * EXTRA_RESEND marks this as a request for another code; the view goes back to automatic
	 * reception.
	 */
	protected void getNewCode() {
		Intent sendservice = new Intent(NumberVerificationService2.ACTION_SUBMIT_NUMBER);
		sendservice.putExtra(NumberVerificationService2.EXTRA_NUMBER, sender);
		sendservice.putExtra(NumberVerificationService2.EXTRA_RESEND, true);

		startService(sendservice);
		switcher.setDisplayedChild(VIEW_AUTOMATIC);
	}

	/**
	 * dismissDialog throws IllegalArgumentException for an id never shown, so each dialog is
	 * dismissed on its own and the exception is ignored, because either one may be up.
	 */
	private void handleUnexpectedResponse() {
		try {
			this.dismissDialog(DIALOG_SENDCODE_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		try {
			this.dismissDialog(DIALOG_TRANSMIT_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		showError(getString(R.string.noInternetError));
		enterVerificationCode();
	}

	private void handleErrorResponse() {
		try {
			this.dismissDialog(DIALOG_SENDCODE_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		try {
			this.dismissDialog(DIALOG_TRANSMIT_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		switcher.setDisplayedChild(VIEW_MANUAL);
		showError(getString(R.string.verificationNewCodeError));
		enterVerificationCode();
	}

	/**
	 * Stores the fetched list, then moves senderNumberNew to senderNumber if the list contains it;
	 * commit writes synchronously before the step finishes.
	 */
	protected void handleGetNumbersResponse(VerifiedNumberList numbers) {

		SharedPreferences settings = this.getSharedPreferences("preferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		NumberVerificationServiceHelper.saveVerifiedNumbers(editor, numbers);
		String newNum = settings.getString("senderNumberNew", "");
		if (numbers.contains(newNum)) {
			editor.putString("senderNumber", newNum);
			editor.remove("senderNumberNew");
		}
		editor.commit();

		try {
			this.dismissDialog(DIALOG_TRANSMIT_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		// Posted through the PauseHandler instead of called directly; the handler is paused in
		// onPause and resumed in onResume.
		handler.sendEmptyMessage(MSG_VERIFICATION_FINISHED);
	}

	/**
	 * Hook for subclasses; the base version moves on to the next wizard step.
	 */
	protected void onNumberVerificationFinished() {
		showNextWizard();
	}

	private void handleAddNumberResponse() {
		verification_input.setText("");
		try {
			dismissDialog(DIALOG_TRANSMIT_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
	}

	/**
	 * A wrong code shows an error and keeps the step open; a valid one fetches the verified list,
	 * which continues in handleGetNumbersResponse.
	 */
	protected void handleVerifyNumberResponse(boolean isVerified) {
		try {
			this.dismissDialog(DIALOG_SENDCODE_PROGRESS);
		} catch (IllegalArgumentException ex) {

		}
		if (!isVerified) {
			showError(getString(R.string.verificationCodeError));
		} else {
			getVerifiedNumbers();
		}
	}

	/**
	 * showDialog calls this the first time each id is used; only the code-check dialog is set as
	 * indeterminate and cancelable.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog pd;
		switch (id) {
		case DIALOG_TRANSMIT_PROGRESS:
			pd = new ProgressDialog(this);
			pd.setTitle(R.string.transmittal);
			pd.setMessage(getString(R.string.transmittalMsg));
			return pd;
		case DIALOG_SENDCODE_PROGRESS:
			pd = new ProgressDialog(this);
			pd.setTitle(R.string.dialog_progress_title);
			pd.setMessage(getString(R.string.dataIsSend));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The reply arrives as a GET_NUMBERS broadcast.
	 */
	protected void getVerifiedNumbers() {
		Intent sendservice = new Intent(NumberVerificationService2.ACTION_GET_NUMBERS);
		startService(sendservice);

	}
}
