/*
 * Smooth-scrolls the thread screen's list to a stored position.
 */
package app.sms.ui;

import app.messaging.notify.AppLogger;

class ScrollToPositionRunnable implements Runnable {
    final MessageThreadActivity owner;
    final int position;

    ScrollToPositionRunnable(MessageThreadActivity owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {
        // Any exception from the scroll is logged at info level under the thread screen's tag, so
        // it does not propagate out of run.
        try {
            this.owner.getCapabilitiesText().smoothScrollToPosition(this.position);
        } catch (Exception e) {
            AppLogger.logInfoWithError(MessageThreadActivity.TAG, e);
        }
    }
}
