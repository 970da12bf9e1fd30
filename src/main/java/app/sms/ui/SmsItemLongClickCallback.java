/*
 * Long-click filler that records the thread's id and recipient arrays on the overview activity,
 * then opens dialog 101 with them as arguments.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.View;

import de.sydevia.mobile.android.smslib.provider.sms.ThreadOverviewAdapter;
import de.sydevia.mobile.android.smslib.view.ViewFiller;

/**
 * Shows the options dialog for the long-clicked SMS thread.
 */
class SmsItemLongClickCallback implements ViewFiller<ThreadOverviewAdapter.ThreadInfo> {
    private final HomeOverviewActivity activity;

    SmsItemLongClickCallback(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void fillView(final View view, final ThreadOverviewAdapter.ThreadInfo info) {
        this.activity.threadId = info.threadId;
        this.activity.threadNumbers = info.recipientNames;
        this.activity.threadNames = info.recipientAddresses;
        // The threadId, names and numbers keys match the ones ChooseRecipientListener and
        // ThreadDeleteListener read from their arguments.
        final Bundle data = new Bundle();
        data.putLong("threadId", info.threadId);
        data.putStringArray("names", info.recipientNames);
        data.putStringArray("numbers", info.recipientAddresses);
        this.activity.showDialog(101, data);
    }
}
