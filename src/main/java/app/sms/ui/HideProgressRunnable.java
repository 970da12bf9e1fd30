/*
 * Hides the progress bar if the layout has one, switches to SMS mode when at least one receiver
 * exists and to invalid mode otherwise, then asks the handler to refresh the send button.
 */
package app.sms.ui;

import android.widget.ProgressBar;

import app.resources2.ViewIds;

/**
 * Hides the progress bar and updates the list state.
 */
class HideProgressRunnable implements Runnable {
    private final AbstractNewMessageActivity activity;

    HideProgressRunnable(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final ProgressBar progress = (ProgressBar) this.activity.findViewById(ViewIds.progress);
        if (progress != null) {
            // Visibility 4 is INVISIBLE, so the bar keeps its place in the layout.
            progress.setVisibility(4);
        }
        if (this.activity.receivers.size() > 0) {
            this.activity.setSmsMode();
        } else {
            this.activity.setInvalidMode();
        }
        // Removing queued code 6 messages first leaves a single pending refresh instead of a
        // backlog.
        this.activity.handler.removeMessages(6);
        this.activity.handler.sendEmptyMessage(6);
    }
}
