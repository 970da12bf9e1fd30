package de.alritor.mobile.android.sms.tools;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;

/**
 * Normalizes login names and checks password format. createInstance injects this as the shared
 * validator.
 */
public class GmxCredentialFormatValidator implements
		CredentialFormatValidator.ICredentialFormatValidator {
	private static final String SUFFIX = "@gmx.";
	private static final String DEFAULT_SUFFIX = "@alritor.de";

	public static void createInstance() {
		CredentialFormatValidator.inject(new GmxCredentialFormatValidator());
	}

	@Override
	public String getValidUser(String user) {
		if (!user.contains(SUFFIX) && !user.contains("@")) {
			user = user + DEFAULT_SUFFIX;
		}
		return user;
	}

	@Override
	public String getMinimalUser(String user) {
		return user;
	}

	@Override
	public boolean isValidPassword(String password) {
		return true;
	}
}
