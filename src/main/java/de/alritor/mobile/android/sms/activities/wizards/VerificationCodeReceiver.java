/*
 * Handles a matched verification SMS for LoginWizardVerification by writing the code into that
 * activity's input and, in one case, submitting it.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.text.TextUtils;

class VerificationCodeReceiver extends VerificationSmsReceiver {

    final LoginWizardVerification verification;

    VerificationCodeReceiver(LoginWizardVerification verification) {
        super();
        this.verification = verification;
    }

    @Override
    protected void onPatternMatched(String code) {
        // A null or empty match changes nothing.
        if (!TextUtils.isEmpty(code)) {
            verification.codeInput.setText(code);
            verification.codeInput.setSelection(verification.codeInput.length());

            // Submits automatically only while the switcher shows its first child; otherwise the
            // code is just filled in.
            if (verification.switcher.getDisplayedChild() == 0) {
                verification.submitCode(code);
            }
        }
    }
}
