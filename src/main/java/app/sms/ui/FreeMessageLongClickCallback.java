package app.sms.ui;

import android.os.Bundle;
import android.view.View;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageThreadsAdapter;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

/**
 * Shows the options dialog for the long-clicked free message thread.
 */
class FreeMessageLongClickCallback implements ViewFiller<FreeMessageThreadsAdapter.LongClickTarget> {
    private final HomeOverviewActivity activity;

    FreeMessageLongClickCallback(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void fillView(final View view, final FreeMessageThreadsAdapter.LongClickTarget target) {
        final Bundle data = new Bundle();
        data.putLong("threadId", target.threadId);
        // Uses the same Bundle keys as SmsItemLongClickCallback; 108 is the dialog id.
        data.putStringArray("names", target.recipientNames);
        data.putStringArray("numbers", target.addresses);
        this.activity.showDialog(108, data);
    }
}
