/*
 * Binder callback used as a click action: each call opens the free message thread for the target's
 * id and addresses through the overview activity, ignoring the view passed in.
 */
package app.sms.ui;

import android.view.View;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageThreadsAdapter;
import de.sydevia.mobile.android.smslib.view.ViewBinder;

/**
 * Opens the clicked free message thread.
 */
class FreeMessageItemClickCallback implements ViewBinder<FreeMessageThreadsAdapter.ClickTarget> {
    private final HomeOverviewActivity activity;

    FreeMessageItemClickCallback(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(final View view, final FreeMessageThreadsAdapter.ClickTarget target) {
        this.activity.showFreemessageThread2(target.threadId, target.addresses);
    }
}
