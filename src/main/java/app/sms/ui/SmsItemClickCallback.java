/*
 * Click binder that records the clicked thread's id and recipient arrays on the overview activity,
 * then opens that thread with its recipient addresses. Each click overwrites the values stored by
 * the previous one.
 */
package app.sms.ui;

import android.view.View;

import de.sydevia.mobile.android.smslib.provider.sms.ThreadOverviewAdapter;
import de.sydevia.mobile.android.smslib.view.ViewBinder;

/**
 * Opens the clicked SMS thread.
 */
class SmsItemClickCallback implements ViewBinder<ThreadOverviewAdapter.ThreadInfo> {
    private final HomeOverviewActivity activity;

    SmsItemClickCallback(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(final View view, final ThreadOverviewAdapter.ThreadInfo info) {
        this.activity.threadId = info.threadId;
        this.activity.threadNumbers = info.recipientNames;
        this.activity.threadNames = info.recipientAddresses;
        this.activity.showSmsThread(info.threadId, info.recipientAddresses);
    }
}
