/*
 * Turns three billing-account service errors into localized text. getErrorMessageFor appends the
 * matching string to the caller's base message and returns null for any other error.
 * getAdditionalExplanation returns a follow-up hint for every billing-account error and null for
 * errors outside that group.
 */
package de.alritor.mobile.android.sms.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.services.BaseServiceError.BillingAccount;
import de.sydevia.mobile.android.smslib.services.IServiceErrorTranslator;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.alritor.mobile.android.sms.R;

public class GmxServiceErrorTranslator implements IServiceErrorTranslator {
	@Override
	public boolean isServiceSpecific() {
		return false;
	}

	@Override
	public CharSequence getErrorMessageFor(Context context, ServiceError error,
			CharSequence baseMessage) {
		Resources res = context.getResources();
		String baseErrorMessage;
		// A null base message counts as empty, so the result then holds only the specific text.
		if (baseMessage == null) {
			baseErrorMessage = "";
		} else {
			baseErrorMessage = baseMessage.toString();
		}
		String errorMessage;
		if (error.equals(BillingAccount.NO_MAIL_CONTRACT)) {
			errorMessage = res
					.getString(R.string.service_error_billing_account_no_mail_contract);
		} else if (error.equals(BillingAccount.PAYMENT_BLACKLISTED)) {
			errorMessage = res
					.getString(R.string.service_error_billing_account_payment_blacklisted);
		} else if (error.equals(BillingAccount.NO_VALID_PAYMENT_DEFINED)) {
			errorMessage = res
					.getString(R.string.service_error_billing_account_no_valid_payment_defined);
		} else {
			// Unmatched errors return null rather than the base message.
			return null;
		}
		StringBuilder builder = new StringBuilder(baseErrorMessage);
		// Two HTML line breaks go between the base text and the specific text, and only when both
		// are non-empty. For example, base "A" plus text "B" gives "A", a blank line, then "B".
		if (!TextUtils.isEmpty(errorMessage)) {
			if (builder.length() > 0) {
				builder.append(Html.fromHtml("<br><br>"));
			}
			builder.append(errorMessage);
		}
		return builder;
	}

	@Override
	public CharSequence getAdditionalExplanation(Context context,
			ServiceError error, int explanationType) {
		if (!BillingAccount.isOneOf(error)) {
			return null;
		}
		// NO_MAIL_CONTRACT and NO_VALID_PAYMENT_DEFINED both point the user to the account page.
		if (error.equals(BillingAccount.NO_MAIL_CONTRACT)) {
			return context
					.getString(R.string.service_error_billing_account_goto_account);
		} else if (error.equals(BillingAccount.NO_VALID_PAYMENT_DEFINED)) {
			return context
					.getString(R.string.service_error_billing_account_goto_account);
		} else {
			// Any other billing-account error, PAYMENT_BLACKLISTED included, points the user to
			// support.
			return context.getString(R.string.service_error_contact_support);
		}

	}
}
