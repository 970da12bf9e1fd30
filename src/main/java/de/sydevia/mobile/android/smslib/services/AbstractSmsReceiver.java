/*
 * Turns incoming SMS broadcasts into a callback. Each PDU in the intent extras is decoded, and
 * messages with an empty sender or body are skipped. A message counts when its whole body matches
 * the subclass's pattern and, unless the address check is turned off, its sender equals
 * getSenderAddress exactly. The first capture group of the first such message goes to
 * onPatternMatched, and any later PDUs in that broadcast are ignored.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides SMS broadcast receiving helper methods.
 */
abstract public class AbstractSmsReceiver extends BroadcastReceiver {
		
		protected abstract String getSenderAddress();
		protected abstract void onPatternMatched(String extracted);
		protected abstract Pattern getPattern();
		
		/**
		 * Subclasses return false to accept any sender, and then getSenderAddress is never called.
		 */
		protected boolean isAddressCheckEnabled() {
			return true;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle intentExtras = intent.getExtras();
			if (intentExtras == null) return;
			
			@SuppressWarnings("deprecation")
			Object[] smsData = (Object[]) intentExtras.get("pdus");
			for (int i = 0; i < smsData.length; i++) {
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])smsData[i]);
				final String address = smsMessage.getOriginatingAddress();
				final String body = smsMessage.getMessageBody();
				
				if(TextUtils.isEmpty(address) || TextUtils.isEmpty(body)) continue; // invalid package
				
				Pattern p = getPattern();
				Matcher m = p.matcher(body);
				boolean addressCheckEnabled = isAddressCheckEnabled();
				boolean addressOkay = addressCheckEnabled ? getSenderAddress().equals(address) : true;
				// matches() needs the entire body to match, and group(1) needs the pattern to
				// define at least one capture group.
				if(addressOkay && m.matches()){
					// extract groups we are interested in
					String extract = m.group(1);
					onPatternMatched(extract);
					return; // there is only one pattern matching per address
				}
			}
		}
}
