/*
 * Holds one process-wide Cipher2 in a static field, so getCipher returns null until setCipher has
 * been called.
 */
package app.messaging.notify;

public final class CipherHolder
{
	public static interface Cipher2
	{
		String encrypt(String decrypted);
		
		String decrypt(String encrypted);
	}
	
	private static Cipher2 cipher;

	public static Cipher2 getCipher()
	{
		return cipher;
	}

	public static void setCipher(Cipher2 cipher2)
	{
		cipher = cipher2;
	}
}
