/*
 * Error formatter that adds billing-account text to service errors. formatCode returns null for
 * errors that fail the billing check, an account hint for the missing-contract and
 * no-valid-payment errors, and a support text for any other billing error. formatMessage appends
 * an explanation for three specific billing errors after the given message and returns null for
 * all others.
 */
package de.alritor.mobile.android.sms.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.services.ErrorMessageFormatter;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrors.BillingErrors;
import de.alritor.mobile.android.sms.R;

/**
 * Formats billing account error messages.
 */
public class ServiceErrorMessages implements ErrorMessageFormatter {

    @Override
    public CharSequence formatCode(Context context, ServiceError serviceError, int responseCode) {
        // A null result means this formatter adds nothing for the error.
        if (!BillingErrors.isBillingAccountError(serviceError)) {
            return null;
        }

        // Two errors share the same account hint.
        if (serviceError.equals(BillingErrors.billingAccountNoMailContract)) {
            return context.getString(R.string.service_error_billing_account_goto_account);
        }
        else if (serviceError.equals(BillingErrors.billingAccountNoValidPaymentDefined)) {
            return context.getString(R.string.service_error_billing_account_goto_account);
        }
        else {
            // Any other error that passed the billing check, including payment-blacklisted, gets
            // the support text.
            return context.getString(R.string.service_error_contact_support);
        }
    }

    @Override
    public CharSequence formatMessage(Context context, ServiceError serviceError, CharSequence msg) {
        Resources res = context.getResources();
        // A null message is treated as empty, so the result then holds only the extra text.
        String defaultMessage = msg == null ? "" : msg.toString();

        int resId;
        if (serviceError.equals(BillingErrors.billingAccountNoMailContract)) {
            resId = R.string.service_error_billing_account_no_mail_contract;
        }
        else if (serviceError.equals(BillingErrors.billingAccountPaymentBlacklisted)) {
            resId = R.string.service_error_billing_account_payment_blacklisted;
        }
        else if (serviceError.equals(BillingErrors.billingAccountNoValidPaymentDefined)) {
            resId = R.string.service_error_billing_account_no_valid_payment_defined;
        }
        else {
            // don't handle this, as default value should be used, we don't know better.
            return null;
        }

        // The explanation is taken from resources for the matched error.
        String extraMessage = res.getString(resId);

        StringBuilder sb = new StringBuilder(defaultMessage);
        if (!TextUtils.isEmpty(extraMessage)) {
            // The separator goes in only when both parts exist; for example, "Failed" plus an
            // explanation gives "Failed", two line breaks, then the explanation.
            if (sb.length() > 0) {
                sb.append(Html.fromHtml("<br><br>"));
            }
            sb.append(extraMessage);
        }

        // The StringBuilder itself is returned as the CharSequence; with an empty explanation it
        // holds just the original message.
        return sb;
    }

    /**
     * Reports plain-text output; the only markup used is already converted by Html.fromHtml.
     */
    @Override
    public boolean isHtml() {
        // we don't do that so far.
        return false;
    }

}
