/*
 * Handles the submit button. It turns the typed number into E.164 form when it parses and looks it
 * up in the wizard's sender list. It then either sends the number to the service, or, when the
 * number is already listed and verified, stores it as the sender and continues through
 * checkForAppUpdate.
 */
package app.sender.wizard;

import android.text.TextUtils;
import android.view.View;

import app.contacts.PhoneNumber;
import app.data.model.PhoneNumber2;

import com.google.i18n.phonenumbers.NumberParseException;

class SubmitNumberListener implements View.OnClickListener {

    final AbstractSenderWizard wizard;

    SubmitNumberListener(AbstractSenderWizard wizard_) {
        wizard = wizard_;
    }

    @Override
    public void onClick(View v) {
        // Cleared so that a later refreshStatus hides the old error.
        wizard.hasError = false;
        wizard.enteredNumber = wizard.findNumberInput().getText().toString();
        try {
            wizard.enteredNumber = new PhoneNumber(wizard.enteredNumber)
                    .getE164Format();
        } catch (NumberParseException e) {
            // keep the number as entered
        }

        // preverify means the number is in the list; needVerify means it is listed but not yet
        // verified.
        boolean preverify = false, needVerify = false;
        if (wizard.senderNumbers != null) {
            for (PhoneNumber2 pn2 : wizard.senderNumbers) {
                if (pn2.getE164Format().equalsIgnoreCase(wizard.enteredNumber)) {
                    preverify = true;
                    needVerify = !pn2.isVerified();
                    break;
                }
            }
        }

        // An unlisted new number is sent without the resend flag. The same number submitted again
        // while it is still "senderNumberNew", or a listed unverified number, is sent with the
        // flag.
        if (!preverify || needVerify) {
            String newNumber = wizard.prefs.getString(
                    "senderNumberNew", "");
            if (needVerify
                    || (!TextUtils.isEmpty(newNumber) && wizard.enteredNumber
                    .equals(newNumber))) {
                wizard.sendNumber(wizard.enteredNumber, true);
            } else {

                wizard.sendNumber(wizard.enteredNumber, false);
            }
        } else {
            // A listed, verified number needs no service call and becomes the stored sender at
            // once.
            wizard.prefs.edit()
                    .putString("senderNumber", wizard.enteredNumber)
                    .commit();
            wizard.checkForAppUpdate();
        }

    }
}
