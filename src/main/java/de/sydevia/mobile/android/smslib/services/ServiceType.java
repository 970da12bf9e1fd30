/*
 * Lists three service kinds, each with a display name returned by toString. fromName looks a kind
 * up by that name, ignoring case, and returns null when none matches.
 */
package de.sydevia.mobile.android.smslib.services;

public enum ServiceType {

	SMS_SUBMISSION_SERVICE("SmsSubmissionService"),

	FREEMESSAGE_SERVICE("FreeMessageService"),

	NUMBER_VERIFICATION_SERVICE("NumberVerificationService");

	private final String name;

	private ServiceType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static ServiceType fromName(String from) {

		for (ServiceType value : values()) {
			if (value.toString().equalsIgnoreCase(from)) {
				return value;
			}
		}
		return null;
	}
}
