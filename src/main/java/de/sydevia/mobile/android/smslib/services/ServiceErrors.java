/*
 * Defines the named ServiceError constants that errors are compared against, each pairing a name
 * with a code. Codes from 400 to 504 follow the HTTP status, 0 marks an undefined error, and
 * negative codes stand for client and network failures with no HTTP status. Several names share a
 * code, so a code alone does not identify an error. BillingErrors groups the billing-account
 * errors and adds checks based on their common name prefix.
 */
package de.sydevia.mobile.android.smslib.services;

public final class ServiceErrors {
    public static final ServiceError multipleStatusCodes;
    public static final ServiceError badRequest;
    public static final ServiceError forbidden;
    public static final ServiceError notFound;
    public static final ServiceError phoneNumberFormat;
    public static final ServiceError illegalArgument;
    public static final ServiceError internalServerError;
    public static final ServiceError phoneNumberNotFound;
    public static final ServiceError phoneNumberNotFoundCompact;
    public static final ServiceError messageNotFound;
    public static final ServiceError attachmentNotFound;
    public static final ServiceError userNotFound;
    public static final ServiceError statusPushProviderNotFound;
    public static final ServiceError invalidRegistration;
    public static final ServiceError groupNotFound;
    public static final ServiceError badRequestText;
    public static final ServiceError badGateway;
    public static final ServiceError gatewayTimeout;
    public static final ServiceError serviceUnavailable;
    public static final ServiceError serverError;
    public static final ServiceError undefinedError;
    public static final ServiceError clientProtocolError;
    public static final ServiceError unknownHost;
    public static final ServiceError sslError;
    public static final ServiceError hostUnreachable;
    public static final ServiceError couldNotEstablishConnection;
    public static final ServiceError connectionTimeout;
    public static final ServiceError noHttpResponse;
    public static final ServiceError noActiveNetworkConnection;
    public static final ServiceError unknownHostNoActiveNetworkConnection;
    public static final ServiceError hostUnreachableNoActiveNetworkConnection;
    public static final ServiceError couldNotEstablishConnectionNoActiveNetworkConnection;

    static {
        // Forces the billing errors to be initialized first.
        new BillingErrors();
        multipleStatusCodes = ServiceError.of("MULTIPLE_STATUS_CODES", 400);
        badRequest = ServiceError.of("BAD_REQUEST", 400);
        forbidden = ServiceError.of("FORBIDDEN", 403);
        notFound = ServiceError.of("NOT_FOUND", 404);
        phoneNumberFormat = ServiceError.of("PHONE_NUMBER_FORMAT", 400);
        illegalArgument = ServiceError.of("ILLEGAL_ARGUMENT", 400);
        internalServerError = ServiceError.of("INTERNAL_SERVER_ERROR", 500);
        phoneNumberNotFound = ServiceError.of("PHONE_NUMBER_NOT_FOUND", 404);
        phoneNumberNotFoundCompact = ServiceError.of("PHONENUMBER_NOT_FOUND", 404);
        messageNotFound = ServiceError.of("MESSAGE_NOT_FOUND", 404);
        attachmentNotFound = ServiceError.of("ATTACHMENT_NOT_FOUND", 404);
        userNotFound = ServiceError.of("USER_NOT_FOUND", 404);
        statusPushProviderNotFound = ServiceError.of("STATUS_PUSH_PROVIDER_NOT_FOUND", 404);
        invalidRegistration = ServiceError.of("INVALID_REGISTRATION", 400);
        groupNotFound = ServiceError.of("GROUP_NOT_FOUND", 404);
        // These are the reason-phrase spellings beside the upper-case names. ErrorMessageResolver
        // shows the same text for badRequest and badRequestText, and for serverError and
        // internalServerError.
        badRequestText = ServiceError.of("Bad Request", 400);
        badGateway = ServiceError.of("Bad Gateway", 502);
        gatewayTimeout = ServiceError.of("Gateway Timeout", 504);
        serviceUnavailable = ServiceError.of("Service Unavailable", 503);
        serverError = ServiceError.of("Server Error", 500);
        undefinedError = ServiceError.of("UNDEFINED_ERROR", 0);
        // From here the codes go negative, -1 through -8, one per kind of connection failure.
        clientProtocolError = ServiceError.of("CLIENT_PROTOCOLL_ERROR", -1);
        unknownHost = ServiceError.of("UNKOWN_HOST", -2);
        sslError = ServiceError.of("SSL_ERROR", -3);
        hostUnreachable = ServiceError.of("HOST_UNREACHABLE", -4);
        couldNotEstablishConnection = ServiceError.of("COULD_NOT_ESTABLISH_CONNECTION", -5);
        connectionTimeout = ServiceError.of("CONNECTION_TIMEOUT", -6);
        noHttpResponse = ServiceError.of("NO_HTTP_RESPONSE", -7);
        noActiveNetworkConnection = ServiceError.of("NO_ACTIVE_NETWORK_CONNECTION", -8);
        // These three reuse the code of their base error (-2, -4 and -5) and differ only in name;
        // ErrorMessageResolver adds the no-network text for them.
        unknownHostNoActiveNetworkConnection = ServiceError.of("UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION", -2);
        hostUnreachableNoActiveNetworkConnection = ServiceError.of("HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION", -4);
        couldNotEstablishConnectionNoActiveNetworkConnection = ServiceError.of("COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION", -5);
    }

    /**
     * Holds the billing-account errors, all with code 400; the static block of ServiceErrors
     * creates an instance before building its own constants.
     */
    public static final class BillingErrors {
        public static final ServiceError billingAccountBlocked;
        public static final ServiceError billingAccountUnknownUser;
        public static final ServiceError billingAccountExhausted;
        public static final ServiceError billingAccountNoMailContract;
        public static final ServiceError billingAccountPaymentBlacklisted;
        public static final ServiceError billingAccountNoValidPaymentDefined;
        public static final ServiceError billingAccountLimitFreeHit;
        public static final ServiceError billingAccountLimitFree;

        static {
            billingAccountBlocked = ServiceError.of("BILLING_ACCOUNT_BLOCKED", 400);
            billingAccountUnknownUser = ServiceError.of("BILLING_ACCOUNT_UNKNOWN_USER", 400);
            billingAccountExhausted = ServiceError.of("BILLING_ACCOUNT_EXHAUSTED", 400);
            billingAccountNoMailContract = ServiceError.of("BILLING_ACCOUNT_NO_MAIL_CONTRACT", 400);
            billingAccountPaymentBlacklisted = ServiceError.of("BILLING_ACCOUNT_PAYMENT_BLACKLISTED", 400);
            billingAccountNoValidPaymentDefined = ServiceError.of("BILLING_ACCOUNT_NO_VALID_PAYMENT_DEFINED", 400);
            billingAccountLimitFreeHit = ServiceError.of("BILLING_ACCOUNT_LIMIT_FREE_HIT", 400);
            billingAccountLimitFree = ServiceError.of("BILLING_ACCOUNT_LIMIT_FREE", 400);
        }

        public static boolean isBillingAccountError(ServiceError error) {
            // Checks only the name prefix, so all eight constants above match, as does any other
            // error whose name starts with BILLING_ACCOUNT; null gives false.
            return error != null && error.name.startsWith("BILLING_ACCOUNT");
        }

        public static boolean isBillingAccountErrorExcluding(ServiceError error, ServiceError... exclude) {
            // match starts as the prefix check and turns false once error equals any excluded
            // entry, then stays false. A null error or a null exclude array skips the equals
            // calls. For example, billingAccountBlocked excluding billingAccountBlocked gives
            // false, while excluding billingAccountExhausted gives true.
            boolean match = isBillingAccountError(error);
            if (exclude != null) {
                for (ServiceError excl : exclude) {
                    if (match) {
                        match &= !error.equals(excl);
                    }
                }
            }
            return match;
        }
    }
}
