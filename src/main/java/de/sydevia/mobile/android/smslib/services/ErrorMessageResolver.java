/*
 * Maps each known ServiceError to a localized string from the app's string resources and joins it
 * with the message passed in. Checks run in a fixed order and the first matching error wins. Two
 * errors replace the message outright, the rest add a detail line below it, and an unlisted error
 * yields null. The code variant always yields null, and the text is reported as plain rather than
 * HTML.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import app.resources2.StringResources;

public final class ErrorMessageResolver implements ErrorMessageFormatter {

    @Override
    public CharSequence formatCode(Context context, ServiceError error, int overrideStatus) {
        // Returns null for every error and status, so this resolver offers no separate code text.
        return null;
    }

    @Override
    public CharSequence formatMessage(Context context, ServiceError error, CharSequence message) {
        // Resources are fetched before any check, so a null context fails even for an error that
        // would end in null.
        Resources resources = context.getResources();
        // A null message is treated as empty, so the join below adds no leading break.
        if (message == null) {
            message = "";
        }
        // Stays empty for the two errors that replace the message, whose text then stands alone.
        String detailMsg = "";
        // multipleStatusCodes and, further down, undefinedError overwrite the caller's message
        // with their own text instead of adding a detail line.
        if (error.equals(ServiceErrors.multipleStatusCodes)) {
            message = resources.getString(StringResources.service_error_multiple_status_codes);
        } else if (error.equals(ServiceErrors.attachmentNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_attachment_not_found);
        } else if (ServiceError.matchesAny(error, ServiceErrors.badRequest, ServiceErrors.badRequestText)) {
            detailMsg = resources.getString(StringResources.service_error_bad_request);
        } else if (error.equals(ServiceErrors.forbidden)) {
            detailMsg = resources.getString(StringResources.service_error_forbidden);
        } else if (error.equals(ServiceErrors.notFound)) {
            detailMsg = resources.getString(StringResources.service_error_not_found);
        } else if (error.equals(ServiceErrors.phoneNumberFormat)) {
            detailMsg = resources.getString(StringResources.service_error_phone_number_format);
        } else if (error.equals(ServiceErrors.illegalArgument)) {
            detailMsg = resources.getString(StringResources.service_error_illegal_argument);
        } else if (ServiceError.matchesAny(error, ServiceErrors.internalServerError, ServiceErrors.serverError)) {
            detailMsg = resources.getString(StringResources.service_error_internal_server_error);
        } else if (error.equals(ServiceErrors.BillingErrors.billingAccountBlocked)) {
            detailMsg = resources.getString(StringResources.service_error_billing_account_blocked);
        } else if (error.equals(ServiceErrors.BillingErrors.billingAccountUnknownUser)) {
            detailMsg = resources.getString(StringResources.service_error_billing_account_unknown_user);
        } else if (error.equals(ServiceErrors.BillingErrors.billingAccountExhausted)) {
            detailMsg = resources.getString(StringResources.service_error_billing_account_exhausted);
        } else if (ServiceError.matchesAny(error, ServiceErrors.phoneNumberNotFoundCompact, ServiceErrors.phoneNumberNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_phone_number_not_found);
        } else if (error.equals(ServiceErrors.messageNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_message_not_found);
        } else if (error.equals(ServiceErrors.userNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_user_not_found);
        } else if (error.equals(ServiceErrors.statusPushProviderNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_status_push_provider_not_found);
        } else if (error.equals(ServiceErrors.groupNotFound)) {
            detailMsg = resources.getString(StringResources.service_error_group_not_found);
        } else if (error.equals(ServiceErrors.undefinedError)) {
            message = resources.getString(StringResources.service_error_undefined_error);
        } else if (error.equals(ServiceErrors.clientProtocolError)) {
            detailMsg = resources.getString(StringResources.service_error_client_protocol_error);
        } else if (error.equals(ServiceErrors.unknownHost)) {
            detailMsg = resources.getString(StringResources.service_error_unknown_host);
        } else if (error.equals(ServiceErrors.unknownHostNoActiveNetworkConnection)) {
            // The no-network variants join the base text and the no-network text with one space:
            // the unknown-host text, a space, then the no-active-network text.
            detailMsg = new StringBuilder().append(resources.getString(StringResources.service_error_unknown_host)).append(" ").append(resources.getString(StringResources.service_error_no_active_network_connection)).toString();
        } else if (error.equals(ServiceErrors.sslError)) {
            detailMsg = resources.getString(StringResources.service_error_ssl_error);
        } else if (error.equals(ServiceErrors.hostUnreachable)) {
            detailMsg = resources.getString(StringResources.service_error_host_unreachable);
        } else if (error.equals(ServiceErrors.hostUnreachableNoActiveNetworkConnection)) {
            detailMsg = new StringBuilder().append(resources.getString(StringResources.service_error_host_unreachable)).append(" ").append(resources.getString(StringResources.service_error_no_active_network_connection)).toString();
        } else if (error.equals(ServiceErrors.couldNotEstablishConnection)) {
            detailMsg = resources.getString(StringResources.service_error_could_not_establish_connection);
        } else if (error.equals(ServiceErrors.couldNotEstablishConnectionNoActiveNetworkConnection)) {
            detailMsg = new StringBuilder().append(resources.getString(StringResources.service_error_could_not_establish_connection)).append(" ").append(resources.getString(StringResources.service_error_no_active_network_connection)).toString();
        } else if (error.equals(ServiceErrors.connectionTimeout)) {
            detailMsg = resources.getString(StringResources.service_error_connection_timeout);
        } else if (error.equals(ServiceErrors.noHttpResponse)) {
            detailMsg = resources.getString(StringResources.service_error_no_response);
        } else if (error.equals(ServiceErrors.noActiveNetworkConnection)) {
            detailMsg = resources.getString(StringResources.service_error_no_active_network_connection);
        } else {
            // An error not listed above returns null rather than the passed message, so any
            // fallback text is left to the caller.
            return null;
        }

        // The result is the message, then two line breaks and the detail when both are present.
        // Message "Send failed" with forbidden gives "Send failed", a blank line, then the
        // forbidden text. A null message with notFound gives only the not-found text.
        StringBuilder s = new StringBuilder(message);
        if (!TextUtils.isEmpty(detailMsg)) {
            if (s.length() > 0) {
                // Html.fromHtml turns the two br tags into line breaks, and StringBuilder copies
                // only their characters, not spans, so the result stays plain text.
                s.append(Html.fromHtml("<br><br>"));
            }
            s.append(detailMsg);
        }
        return s;
    }

    @Override
    public boolean isHtml() {
        // Matches the plain-text result above, whose breaks are newline characters rather than
        // markup.
        return false;
    }
}
