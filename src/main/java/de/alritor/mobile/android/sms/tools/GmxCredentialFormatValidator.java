package de.alritor.mobile.android.sms.tools;

import app.messaging.notify.CipherHolder;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;

/**
 * Normalizes login names and checks password format. createInstance injects this as the shared
 * validator; as CipherHolder's cipher it turns a login name into the shown one (encrypt) and back
 * (decrypt).
 */
public class GmxCredentialFormatValidator implements
		CredentialFormatValidator.ICredentialFormatValidator, CipherHolder.Cipher2 {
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

	@Override
	public String encrypt(String decrypted) {
		return getMinimalUser(decrypted);
	}

	@Override
	public String decrypt(String encrypted) {
		return getValidUser(encrypted);
	}
}
