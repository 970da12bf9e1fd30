/*
 * Verification step of the wizard. It supplies the code-entry layout's views to
 * AbstractVerificationActivity and listens for the incoming verification SMS while the screen is
 * in the foreground. The receiver is registered in onResume and unregistered in onPause, so codes
 * arrive only while the activity is resumed. On a match, VerificationCodeReceiver fills the code
 * input and may submit it. proceedToNext hides the entry views, writes the sender number to the
 * default preferences as both owner and sender number, and then checks for an app update.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.sender.wizard.AbstractVerificationActivity;
import app.ui.dialog.MessageDialog;
import app.messaging.notify.PrefsUtil;

import de.sydevia.mobile.android.smslib.services.ConnectionState;
import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

public class LoginWizardVerification extends AbstractVerificationActivity implements ConnectionState.ResultListener {

    /**
     * Created with a reference back to this activity so the receiver can write into its code input
     * and read its switcher.
     */
    private final VerificationSmsReceiver verificationReceiver = new VerificationCodeReceiver(this);

    /**
     * Assigned only inside proceedToNext.
     */
    private SharedPreferences preferences;

    @Override
    protected EditText getCodeInput() {
        return (EditText) findViewById(R.id.verificationCode_input);
    }

    @Override
    protected TextView getInfoView() {
        return (TextView) findViewById(R.id.switch_to_manual);
    }

    @Override
    protected ImageView getHelpIcon() {
        return (ImageView) findViewById(R.id.code_manual_info);
    }

    @Override
    protected ViewSwitcher getSwitcher() {
        return (ViewSwitcher) findViewById(R.id.switcher);
    }

    @Override
    protected Button getVerifyButton() {
        return (Button) findViewById(R.id.continueVerification);
    }

    @Override
    protected TextView getStepView() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button getNewCodeButton() {
        return (Button) findViewById(R.id.getNewCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base setup so the general popup receiver does not also react while this
        // step waits for its code SMS.
        SMSInstantMessagePopupActivity.disableSmsReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this call must stay paired with the registration in onResume.
        unregisterReceiver(verificationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume with the app's SMS-received filter; each pause undoes it.
        registerReceiver(verificationReceiver, VerificationSmsReceiver.smsFilter);
    }

    @Override
    protected void onImageClicked() {
        // Explains manual code entry in a dialog with an OK button, added to the fragment manager
        // under the dialog's class name.
        MessageDialog dialog = MessageDialog.newInstanceWithTitleId(getString(R.string.verification_code_manual), 0, R.string.ok);
        dialog.show(getSupportFragmentManager(), MessageDialog.class.getSimpleName());
    }

    @Override
    protected void proceedToNext() {
        // Hides the five code-entry views; INVISIBLE keeps their space in the layout.
        findViewById(R.id.verificationCodeMsg).setVisibility(View.INVISIBLE);
        findViewById(R.id.verificationCode).setVisibility(View.INVISIBLE);
        findViewById(R.id.verificationCode_input).setVisibility(View.INVISIBLE);
        findViewById(R.id.getNewCode).setVisibility(View.INVISIBLE);
        findViewById(R.id.continueVerification).setVisibility(View.INVISIBLE);

        preferences = PrefsUtil.defaultPrefs(this);
        SharedPreferences.Editor editor = preferences.edit();
        // The same verified number is stored under both keys; BackgroundSMSReceiver needs
        // senderNumber to be present before it shows any popup.
        editor.putString("ownerPhone", senderNumber);
        editor.putString("senderNumber", senderNumber);
        // commit writes synchronously, so both values are stored before the update check starts.
        editor.commit();

        checkForAppUpdate();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wizard_enter_verification;
    }
}
