package app.messaging.notify;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;

import app.mms.MmsApplicationConstants;

/**
 * Formats a phone number field as it is typed, for the default region of the app.
 */
public class PhoneNumberWatcher extends PhoneNumberFormattingTextWatcher
{
	public PhoneNumberWatcher(Context context)
	{
		super(MmsApplicationConstants.getInstance().getCountryCode());
	}
}
