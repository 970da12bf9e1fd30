/*
 * Base for the wizard step where the user confirms a sender number with a code received by SMS.
 * The verify button sends the number and the typed code to NumberVerificationService2, and results
 * come back as broadcasts to onAction. A successful verification leads to a request for the
 * verified numbers, which storeNumbers saves to the preferences before posting message 1 to a
 * PausableHandler backed by ErrorMessageHandler. Progress dialog 0 covers a new-code request and
 * dialog 3 covers verification; the response paths dismiss them. On first creation, a sender
 * number already in the verified list skips this step.
 */
package app.sender.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

import app.data.model.PhoneNumberList2;
import app.messaging.notify.AppLogger;
import app.messaging.notify.PausableHandler;
import app.resources2.ColorResources;
import app.resources2.StringResources;
import app.resources2.ViewIds;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceFault;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberResponse;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationOperation;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.VerifiedNumbers;

import java.util.List;

public abstract class AbstractVerificationActivity extends AbstractWizard
        implements TextView.OnEditorActionListener {

    /**
     * Public so that the click listeners in this package can clear its error directly.
     */
    public EditText codeInput;


    public ViewSwitcher switcher;
    protected TextView infoView;
    protected ImageView helpIcon;
    protected String senderNumber;
    protected SharedPreferences prefs;
    protected Button verifyButton;
    /**
     * Whether an error is showing on the code field. It is saved and restored so that onCreate can
     * clear the error text when none was showing.
     */
    boolean errorShown;

    boolean busy = false;
    boolean paused = false;

    /**
     * Created in onCreate, then paused and resumed along with the activity; storeNumbers posts
     * message 1 to it.
     */
    private PausableHandler handler;
    private final Handler.Callback handlerCallback = new ErrorMessageHandler(this);
    /**
     * Attached to codeInput in checkSuperCalled.
     */
    private TextWatcher textWatcher = new CodeTextWatcher(this);

    /**
     * Runs after a successful SUBMIT_NUMBER. removeDialog also passes when dialog 0 was never
     * shown, as after a DELETE_NUMBER response or a recreation.
     */
    private void clearInput() {
        codeInput.setText("");
        removeDialog(0);
    }

    /**
     * Used for HTTP 400 or 403. dismissDialog throws IllegalArgumentException for an id that was
     * never shown, so the empty catch turns it into a no-op.
     */
    private void showNewCodeError() {
        try {
            dismissDialog(3);
        } catch (IllegalArgumentException e) {
        }
        removeDialog(0);

        switcher.setDisplayedChild(1);
        showError(getString(StringResources.verificationNewCodeError));
        // Re-runs the screen setup so the message and button state match the current number and
        // input.
        checkSuperCalled();
    }

    /**
     * Unlike showNewCodeError, this leaves the switcher on its current child and only sets the
     * error.
     */
    private void showNoInternetError() {
        try {
            dismissDialog(3);
        } catch (IllegalArgumentException e) {
        }
        removeDialog(0);

        showError(getString(StringResources.noInternetError));
        checkSuperCalled();
    }

    @Override
    public boolean usesServiceBroadcasts() {
        return true;
    }

    /**
     * On success the operation decides the next step: VERIFY_NUMBER leads to a GET_NUMBERS
     * request, DELETE_NUMBER leads to a SUBMIT_NUMBER request, SUBMIT_NUMBER clears the input and
     * dialog 0, and GET_NUMBERS stores the list.
     */
    @Override
    public void onAction(Context context, Intent intent) {
        super.onAction(context, intent);

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (NumberVerificationService2.BROADCAST_ACTION.equals(action)) {
            Parcelable response = extras.getParcelable(AbstractService.broadcastResponseExtra);
            NumberResponse request = new NumberResponse(response);
            if (request.isSuccess()) {
                ServiceFault fault = request.action;
                if (fault == NumberVerificationOperation.VERIFY_NUMBER) {
                    handleVerifyResponse(request.isVerificationRequest());
                } else if (fault == NumberVerificationOperation.DELETE_NUMBER) {
                    handleSubmitResponse();
                } else if (fault == NumberVerificationOperation.SUBMIT_NUMBER) {
                    clearInput();
                } else if (fault == NumberVerificationOperation.GET_NUMBERS) {
                    storeNumbers(request.getNumbers());
                } else {
                    AppLogger.logError("AbstractLoginWizardVerification", "unhandled OK");
                }
            } else {
                // A failed verify also goes to handleVerifyResponse, where isVerificationRequest
                // decides the outcome before any status code is checked.
                if (request.action == NumberVerificationOperation.VERIFY_NUMBER) {
                    handleVerifyResponse(request.isVerificationRequest());
                    return;
                }

                int statusCode = request.getStatusCode2();
                // A 400 or 403 offers the user a new code; every other failure status is reported
                // as a missing internet connection.
                if ((statusCode == 400)
                        || (statusCode == 403)) {
                    AppLogger.logDebug("AbstractLoginWizardVerification", "http response: " + request.getStatusLine2());
                    AppLogger.logDebug("AbstractLoginWizardVerification", request.getBody());
                    showNewCodeError();
                } else {
                    showNoInternetError();
                }
            }
        }
    }

    /**
     * The verified list and the promotion of the new number are written with a single commit,
     * which writes synchronously before message 1 is posted.
     */
    protected void storeNumbers(PhoneNumberList2 list) {
        SharedPreferences prefs = getSharedPreferences("preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        VerifiedNumbers.writeVerifiedNumbers(editor, list);

        // A newly entered number becomes the sender once it shows up as verified
        String dirtyNumber = prefs.getString("senderNumberNew", "");
        if (list.contains(dirtyNumber)) {
            editor.putString("senderNumber", dirtyNumber);
            editor.remove("senderNumberNew");
        }

        editor.commit();
        try {
            // Dialog 0 comes from a new-code request; the catch covers the case where it was never
            // shown.
            dismissDialog(0);
        } catch (IllegalArgumentException e) {
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * The outcome is handled as a VERIFY_NUMBER broadcast in onAction.
     */
    protected void verifyNumber(String senderNumber, String code) {
        Intent i = new Intent(NumberVerificationService2.VERIFY_NUMBER_ACTION);
        AppLogger.logInfo("AbstractLoginWizardVerification", "verify number ");
        i.putExtra(NumberVerificationService2.NUMBER_EXTRA, senderNumber);
        i.putExtra(NumberVerificationService2.VERIFY_CODE_EXTRA, code);
        startService(i);
    }

    @Override
    public void onActionsRegistered(List<String> list) {
        super.onActionsRegistered(list);
        // Adds the service broadcast that onAction handles.
        list.add(NumberVerificationService2.BROADCAST_ACTION);
    }

    /**
     * isSuccess is the response's isVerificationRequest flag. On success it only requests the
     * verified numbers, which then arrive as a GET_NUMBERS broadcast.
     */
    protected void handleVerifyResponse(boolean isSuccess) {
        try {
            dismissDialog(3);
        } catch (IllegalArgumentException e) {
        }

        if (isSuccess) {
            requestNumberService();
        } else {
            showError(getString(StringResources.verificationCodeError));
        }
    }

    public void submitCode(String code) {
        // Dialog 3 is shown before the service starts so that handleVerifyResponse, or a failure
        // path, can dismiss it.
        showDialog(3);
        verifyNumber(senderNumber, code);
    }

    /**
     * Switching to child 1 makes the code field visible before it receives the error and focus.
     */
    protected void showError(String errorMessage) {
        AppLogger.logInfo("AbstractLoginWizardVerification", "showError");
        errorShown = true;
        switcher.setDisplayedChild(1);
        codeInput.setError(errorMessage);
        codeInput.requestFocus();
    }

    /**
     * Reads the current text of codeInput and submits it; SubmitClickListener calls this.
     */
    protected void applyActionBarSettings() {
        Editable text = codeInput.getText();
        submitCode(text.toString());
    }

    /**
     * length is the code's character count: 0 leaves the button visible but unclickable in the
     * disabled text color, and 1 or more enables it in black.
     */
    void updateButtonState(int length) {
        if (length < 1) {
            verifyButton.setClickable(false);
            verifyButton.setTextColor(getResources().getColor(ColorResources.button_disabled_textColor));
        } else {
            verifyButton.setClickable(true);
            verifyButton.setTextColor(getResources().getColor(ColorResources.black));
        }
    }

    // Prepares the screen for entering the verification code
    void checkSuperCalled() {
        AppLogger.logInfo("AbstractLoginWizardVerification", "enterVerificationCode");
        TextView stepView = getStepView();
        WizardState.setProgressTitle(stepView, getString(StringResources.step),
                getString(StringResources.sender));

        this.codeInput.addTextChangedListener(textWatcher);
        this.codeInput.setOnEditorActionListener(this);

        TextView msg = (TextView) this.findViewById(ViewIds.verificationCodeMsg);
        // Falls back to the stored new number while senderNumber is empty, so that the message can
        // name it.
        if (TextUtils.isEmpty(senderNumber)) {
            senderNumber = prefs.getString("senderNumberNew", "");
        }

        // verificationCodeMsg is formatted with the sender number as its argument.
        msg.setText(getString(StringResources.verificationCodeMsg, senderNumber));

        this.verifyButton.setOnClickListener(new SubmitClickListener(this));

        // Sets the initial button state from any restored text, because the TextWatcher only
        // reacts to later changes.
        updateButtonState(this.codeInput.getText().length());

        getNewCodeButton().setOnClickListener(new NewCodeClickListener(this));
    }

    protected abstract Button getNewCodeButton();

    /**
     * Asks the service to resend a code for the same number. NewCodeClickListener shows dialog 0
     * first, and the later SUBMIT_NUMBER response clears it along with codeInput.
     */
    protected void requestNewCode() {
        Intent intent = new Intent(NumberVerificationService2.SUBMIT_NUMBER_ACTION);
        intent.putExtra(NumberVerificationService2.NUMBER_EXTRA, senderNumber);
        intent.putExtra(NumberVerificationService2.RESEND_EXTRA, true);
        startService(intent);
        // Child 0 stays visible while the new code is pending; showError and showNewCodeError
        // switch back to child 1.
        switcher.setDisplayedChild(0);
    }

    /**
     * The GET_NUMBERS response to this request ends up in storeNumbers.
     */
    protected void requestNumberService() {
        Intent i = new Intent(NumberVerificationService2.GET_NUMBERS_ACTION);
        startService(i);
    }

    protected abstract TextView getInfoView();

    protected abstract TextView getStepView();

    protected abstract ImageView getHelpIcon();

    protected abstract Button getVerifyButton();

    protected abstract EditText getCodeInput();

    protected abstract ViewSwitcher getSwitcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logInfo("AbstractLoginWizardVerification", "onCreate:" + this.errorShown);
        this.handler = new PausableHandler(this.handlerCallback);
        this.prefs = getSharedPreferences("preferences", 0);
        this.switcher = getSwitcher();

        this.infoView = getInfoView();
        this.helpIcon = getHelpIcon();
        this.codeInput = getCodeInput();
        // senderNumber is taken from senderNumberNew with spaces removed, or from senderNumber
        // when that is empty.
        this.senderNumber = prefs.getString("senderNumberNew", "");
        this.verifyButton = getVerifyButton();

        this.infoView.setOnClickListener(new FlipperClickListener(this));

        this.helpIcon.setOnClickListener(new ImageClickListener(this));

        // Spaces are removed before the number is looked up in the verified list and before it is
        // sent to the service.
        this.senderNumber = this.senderNumber.replaceAll(" ", "");

        if (TextUtils.isEmpty(this.senderNumber)) {
            this.senderNumber = this.prefs.getString("senderNumber", "");
        }

        // Only on a first creation; a recreated activity stays on this step.
        if (savedInstanceState == null) {
            // An already verified sender number skips this step
            PhoneNumberList2 verifiedNumbers = VerifiedNumbers.loadVerifiedNumbers(this.prefs);
            if (!TextUtils.isEmpty(this.senderNumber)
                    && verifiedNumbers.contains(this.senderNumber)) {

                // Outside freemessage_mode the switcher is hidden and proceedToNext advances; in
                // that mode checkForAppUpdate is called directly. Both paths reach
                // checkForAppUpdate unless a subclass overrides proceedToNext.
                if (!prefs.getBoolean("freemessage_mode", false)) {
                    switcher.setVisibility(View.INVISIBLE);
                    proceedToNext();
                } else {
                    checkForAppUpdate();
                }
            }
        }
        if (savedInstanceState != null) {
            this.switcher.setDisplayedChild(savedInstanceState.getInt("state:switcher", 0));
            this.errorShown = savedInstanceState.getBoolean("STATE_ERROR_APPEARED", false);
            // When no error was showing before recreation, any error text left on the field is
            // cleared.
            if (!this.errorShown) {
                this.codeInput.setError(null);
            }
        }
        // Runs on every creation, including the skip path, so listeners and texts are set even
        // when the step is being left.
        checkSuperCalled();
    }

    protected void proceedToNext() {
        checkForAppUpdate();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:{
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setTitle(StringResources.transmittal);
                dialog.setMessage(this.getString(StringResources.transmittalMsg));
                return dialog;
            }
            case 3 :{
                ProgressDialog pd = new ProgressDialog(this);
                pd.setTitle(StringResources.dialog_progress_title);
                pd.setMessage(this.getString(StringResources.dataIsSend));
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                return pd;
            }
        }

        return super.onCreateDialog(id);

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Hides the keyboard on any editor action; returning false lets the default handling run
        // as well.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.handler.pause();
        SMSNotificationReceiver.notifyIfPreferenceEnabled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.resume();
        SMSNotificationReceiver.notifyAsync(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_ERROR_APPEARED", this.errorShown);
        // These keys must match the ones read back in onCreate.
        outState.putInt("state:switcher", this.switcher.getDisplayedChild());
    }

    /**
     * Runs after a successful DELETE_NUMBER and submits senderNumber again, this time without the
     * resend flag that requestNewCode adds.
     */
    protected void handleSubmitResponse() {
        AppLogger.logInfo("AbstractLoginWizardVerification",
                "handleSubmitNumberResponse sender=" + senderNumber);
        Intent i = new Intent(NumberVerificationService2.SUBMIT_NUMBER_ACTION);
        i.putExtra(NumberVerificationService2.NUMBER_EXTRA, senderNumber);
        startService(i);
    }

    /**
     * Called by ImageClickListener when the help icon is tapped.
     */
    protected abstract void onImageClicked();
}
