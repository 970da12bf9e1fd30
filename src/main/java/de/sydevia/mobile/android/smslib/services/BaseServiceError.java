/*
 * Defines the shared set of ServiceError constants for all services, each pairing a name with an
 * HTTP status code or, for failures without a response, a code of zero or below. The static block
 * touches BillingAccount before the outer constants are built, so the billing errors are created
 * first. BillingAccount groups the billing errors and tells whether an error belongs to that group
 * by its name prefix, with optional exceptions.
 */
package de.sydevia.mobile.android.smslib.services;

import org.apache.http.HttpStatus;

public final class BaseServiceError {
	
	static {
		// make sure the billing account errors are created first
		new BillingAccount();
	}
	
	/**
	 * Every billing error here carries status 400 and a name starting with BILLING_ACCOUNT;
	 * isOneOf depends only on that prefix, so a new billing error must keep it to be recognised.
	 */
	public static final class BillingAccount {
		public static final ServiceError BLOCKED = ServiceError.of("BILLING_ACCOUNT_BLOCKED", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError UNKNOWN_USER = ServiceError.of("BILLING_ACCOUNT_UNKNOWN_USER", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError EXHAUSTED = ServiceError.of("BILLING_ACCOUNT_EXHAUSTED", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError NO_MAIL_CONTRACT = ServiceError.of("BILLING_ACCOUNT_NO_MAIL_CONTRACT", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError PAYMENT_BLACKLISTED = ServiceError.of("BILLING_ACCOUNT_PAYMENT_BLACKLISTED", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError NO_VALID_PAYMENT_DEFINED = ServiceError.of("BILLING_ACCOUNT_NO_VALID_PAYMENT_DEFINED", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError LIMIT_FREE_HIT = ServiceError.of("BILLING_ACCOUNT_LIMIT_FREE_HIT", HttpStatus.SC_BAD_REQUEST);
		public static final ServiceError LIMIT_FREE = ServiceError.of("BILLING_ACCOUNT_LIMIT_FREE", HttpStatus.SC_BAD_REQUEST);
		
		/**
		 * Matches on the name prefix alone, so any ServiceError named BILLING_ACCOUNT... counts,
		 * even one not declared here; a null error gives false.
		 */
		public static boolean isOneOf(ServiceError error) {
			return error != null && error.name.startsWith("BILLING_ACCOUNT");
		}
		
		/**
		 * Starts from the prefix test and then clears the result if the error equals any entry of
		 * except. Once false it stays false, and the guard also keeps equals from being called on
		 * a null error. Example: isOneOf(EXHAUSTED, LIMIT_FREE) is true, isOneOf(EXHAUSTED,
		 * EXHAUSTED) is false.
		 */
		public static boolean isOneOf(ServiceError error, ServiceError...except) {
			boolean isOneOf = BillingAccount.isOneOf(error);
			
			// A null except array, as from an explicit null argument, or an empty one leaves the
			// prefix result unchanged.
			if (except != null) {
				for (ServiceError exceptError : except) {
					if (isOneOf) {
						isOneOf &= !error.equals(exceptError);
					}
				}
			}
			
			return isOneOf;
		}
	}
	
	/* General Errors for all services */
	public static final ServiceError MULTIPLE_STATUS_CODES = ServiceError.of("MULTIPLE_STATUS_CODES", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError BAD_REQUEST = ServiceError.of("BAD_REQUEST", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError FORBIDDEN = ServiceError.of("FORBIDDEN", HttpStatus.SC_FORBIDDEN);
	public static final ServiceError NOT_FOUND = ServiceError.of("NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError PHONE_NUMBER_FORMAT = ServiceError.of("PHONE_NUMBER_FORMAT", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError ILLEGAL_ARGUMENT = ServiceError.of("ILLEGAL_ARGUMENT", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError INTERNAL_SERVER_ERROR = ServiceError.of("INTERNAL_SERVER_ERROR", HttpStatus.SC_INTERNAL_SERVER_ERROR);
	public static final ServiceError PHONE_NUMBER_NOT_FOUND = ServiceError.of("PHONE_NUMBER_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError PHONENUMBER_NOT_FOUND = ServiceError.of("PHONENUMBER_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError MESSAGE_NOT_FOUND = ServiceError.of("MESSAGE_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError ATTACHMENT_NOT_FOUND = ServiceError.of("ATTACHMENT_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError USER_NOT_FOUND = ServiceError.of("USER_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError STATUS_PUSH_PROVIDER_NOT_FOUND = ServiceError.of("STATUS_PUSH_PROVIDER_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	public static final ServiceError INVALID_REGISTRATION = ServiceError.of("INVALID_REGISTRATION", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError GROUP_NOT_FOUND = ServiceError.of("GROUP_NOT_FOUND", HttpStatus.SC_NOT_FOUND);
	
	/**
	 * These names are plain reason phrases, not constant-style names, so they are separate errors
	 * from BAD_REQUEST and INTERNAL_SERVER_ERROR above even where the status codes match.
	 */
	public static final ServiceError DEFAULT_BAD_REQUEST = ServiceError.of("Bad Request", HttpStatus.SC_BAD_REQUEST);
	public static final ServiceError DEFAULT_BAD_GATEWAY = ServiceError.of("Bad Gateway", HttpStatus.SC_BAD_GATEWAY);
	public static final ServiceError DEFAULT_GATEWAY_TIMEOUT = ServiceError.of("Gateway Timeout", HttpStatus.SC_GATEWAY_TIMEOUT);
	public static final ServiceError DEFAULT_SERVICE_UNAVAILABLE = ServiceError.of("Service Unavailable", HttpStatus.SC_SERVICE_UNAVAILABLE);
	public static final ServiceError DEFAULT_INTERNAL_SERVER_ERROR = ServiceError.of("Server Error", HttpStatus.SC_INTERNAL_SERVER_ERROR);
	
	/* Special Errors*/
	public static final ServiceError UNDEFINED_ERROR = ServiceError.of("UNDEFINED_ERROR", 0);
	
	/* Caused by IOException */
	public static final ServiceError CLIENT_PROTOCOLL_ERROR = ServiceError.of("CLIENT_PROTOCOLL_ERROR", -1);
	/**
	 * Codes from -1 down to -8 stand for failures that produced no HTTP status, each with its own
	 * name.
	 */
	public static final ServiceError UNKOWN_HOST = ServiceError.of("UNKOWN_HOST", -2);
	public static final ServiceError SSL_ERROR = ServiceError.of("SSL_ERROR", -3);
	public static final ServiceError HOST_UNREACHABLE = ServiceError.of("HOST_UNREACHABLE", -4);
	public static final ServiceError COULD_NOT_ESTABLISH_CONNECTION = ServiceError.of("COULD_NOT_ESTABLISH_CONNECTION", -5) ;
	public static final ServiceError CONNECTION_TIMEOUT = ServiceError.of("CONNECTION_TIMEOUT", -6);
	public static final ServiceError NO_HTTP_RESPONSE = ServiceError.of("NO_HTTP_RESPONSE", -7);
	public static final ServiceError NO_ACTIVE_NETWORK_CONNECTION = ServiceError.of("NO_ACTIVE_NETWORK_CONNECTION", -8);
	/* Caused by IOException when not 'ServiceHelper#isOnline()' */
	public static final ServiceError UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION = ServiceError.of("UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION", -2);
	/**
	 * These offline variants reuse the codes -2, -4 and -5 of their counterparts above, so the
	 * code alone does not tell the two cases apart; only the name does.
	 */
	public static final ServiceError HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION = ServiceError.of("HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION", -4);
	public static final ServiceError COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION = ServiceError.of("COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION", -5);
}
