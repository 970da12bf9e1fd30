/*
 * Turns a ServiceError into the text shown to the user, built from string resources and the
 * caller's existing message. For most errors the resource text is appended after the existing
 * message, separated by a blank line. For MULTIPLE_STATUS_CODES and UNDEFINED_ERROR the resource
 * text replaces the existing message instead. Unrecognised errors yield null. The translator
 * reports itself as not service specific and never offers an additional explanation.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.R;

/**
 * Holds no state, so each answer depends only on the arguments and the Context's resources.
 */
public final class BaseServiceErrorTranslator implements IServiceErrorTranslator {

    /**
     * Always false: these translations are generic rather than tied to one service.
     */
    public boolean isServiceSpecific() {
        return false;
    }

    /**
     * Compares serviceError with BaseServiceError constants in a fixed if-else order, so the first
     * match decides. serviceError must not be null, because equals is called on it directly. Each
     * branch sets either baseErrorMessage (the leading part) or errorMessage (the appended part),
     * and the code after the chain joins the two.
     */
    public CharSequence getErrorMessageFor(final Context context,
            final ServiceError serviceError, final CharSequence currentErrorMessage) {
        Resources res = context.getResources();
        // A null current message counts as empty, so the result then starts directly with the
        // resource text and has no leading line breaks.
        CharSequence baseErrorMessage = currentErrorMessage == null ? "" : currentErrorMessage;
        String errorMessage = "";

        // Replaces rather than appends: the caller's message is dropped and errorMessage stays
        // empty, so the result is exactly this resource string.
        if (serviceError.equals(BaseServiceError.MULTIPLE_STATUS_CODES)) {
            baseErrorMessage = res.getString(R.string.service_error_multiple_status_codes);

        } else if (serviceError.equals(BaseServiceError.ATTACHMENT_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_attachment_not_found);

        } else if (ServiceError.matchesAny(serviceError, BaseServiceError.BAD_REQUEST,
                BaseServiceError.DEFAULT_BAD_REQUEST)) {
            // Both constants passed to ServiceError.matchesAny lead to the same bad-request text.
            errorMessage = res.getString(R.string.service_error_bad_request);

        } else if (serviceError.equals(BaseServiceError.FORBIDDEN)) {
            errorMessage = res.getString(R.string.service_error_forbidden);

        } else if (serviceError.equals(BaseServiceError.NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_not_found);

        } else if (serviceError.equals(BaseServiceError.PHONE_NUMBER_FORMAT)) {
            errorMessage = res.getString(R.string.service_error_phone_number_format);

        } else if (serviceError.equals(BaseServiceError.ILLEGAL_ARGUMENT)) {
            errorMessage = res.getString(R.string.service_error_illegal_argument);

        } else if (ServiceError.matchesAny(serviceError, BaseServiceError.INTERNAL_SERVER_ERROR,
                BaseServiceError.DEFAULT_INTERNAL_SERVER_ERROR)) {
            errorMessage = res.getString(R.string.service_error_internal_server_error);

        } else if (serviceError.equals(BaseServiceError.BillingAccount.BLOCKED)) {
            errorMessage = res.getString(R.string.service_error_billing_account_blocked);

        } else if (serviceError.equals(BaseServiceError.BillingAccount.UNKNOWN_USER)) {
            errorMessage = res.getString(R.string.service_error_billing_account_unknown_user);

        } else if (serviceError.equals(BaseServiceError.BillingAccount.EXHAUSTED)) {
            errorMessage = res.getString(R.string.service_error_billing_account_exhausted);

        } else if (ServiceError.matchesAny(serviceError, BaseServiceError.PHONENUMBER_NOT_FOUND,
                BaseServiceError.PHONE_NUMBER_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_phone_number_not_found);

        } else if (serviceError.equals(BaseServiceError.MESSAGE_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_message_not_found);

        } else if (serviceError.equals(BaseServiceError.USER_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_user_not_found);

        } else if (serviceError.equals(BaseServiceError.STATUS_PUSH_PROVIDER_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_status_push_provider_not_found);

        } else if (serviceError.equals(BaseServiceError.GROUP_NOT_FOUND)) {
            errorMessage = res.getString(R.string.service_error_group_not_found);

        } else if (serviceError.equals(BaseServiceError.UNDEFINED_ERROR)) {
            baseErrorMessage = res.getString(R.string.service_error_undefined_error);

        } else if (serviceError.equals(BaseServiceError.CLIENT_PROTOCOLL_ERROR)) {
            errorMessage = res.getString(R.string.service_error_client_protocol_error);

        } else if (serviceError.equals(BaseServiceError.UNKOWN_HOST)) {
            errorMessage = res.getString(R.string.service_error_unknown_host);

        } else if (serviceError.equals(BaseServiceError.UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION)) {
            // Joins two resource strings with a single space, so the no-network hint follows the
            // host text in the same paragraph; the two other no-network cases below build their
            // text the same way.
            errorMessage = res.getString(R.string.service_error_unknown_host);
            errorMessage += " "
                    + res.getString(R.string.service_error_no_active_network_connection);

        } else if (serviceError.equals(BaseServiceError.SSL_ERROR)) {
            errorMessage = res.getString(R.string.service_error_ssl_error);

        } else if (serviceError.equals(BaseServiceError.HOST_UNREACHABLE)) {
            errorMessage = res.getString(R.string.service_error_host_unreachable);

        } else if (serviceError.equals(BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION)) {
            errorMessage = res.getString(R.string.service_error_host_unreachable);
            errorMessage += " "
                    + res.getString(R.string.service_error_no_active_network_connection);

        } else if (serviceError.equals(BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION)) {
            errorMessage = res.getString(R.string.service_error_could_not_establish_connection);

        } else if (serviceError
                .equals(BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION)) {
            errorMessage = res.getString(R.string.service_error_could_not_establish_connection);
            errorMessage += " "
                    + res.getString(R.string.service_error_no_active_network_connection);

        } else if (serviceError.equals(BaseServiceError.CONNECTION_TIMEOUT)) {
            errorMessage = res.getString(R.string.service_error_connection_timeout);

        } else if (serviceError.equals(BaseServiceError.NO_HTTP_RESPONSE)) {
            errorMessage = res.getString(R.string.service_error_no_response);

        } else if (serviceError.equals(BaseServiceError.NO_ACTIVE_NETWORK_CONNECTION)) {
            errorMessage = res.getString(R.string.service_error_no_active_network_connection);

        } else {
            // Any error not listed above returns null rather than the unchanged current message.
            return null;
        }

        // Base text comes first, then the specific text. The two line breaks that Html.fromHtml
        // produces are inserted only when both parts are non-empty. Example: a current message of
        // 'Sending failed' with FORBIDDEN gives 'Sending failed', a blank line, then the forbidden
        // text; with no current message the result is the forbidden text alone.
        StringBuilder errorMessageBuilder = new StringBuilder(baseErrorMessage);
        if (!TextUtils.isEmpty(errorMessage)) {
            if (errorMessageBuilder.length() > 0) {
                errorMessageBuilder.append(Html.fromHtml("<br><br>"));
            }
            errorMessageBuilder.append(errorMessage);
        }

        // The StringBuilder itself is returned as the CharSequence.
        return errorMessageBuilder;
    }

    /**
     * Returns no explanation for any error or explanationType.
     */
    public CharSequence getAdditionalExplanation(final Context context,
            final ServiceError serviceError, final int explanationType) {
        return null;
    }
}
