/*
 * Produces the Base64 "username:password" value for HTTP Basic authentication from stored
 * credentials, without the "Basic " scheme prefix.
 */
package app.messaging.notify;

import android.util.Base64;

import de.sydevia.mobile.android.smslib.services.sms.SmsTag;

public abstract class BasicAuth implements SmsTag {
	
	public static String buildAuthHeader() {
		// Only the username goes through CipherHolder here; the password is joined as
		// CredentialLocker returns it.
		final String username = CipherHolder.getCipher().decrypt(CredentialLocker.getUsername());
		final String password = CredentialLocker.getPassword();
		
		return encodeCredentials(username, password);
	}
	
	public static String encodeCredentials(final String username, final String password) {
		//prepare username + password
		final String credentials = username + ":" + password;
		final byte[] credentialBytes = credentials.getBytes();
		
		return Base64.encodeToString(credentialBytes, Base64.NO_WRAP);
	}
}
