/*
 * Syncs the verified-receivers row with owner.receivers, then appends one entry per distinct
 * invalid match.
 */
package app.sms.ui;

import android.widget.LinearLayout;

import app.resources2.ViewIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.MatchResult;

class VerifiedListRefresher implements Runnable {
	final AbstractNewMessageActivity owner;

	VerifiedListRefresher(AbstractNewMessageActivity abstractnewmessageactivity) {
		owner = abstractnewmessageactivity;
	}

	@Override
	public void run() {
		LinearLayout linearlayout = (LinearLayout) owner.findViewById(ViewIds.verified_scroll_ll);
		int i = owner.receivers.size();
		int j = linearlayout.getChildCount();

		if (j > i) {
			// Removes j - i surplus views, starting one index before the receiver count (at 0 when
			// there are no receivers). Example: 5 children and 3 receivers remove 2 views starting
			// at index 2.
			linearlayout.removeViews(Math.max(0, i - 1), j - i);
		}
		owner.updateVerifiedReceivers(linearlayout, 0, owner.receivers, AbstractNewMessageActivity.ReceiverKind.SMS);

		if (owner.showInvalidIcon() && owner.invalidNumbers.size() > 0) {
			ArrayList arraylist = new ArrayList(owner.invalidNumbers.size());
			MatchResult matchresult;
			for (Iterator iterator = owner.invalidNumbers.iterator(); iterator.hasNext();) {
				matchresult = (MatchResult) iterator.next();
				String s = matchresult.group();
				// The same text matched twice shows one invalid entry.
				if (!arraylist.contains(s)) {
					arraylist.add(s);
				}
			}
			// Invalid entries are placed after the receiver views.
			int k = Math.max(0, owner.receivers.size());
			owner.updateVerifiedReceivers(linearlayout, k, arraylist, AbstractNewMessageActivity.ReceiverKind.INVALID);
		}
	}
}
