/*
 * Runs the login step of a setup wizard. Subclasses supply the input fields and buttons; this
 * class wires them up, refills saved credentials and enables Continue only while both fields are
 * non-empty. Continue stores the credentials, shows a progress dialog and starts an authentication
 * request. Replies arrive as broadcasts and form a chain: authentication success requests the user
 * type, that reply requests the verified numbers, and that reply saves them and advances to the
 * next wizard. The isCheckingCredentials flag gates each link, so replies after a cancel or error
 * are ignored; errors dismiss the dialog, reload the saved credentials and may show a message.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.fragments.SimpleTextDialogFragment;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.services.AbstractServiceAction;
import de.sydevia.mobile.android.smslib.services.IServiceResponseProvider;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.services.sms.SMSSendService;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.List;

public abstract class AbstractLoginWizard extends AbstractWizard implements TextView.OnEditorActionListener {

	protected static final int MENU_HELP = 100;

	private static final String TAG = "AbstractLoginWizard";

	protected final static int DIALOG_SENDNUMBER_PROGRESS = 1;
	/**
	 * Static, so one value is shared by every instance; showError and handleAuthErrorResponse set
	 * it, and a null call to showError clears it.
	 */
	protected static boolean hasErrorAppeared = false;

	// Attributes for Login Wizard Step
	protected SharedPreferences settings;
	protected EditText password;
	protected EditText username;
	protected boolean isAuthenticatedFlag = false;
	protected Thread checkData;
	protected ProgressBar mProgress;
	/**
	 * True from checkCredentials until resetProgress; the response handlers and onKeyDown read it
	 * to tell whether a check is still running.
	 */
	protected boolean isCheckingCredentials;
	private Button btnContinue;

	protected IServiceResponseProvider binder;

	protected abstract EditText getViewUsernameInput();

	protected abstract EditText getViewPasswordInput();

	protected abstract Button getViewPasswortButton();

	protected abstract Button getViewJoinButton();

	protected abstract Button getViewContinueButton();

	protected abstract TextView getViewHeadline();

	protected abstract void onClickedOnRetrievePassword();

	protected abstract void onClickedOnJoinProvider();

	/**
	 * One watcher serves both fields and reads both each time, whichever one changed; it needs
	 * showLogin to have set username, password and btnContinue before any text changes.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if (username.getText().length() == 0
					|| password.getText().length() == 0) {
				disableNextButton();
			} else {
				enableNextButton();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public boolean isAuthenticated() {
		return isAuthenticatedFlag;
	}

	public void setAuthenticated(boolean val) {
		this.isAuthenticatedFlag = val;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showLogin must come before restoreWizard, because the setText calls in restoreWizard
		// fire the watcher, which uses btnContinue and both fields.
		super.onCreate(savedInstanceState);
		// Show first wizardpage
		showLogin();

		// Try to Restore the wizard
		restoreWizard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SMSNotificationReceiver.disable(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SMSNotificationReceiver.enable(this);
	}

	@Override
	public boolean isRegisterServiceBroadcastReceiver() {
		return true;
	}

	@Override
	public void getServiceBroadcastActions(List<String> actions) {
		super.getServiceBroadcastActions(actions);
		// Both actions are told apart by onReceiveServiceBroadcast below.
		actions.add(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE);
		actions.add(SMSSendService.BROADCAST_SERVICE_RESPONSE);
	}

	@Override
	public void onReceiveServiceBroadcast(Context context, Intent intent) {
		super.onReceiveServiceBroadcast(context, intent);

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (SMSSendService.BROADCAST_SERVICE_RESPONSE.equals(action)) {
			String reqTypeOrdinal = intent.getStringExtra("requestType");
			String respTypeOrdinal = intent.getStringExtra("responseType");
			String responseBody = intent.getStringExtra("responseBody");
			// A missing errorCode reads as 0, which reaches the default branch and so shows the
			// no-internet message.
			int errorCode = intent.getIntExtra("errorCode", 0);

			// With no responseType only a log line is written; no handler runs.
			if (respTypeOrdinal == null) {

				if (intent.getStringExtra("responseType") == null) {
					Log.v(TAG, "ordinal null");
				}
			} else {
				// For example 200 with ACTION_USER_TYPE goes to handleUserTypeResponse, 200 with
				// any other request type does nothing, 403 goes to handleAuthErrorResponse, and
				// 500 or any other code goes to handleErrorResponse.
				switch (errorCode) {
				case 200:
					if (SMSSendService.ACTION_AUTHENTICATION
							.equals(reqTypeOrdinal)) {
						handleAuthenticationResponse();
					} else if (SMSSendService.ACTION_USER_TYPE
							.equals(reqTypeOrdinal)) {
						handleUserTypeResponse(responseBody);
					}
					break;
				case 403:
					handleAuthErrorResponse();
					break;
				default:
					handleErrorResponse(errorCode);
				}
			}

		}

		else if (NumberVerificationService2.BROADCAST_SERVICE_RESPONSE
				.equals(action)) {
			Parcelable pracelResponse = extras
					.getParcelable(NumberVerificationService2.BROADCAST_EXTRA_SERVICE_RESPONSE);
			NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(
					pracelResponse);
			if (response.isSuccess()) {
				// Only a successful GET_NUMBERS reply is acted on; a failed reply of any action
				// passes its status code to handleErrorResponse.
				if (response.action == NumberVerificationServiceAction.GET_NUMBERS) {
					handleGetNumbersResponse(response.getVerifiedNumbers());
				}
			} else {
				int statuscode = response.getStatusCode();
				handleErrorResponse(statuscode);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves the editor action to the default handling.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While a check runs, any key, not only back, cancels it and is consumed; otherwise the
		// key goes to the parent.
		boolean retval = false;
		// special case:
		if (isCheckingCredentials) {
			// cancel the progress when we are authenticating
			cancelCheckCredentials();
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	public void showLogin() {
		// header
		TextView tmpText = getViewHeadline();
		WizardStateSingleton.setSetupStepInfo(tmpText, getString(R.string.step),
				getString(R.string.loginData));

		password = getViewPasswordInput();
		password.setOnEditorActionListener(this);
		password.addTextChangedListener(watcher);

		username = getViewUsernameInput();
		username.setOnEditorActionListener(this);
		username.addTextChangedListener(watcher);

		btnContinue = getViewContinueButton();
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickContinueButton();
			}
		});

		Button btnPassword = getViewPasswortButton();
		btnPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickedOnRetrievePassword();
			}
		});

		Button btnJoin = getViewJoinButton();
		btnJoin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickedOnJoinProvider();
			}
		});
	}

	protected void onClickContinueButton() {
		// Fixes the orientation before the asynchronous check starts, based on the display's
		// current shape.
		getAndSetTemporaryScreenOrientation();

		SharedPreferences settings = getSharedPreferences("preferences", 0);
		final SharedPreferences.Editor settings_editor = settings.edit();
		// Writes shake_gesture as true into the private "preferences" file.
		settings_editor.putBoolean("shake_gesture", true);
		settings_editor.commit();

		String user = username.getText().toString();
		String pwd = password.getText().toString();

		CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator
				.getInstance();
		// The field shows the minimal form of the name, while the credential locker stores the
		// valid form; setText here also fires the watcher.
		username.setText(cfv.getMinimalUser(user));
		user = cfv.getValidUser(user);
		CredentialLocker.setCredentials(this, user, pwd);

		// Clears the error flag and the error markers on both fields before a new check.
		showError(null);
		username.setError(null);
		password.setError(null);

		checkCredentials();
	}

	/**
	 * A non-null message sets the flag and shows a dialog tagged "error"; null only clears the
	 * flag.
	 */
	void showError(String errorMessage) {
		if (errorMessage != null) {
			hasErrorAppeared = true;
			SimpleTextDialogFragment.newInstance(
					errorMessage, 0, android.R.string.ok)
					.show(getSupportFragmentManager(), "error");
		} else {
			hasErrorAppeared = false;
		}
	}

	/**
	 * Replaces whatever the fields hold with the credentials loaded from the locker; when either
	 * is empty the watcher, fired by setText, has already disabled Continue.
	 */
	void restoreWizard() {
		// Restore preferences
		settings = PreferencesHelper.getDefault(this);

		CredentialFormatValidator.ICredentialFormatValidator cfv = CredentialFormatValidator.getInstance();

		// load credentials
		CredentialLocker.loadCredentials(this);

		password = getViewPasswordInput();
		password.setText(CredentialLocker.getPassword());
		username = getViewUsernameInput();
		username.setText(cfv.getMinimalUser(CredentialLocker.getUsername()));

		if (username.getText().length() == 0
				|| password.getText().length() == 0) {
		} else {
			enableNextButton();
		}

	}

	void resetProgress() {
		isCheckingCredentials = false;
	}

	void checkCredentials() {
		// Invalidates the stored session first, then shows the progress dialog and sets the flag
		// before the request is started.
		AbstractServiceAction.invalidateSession(this);

		showDialog(DIALOG_SENDNUMBER_PROGRESS);
		isCheckingCredentials = true;

		// authenticate
		startAuthentificationChallenge();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The dialog is cancelable, and cancelling it ends the check through
		// cancelCheckCredentials.
		case DIALOG_SENDNUMBER_PROGRESS: // we display a progress dialog while
											// the Wizard is "loading data"
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setTitle(R.string.dialog_progress_title);
			progress.setMessage(getResources().getString(
					R.string.loginCheckGMXMsg));
			progress.setIndeterminate(true);
			progress.setCancelable(true);

			// when the user depresses the "back" button
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelCheckCredentials();
				}
			});
			break;
		default: // non catched ids should be handled by the parent
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Clearing the flag makes any later reply of this chain return early; the fields are then
	 * refilled from the locker.
	 */
	protected void cancelCheckCredentials() {
		resetProgress();
		restoreWizard();
	}

	protected void startAuthentificationChallenge() {
		Intent sendservice = new Intent(SMSSendService.ACTION_AUTHENTICATION);
		startService(sendservice);
	}

	protected void disableNextButton() {
		btnContinue.setEnabled(false);
	}

	protected void enableNextButton() {
		btnContinue.setEnabled(true);
	}

	/**
	 * For example a 480 by 800 display is taller than wide and gets portrait, 800 by 480 gets user
	 * orientation, and a square display gets behind.
	 */
	protected void getAndSetTemporaryScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
		if (getOrient.getWidth() < getOrient.getHeight()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (getOrient.getWidth() > getOrient.getHeight()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		}
	}

	/**
	 * Ignored once the check was cancelled or failed; otherwise marks the user as authenticated
	 * and requests the user type as the next link.
	 */
	protected void handleAuthenticationResponse() {
		if (!isCheckingCredentials) {
			return;
		}
		setAuthenticated(true);
		Intent sendservice = new Intent(SMSSendService.ACTION_USER_TYPE);
		startService(sendservice);
	}

	/**
	 * A 403 reply dismisses the dialog, ends the check and refills the fields, setting the error
	 * flag without showing a message.
	 */
	protected void handleAuthErrorResponse() {
		removeDialog(DIALOG_SENDNUMBER_PROGRESS);
		resetProgress();
		restoreWizard();
		hasErrorAppeared = true;
	}

	/**
	 * Last link of the chain: the numbers are saved and the dialog and flag are cleared before
	 * moving on.
	 */
	protected void handleGetNumbersResponse(VerifiedNumberList numbers) {
		if (!isCheckingCredentials) {
			return;
		}
		Log.d(TAG, "received verified numbers " + numbers.toString());
		NumberVerificationServiceHelper.saveVerifiedNumbers(this, numbers);
		removeDialog(DIALOG_SENDNUMBER_PROGRESS);
		resetProgress();

		showNextWizard();

	}

	protected void handleUserTypeResponse(String responseBody) {
		if (!isCheckingCredentials) {
			return;
		}
		// For example "USER_TYPE=WEBDE_CLUB" gives userlevel "2" and "USER_TYPE=FREE" gives "0"; a
		// body without "=" or with another key leaves userlevel unchanged, and the numbers are
		// requested in every case.
		String[] capabilities = responseBody.split("=");
		if (capabilities.length >= 2 && capabilities[0].equals("USER_TYPE")) {
			if (capabilities[1].equals("WEBDE_CLUB")) {
				data.userlevel = "2";
			} else {
				data.userlevel = "0";
			}
		}

		Intent intent = new Intent(
				NumberVerificationService2.ACTION_GET_NUMBERS);
		startService(intent);
	}

	protected void handleErrorResponse(int errorCode) {
		removeDialog(DIALOG_SENDNUMBER_PROGRESS);
		resetProgress();

		restoreWizard();

		String errorMessage;
		// 500 shows the generic error, and any other code, including 0 from a missing extra, shows
		// the no-internet message.
		if (errorCode == 500) {
			// sofort hässliche Fehlermeldung
			errorMessage = getString(R.string.genericError);
		} else {
			// Bitte Internetverbindung prüfen
			errorMessage = getString(R.string.noInternetError);
		}
		showError(errorMessage);
	}

}
