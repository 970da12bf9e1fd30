/*
 * Login step of the wizard. It maps the login layout's email and password inputs to the name and
 * number fields of AbstractLoginWizard and adds its own behaviour around the base flow. Creating
 * the activity turns off the instant message popup's SMS receiver. A rejected login marks both
 * inputs with an error. Each submission stores the free message terms flag as false after the base
 * submission. The cancel and help buttons open registration and password pages in a browser
 * instead of acting inside the app.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.sender.wizard.AbstractLoginWizard;
import app.messaging.notify.PrefsUtil;

import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.activities.HomeOverview;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

public class LoginWizardGMX extends AbstractLoginWizard {

    @Override
    protected void onDebugMenuCreated(SubMenu rootMenu) {
        super.onDebugMenuCreated(rootMenu);
        // Debug entry whose intent opens HomeOverview directly, bypassing the remaining wizard
        // steps.
        rootMenu.add("Skip Wizard").setIntent(new Intent(this, HomeOverview.class));
    }

    @Override
    protected Button getSubmitButton() {
        return (Button) findViewById(R.id.btn_continue);
    }

    @Override
    protected TextView getStepView() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button getCancelButton() {
        return (Button) findViewById(R.id.joinGMX);
    }

    @Override
    protected EditText getNumberField() {
        // The base class's number field is this layout's password input.
        return (EditText) findViewById(R.id.password_input);
    }

    @Override
    protected Button getHelpButton() {
        return (Button) findViewById(R.id.retrieve_password);
    }

    @Override
    protected EditText getNameField() {
        return (EditText) findViewById(R.id.email_input);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base setup, so the popup's SMS receiver stays off while this step is
        // shown.
        SMSInstantMessagePopupActivity.disableSmsReceiver(this);
    }

    @Override
    protected void onForbidden() {
        super.onForbidden();
        // Both inputs get the same short error text; focus then moves to the email input with the
        // cursor placed after its last character.
        nameField.setError(getString(R.string.login_error_short));
        numberField.setError(getString(R.string.login_error_short));
        nameField.requestFocus();
        nameField.setSelection(nameField.length());
    }

    @Override
    protected void submitLogin() {
        super.submitLogin();

        // Runs only after the base submission has been started, and stores false every time,
        // whatever the login outcome.
        PrefsUtil.putBoolean(this, "freeMessageAGBAccepted", false);
    }

    @Override
    protected void onCancelClick() {
        // Opens an external browser page rather than cancelling the wizard.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mailportal.example/mail/freemail/registrierung/")));
    }

    @Override
    protected void onHelpClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://passwort.mailportal.example/")));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wizard_login;
    }
}
