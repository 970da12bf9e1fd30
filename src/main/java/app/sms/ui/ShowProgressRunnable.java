/*
 * Makes the progress bar visible, with visibility 0 meaning VISIBLE, when the current layout
 * contains one; findViewById returns null otherwise, and then nothing happens.
 */
package app.sms.ui;

import android.widget.ProgressBar;

import app.resources2.ViewIds;

/**
 * Shows the progress bar, if present.
 */
class ShowProgressRunnable implements Runnable {
    private final AbstractNewMessageActivity activity;

    ShowProgressRunnable(final AbstractNewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final ProgressBar progress = (ProgressBar) this.activity.findViewById(ViewIds.progress);
        if (progress != null) {
            progress.setVisibility(0);
        }
    }
}
