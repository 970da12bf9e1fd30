/*
 * Base activity for the login step of the wizard. It fills the name and number fields from stored
 * credentials, enables submit only while both hold text, and on submit stores them and runs a
 * chain of service calls. Each step starts a service, and the next step runs when its broadcast
 * reaches onAction: authentication, then the user type query, then fetching verified numbers,
 * after which progress dialog 1 is removed and checkForAppUpdate continues. The submitting flag is
 * shared by the whole chain, and any failure clears it and reloads the stored fields.
 */
package app.sender.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.resources2.StringResources;
import app.ui.dialog.MessageDialog;
import app.data.model.PhoneNumberList2;
import app.messaging.notify.AppLogger;
import app.messaging.notify.CipherHolder;
import app.messaging.notify.CredentialLocker;
import app.messaging.notify.PrefsUtil;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.BaseRequest;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberResponse;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationOperation;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;
import de.sydevia.mobile.android.smslib.services.sms.SmsSendService;

import java.util.List;

///@formatter:off
/**
 * Abstract class used by the implementation of the login wizard of the sender.
 * 
 */
///@formatter:on
public abstract class AbstractLoginWizard extends AbstractWizard 
		implements TextView.OnEditorActionListener {
	
	protected EditText nameField;
	protected EditText numberField;
	
	/**
	 * True from startLogin until the chain completes, fails or is cancelled. The success handlers
	 * return early while it is false, so responses arriving after a cancel are ignored.
	 */
	protected boolean submitting;
	protected boolean verified = false;
	protected SharedPreferences preferences;
	
	/**
	 * Static, so it is shared by every instance. It is set when an error dialog is shown or a 403
	 * arrives, and cleared when showErrorMessage gets null.
	 */
	protected static boolean errorShown;
	
	/**
	 * One watcher instance is attached to both input fields in setupViews.
	 */
	TextWatcher textWatcher = new LoginTextWatcher(this);

	/**
	 * Returns the help button
	 */
	protected abstract Button getHelpButton();

	/**
	 * Returns the the "Cancel" button
	 */
	protected abstract Button getCancelButton();

	/**
	 * Returns the name input field
	 */
	protected abstract EditText getNameField();

	/**
	 * Returns the number input field
	 */
	protected abstract EditText getNumberField();

	/**
	 * Returns the the "Sign in" button
	 */
	protected abstract Button getSubmitButton();
	
	/**
	 * Returns the view that displays the current step
	 */
	protected abstract TextView getStepView();
	
	/**
	 * Called when the help button is clicked
	 */
	protected abstract void onHelpClick();
	
	protected abstract void onCancelClick();
	
	@Override
	public boolean usesServiceBroadcasts() {
		return true;
	}
	
	/**
	 * Last step of the chain: stores the verified numbers, closes the progress dialog and moves on
	 * with checkForAppUpdate.
	 */
	protected void onNumbersVerified(PhoneNumberList2 response) {
		if (!submitting) {
			return;
		}
		AppLogger.logVerbose("AbstractLoginWizard", "received verified numbers " + 
						response.toString());

		VerifiedNumbers.saveVerifiedNumbers(this, response);

		removeDialog(1);
		clearSubmitting();

		checkForAppUpdate();
	}
	
	@Override
	public void onActionsRegistered(List<String> registeredActions) {
		super.onActionsRegistered(registeredActions);
		
		// Adds the two actions handled in onAction after the entries the base class added.
		registeredActions.add(NumberVerificationService2.BROADCAST_ACTION);
		registeredActions.add(SmsSendService.responseAction);
	}

	@Override
	public void onAction(Context context, Intent intent) {
		super.onAction(context, intent);
		
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
		
		// A send-service response carries the request type, a response type, a body and a status
		// code; a missing errorCode reads as 0.
		if (SmsSendService.responseAction.equals(action)) {
			final String requestType = intent.getStringExtra("requestType");
			final String responseType = intent.getStringExtra("responseType");
			final String responseBody = intent.getStringExtra("responseBody");
			final int errorCode = intent.getIntExtra("errorCode", 0);

			// A response without a type is logged and otherwise ignored.
			if (responseType == null) {
				String response = intent.getStringExtra("responseType");
				if (response == null) {
					AppLogger.logError("AbstractLoginWizard", "ordinal null");
				}
				return;
			}

			// 200 advances the chain by request type, 403 goes to onForbidden and anything else
			// goes to handleErrorCode. For example, 500 shows the generic error, while 0 or 404
			// show the no internet error.
			switch (errorCode) {
			case 200:
				if (SmsSendService.authenticationAction.equals(requestType)) {
					onLoginSuccess();
				} else if (SmsSendService.userTypeAction.equals(requestType)) {
					handleUserType(responseBody);
				}
				break;
			case 403:
				onForbidden();
				break;
			default:
				handleErrorCode(errorCode);
				break;
			}
		} else
		if (NumberVerificationService2.BROADCAST_ACTION.equals(action)) {
			// Only a successful GET_NUMBERS result moves the chain on. Other successful operations
			// are ignored, and failures pass their status code to handleErrorCode.
			Parcelable parcelable = extras.getParcelable(AbstractService.broadcastResponseExtra);
			NumberResponse request = new NumberResponse(parcelable);
				
			if (request.isSuccess()) {
				// Handle the finished service call
				if (request.action == NumberVerificationOperation.GET_NUMBERS) {
					onNumbersVerified(request.getNumbers());
				}
			} else {
				final int error = request.getStatusCode2();
				handleErrorCode(error);
			}
		}
	}
	
	/**
	 * Ends the attempt like handleErrorCode but shows no dialog; it only sets errorShown.
	 */
	protected void onForbidden() {
		removeDialog(1);
		clearSubmitting();
		loadPreferences();
		
		errorShown = true;
	}

	/**
	 * Second step: marks the user verified and requests the user type, whose answer reaches
	 * handleUserType.
	 */
	protected void onLoginSuccess() {
		if (!submitting) {
			return;
		}
		setVerified(true);
		startService(new Intent(SmsSendService.userTypeAction));
	}
	
	/**
	 * 
	 * @param verified
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Expects a body such as USER_TYPE=value. The single value compared below sets displayName to
	 * "2", and any other value sets "0", so USER_TYPE=FREE gives "0". A body without that key
	 * leaves displayName unchanged, and the number fetch starts in every case.
	 */
	protected void handleUserType(String response) {
		if (!submitting) {
			return;
		}
		final String[] keyValuePair = response.split("=");
		if (keyValuePair.length >= 2) {
			if (keyValuePair[0].equals("USER_TYPE")) {
				String displayName = keyValuePair[1];
				
				if (displayName.equals("WEBDE_CLUB")) {
					appState.displayName = "2";
				} else {
					appState.displayName = "0";
				}
			}
		}
		
		startService(new Intent(NumberVerificationService2.GET_NUMBERS_ACTION));
	}

	/**
	 * Ends the attempt: closes the dialog, clears submitting, restores the fields and shows an
	 * error, the generic one only for status 500.
	 */
	protected void handleErrorCode(int errorCode) {
		removeDialog(1);
		clearSubmitting();
		loadPreferences();

		showErrorMessage(getString(errorCode == 500 ?
				StringResources.genericError : StringResources.noInternetError));
	}
	
	/**
	 * A null message shows nothing and only clears errorShown; submitLogin relies on this.
	 */
	void showErrorMessage(String error) {
		if (error != null) {
			errorShown = true;
			MessageDialog.newInstanceWithTitleId(error, 0, android.R.string.ok)
			.show(getSupportFragmentManager(), "error");
		} else {
			errorShown = false;
		}
	}
	
	/**
	 * The number field receives the stored password and the name field the stored username. Submit
	 * is enabled here when both are non-empty, but never disabled here. Needs setupViews first,
	 * since enableSubmit uses submitButton.
	 */
	void loadPreferences() {
		preferences = PrefsUtil.defaultPrefs(this);
		CipherHolder.Cipher2 cipher = CipherHolder.getCipher();
		
		CredentialLocker.loadCredentials(this);
		numberField = getNumberField();
		numberField.setText(CredentialLocker.getPassword());
		nameField = getNameField();
		final String username = CredentialLocker.getUsername();
		cipher.encrypt(username);
		nameField.setText(username);	
		
		if (nameField.getText().length() != 0 && numberField.getText().length() != 0) {
			enableSubmit();
		}
		
	}
	
	/**
	 * Locks the orientation, because a rotation during the attempt would recreate the activity.
	 * Then it sets shake_gesture, stores the typed name and number as username and password,
	 * clears error state and starts the chain.
	 */
	protected void submitLogin() {
		lockOrientation();
		SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
		editor.putBoolean("shake_gesture", true);
		editor.commit();
		
		final String username = nameField.getText().toString();
		final String password = numberField.getText().toString();

		CipherHolder.Cipher2 cipher = CipherHolder.getCipher();
		cipher.encrypt(username);
		nameField.setText(username);
		CredentialLocker.storeCredentials(this, cipher.decrypt(username), password);
		
		showErrorMessage(null);
		nameField.setError(null);
		numberField.setError(null);
		
		startLogin();
	}

	void clearSubmitting() {
		submitting = false;
	}
	
	protected void cancelLogin() {
		clearSubmitting();
		loadPreferences();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1, the login progress dialog, is built here; startLogin shows it and the result
		// handlers remove it.
		if (id != 1) {
			return super.onCreateDialog(id);
		}

		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setTitle(StringResources.dialog_progress_title);
		dlg.setMessage(this.getResources().getString(
				StringResources.loginCheckGMXMsg));
		dlg.setIndeterminate(true);
		// Cancelling the dialog calls cancelLogin through ProgressCancelListener.
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new ProgressCancelListener(this));

		return dlg;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to the fields' default handling.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While submitting, any key cancels the attempt and is consumed.
		if(submitting) {
			cancelLogin();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupViews must come first, because loadPreferences may call enableSubmit, which needs
		// submitButton.
		super.onCreate(savedInstanceState);

		setupViews();
		loadPreferences();
	}
	
	public void setupViews() {
		WizardState.setProgressTitle(getStepView(), 
				getString(StringResources.step),
				getString(StringResources.loginData));

		numberField = getNumberField();
		numberField.setOnEditorActionListener(this);
		numberField.addTextChangedListener(textWatcher);

		nameField = getNameField();
		nameField.setOnEditorActionListener(this);
		nameField.addTextChangedListener(textWatcher);

		submitButton = getSubmitButton();
		submitButton.setOnClickListener(new LoginSubmitClickListener(this));

		getHelpButton().setOnClickListener(new LoginNextClickListener(this));
		getCancelButton().setOnClickListener(new LoginCancelClickListener(this));
	}
	
	/**
	 * Assigned only in setupViews.
	 */
	private Button submitButton;
	
	protected void disableSubmit() {
		submitButton.setEnabled(false);
	}
	
	protected void enableSubmit() {
		submitButton.setEnabled(true);
	}
	
	protected void lockOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		// Portrait when taller than wide, landscape when wider, and SCREEN_ORIENTATION_BEHIND when
		// square; a 720 by 1280 display locks to portrait.
		int rotation = display.getWidth() < display.getHeight() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : display.getWidth() > display.getHeight() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_BEHIND;
		setRequestedOrientation(rotation);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SMSNotificationReceiver.notifyAsync(this);
	}
	
	protected void requestVerification() {
		startService(new Intent(SmsSendService.authenticationAction));
	}
	
	/**
	 * submitting is set before the authentication request starts, so onLoginSuccess accepts its
	 * answer.
	 */
	void startLogin() {
		BaseRequest.authenticate(this);

		showDialog(1);
		submitting = true;

		requestVerification();
	}
}
