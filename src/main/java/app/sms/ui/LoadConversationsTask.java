package app.sms.ui;

import de.sydevia.mobile.android.smslib.provider.sms.SmsQueries;

/**
 * Background loader that syncs the threads and refreshes the lists on the UI thread.
 */
class LoadConversationsTask implements Runnable {
    private final HomeOverviewActivity activity;

    LoadConversationsTask(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SmsQueries.syncThreads(this.activity);
        // The helper is refreshed first, then conversations refresh before contacts on the UI thread.
        this.activity.smsHelper.refresh();
        this.activity.runOnUiThread(this.activity.conversationsRefresher);
        this.activity.runOnUiThread(this.activity.contactsRefresher);
    }
}
