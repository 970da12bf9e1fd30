/*
 * Sender-number step of the wizard. It hands AbstractSenderWizard the views of the sender layout:
 * an error-message status view, the headline, the next button, a sender button, an info hint and
 * the sender number input. Creating the activity turns off the instant message popup's SMS
 * receiver. Menu handling is passed straight to the base class.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.sender.wizard.AbstractSenderWizard;

import de.alritor.mobile.android.sms.R;
import de.alritor.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

public class LoginWizardSender extends AbstractSenderWizard {

    @Override
    protected void onDebugMenuCreated(SubMenu rootMenu) {
        super.onDebugMenuCreated(rootMenu);
        // Adds a "Next" debug entry with no intent; this class attaches no handling to it.
        rootMenu.add("Next");
    }

    @Override
    protected TextView findStatusView() {
        return (TextView) findViewById(R.id.errorMessage);
    }

    @Override
    protected TextView findStepView() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button findSubmitButton() {
        return (Button) findViewById(R.id.next);
    }

    @Override
    protected Button findSenderButton() {
        return (Button) findViewById(R.id.btn_sender_input);
    }

    @Override
    protected TextView findHintView() {
        return (TextView) findViewById(R.id.senderInfoText);
    }

    @Override
    protected EditText findNumberInput() {
        // The base class's number input is this layout's sender_input field.
        return (EditText) findViewById(R.id.sender_input);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after the base setup, as in the other wizard steps, so the popup receiver stays
        // disabled during this step.
        SMSInstantMessagePopupActivity.disableSmsReceiver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wizard_sender;
    }
}
