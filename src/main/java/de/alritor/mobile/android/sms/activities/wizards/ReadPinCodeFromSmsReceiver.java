/*
 * Gives the base SMS receiver a fixed sender name and a message pattern that captures a numeric
 * confirmation code. Concrete subclasses complete the receiver. FILTER matches the broadcast
 * action named by the shared application constants.
 */
package de.alritor.mobile.android.sms.activities.wizards;

import android.content.IntentFilter;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.AbstractSmsReceiver;

import java.util.regex.Pattern;

public abstract class ReadPinCodeFromSmsReceiver extends AbstractSmsReceiver {
  public static final IntentFilter FILTER = new IntentFilter(ApplicationConstants.getInstance()
      .getSpecialSMSReceiverBroadcast());;

  static final String MESSAGE_SENDER = "GMX SMS";
	/**
	 * Group 1 captures the digits after "lautet ", which must follow "Bestätigungscode" and come
	 * before "GMX-Team". Without the DOTALL flag, "." does not span line breaks.
	 */
	static final Pattern MESSAGE_TEXT = Pattern
			.compile(".*?Bestätigungscode.+lautet (\\d+).+?GMX-Team.*?");

	/**
	 * Creates an instance of ReadPinCodeFromSmsReceiver.
	 */
	public ReadPinCodeFromSmsReceiver() {
		super();
	}

	@Override
	protected String getSenderAddress() {
		return MESSAGE_SENDER;
	}

	@Override
	protected Pattern getPattern() {
		return MESSAGE_TEXT;
	}
}
