/*
 * Adds three preference keys, for the SMS popup, waking and unlocking with it, and accepted terms,
 * to the shared library's preference constants.
 */
package de.alritor.mobile.android.sms.tools;

public class PreferenceConstants extends
		de.sydevia.mobile.android.smslib.util.PreferenceConstants {
	public static final String SMS_POPUP_ENABLED = "smsPopupEnabled";
	public static final String SMS_POPUP_WAKE_UNLOCK = "smsPopupWakeAndUnlock";
	public static final String FREEMESSAGE_TERMS_ACCEPTED = "freeMessageAGBAccepted";
}
