package app.sms.ui;

import app.contacts.PhoneNumber;
import app.messaging.notify.AppLogger;
import app.locale.j;
import app.locale.t;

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
            final Iterable<j> matches =
                t.a().a(this.query, this.outer.owner.defaultRegion);
            // seenMatches removes duplicates within one query. numbers is appended to and not
            // cleared here.
            this.outer.owner.seenMatches.clear();
            for (final j pm : matches) {
                if (this.outer.owner.seenMatches.add(pm)) {
                    // Each new match is added in E.164 form.
                    this.outer.owner.numbers.add(PhoneNumber.formatE164(pm.b()));
                }
            }
            this.outer.owner.resultNames.clear();
            // Message 4 makes the handler call updateViews.
            this.outer.owner.handler.sendEmptyMessage(4);
        } catch (Exception e) {
            AppLogger.logDebugWithError("NewMessageLibActivity", "error in receiverWatcher", e);
        }
    }
}
