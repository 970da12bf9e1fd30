/*
 * Rescans the receiver field for phone-number-like text. Matches not inside an already recognised
 * number range are collected in invalidNumbers, and then handler message 6 asks for a redraw.
 */
package app.sms.ui;

import java.util.Iterator;
import java.util.regex.Matcher;

import app.contacts.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberMatch;

class LinkMatchTask implements Runnable {
	final AbstractNewMessageActivity owner;

	LinkMatchTask(AbstractNewMessageActivity abstractnewmessageactivity) {
		owner = abstractnewmessageactivity;
	}

	@Override
	public void run() {
		owner.invalidNumbers.clear();
		Matcher matcher = PhoneNumber.SEPARATED_PATTERN.matcher(owner.receiverField.getText());

		while (matcher.find()) {
			int i = matcher.start();
			int j = matcher.end();
			int k = matcher.regionEnd();
			String s = matcher.group();
			// true when this match lies inside one of the already recognised ranges
			boolean flag = false;
			if (owner.verifiedNumbers.size() > 0) {
				Iterator iterator1 = owner.verifiedNumbers.iterator();
				while (iterator1.hasNext()) {
					PhoneNumberMatch range = (PhoneNumberMatch) iterator1.next();
					int l = range.start();
					int i1 = range.end();
					boolean flag1;
					// A match counts as covered only when it lies wholly inside the range: it
					// starts at or after l and before i1, and it ends after its start and at or
					// before i1. Example: range 0–12 covers match 3–8 but not 10–15.
					if (j <= i1 && j > i) {
						flag1 = true;
					} else {
						flag1 = false;
					}
					boolean flag2;
					if (i >= l && i < i1) {
						flag2 = true;
					} else {
						flag2 = false;
					}
					if (flag1 && flag2) {
						flag = true;
						break;
					}
				}
			}
			// When only one receiver is allowed and one is already present, no invalid matches are
			// recorded.
			if ((owner.allowsMultipleReceivers() || owner.receivers.size() < 1) && !flag) {
				owner.invalidNumbers.add(matcher.toMatchResult());
			}
		}

		// Dropping a pending 6 before sending merges quick successive scans into one update.
		owner.handler.removeMessages(6);
		owner.handler.sendEmptyMessage(6);
	}

}
