/*
 * Scans the receiver query for phone numbers in the activity's region and rebuilds the verified
 * matches. Each newly added match is queued in E.164 form for checking, the invalid numbers are
 * cleared, and code 4 is posted so the handler rechecks the receivers.
 */
package app.sms.ui;

import app.contacts.PhoneNumber;
import app.messaging.notify.AppLogger;
import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Finds phone numbers in the receiver input and updates the match lists.
 */
class ReceiverWatcherTask implements Runnable {
    private final AbstractNewMessageActivity.MessageTextWatcher outer;
    private final String query;

    ReceiverWatcherTask(final AbstractNewMessageActivity.MessageTextWatcher outer, final String query) {
        this.outer = outer;
        this.query = query;
    }

    @Override
    public void run() {
        try {
            final Iterable<PhoneNumberMatch> matches =
                PhoneNumberUtil.getInstance().findNumbers(this.query, this.outer.owner.regionCode);
            this.outer.owner.verifiedNumbers.clear();
            for (final PhoneNumberMatch pm : matches) {
                // numbersToCheck is not cleared here; a number is added only when add reports its
                // match as new.
                if (this.outer.owner.verifiedNumbers.add(pm)) {
                    this.outer.owner.numbersToCheck.add(PhoneNumber.formatE164(pm.number()));
                }
            }
            this.outer.owner.invalidNumbers.clear();
            this.outer.owner.handler.sendEmptyMessage(4);
        } catch (Exception e) {
            // Any failure is only logged, and then code 4 is not sent.
            AppLogger.logDebugWithError("NewMessageLibActivity", "error in receiverWatcher", e);
        }
    }
}
