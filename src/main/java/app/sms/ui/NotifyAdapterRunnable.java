package app.sms.ui;

/**
 * Runnable to notify the SMS adapter of data changes.
 */
class NotifyAdapterRunnable implements Runnable {
    private final HomeOverviewActivity activity;

    NotifyAdapterRunnable(final HomeOverviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Wrapped in a Runnable so the notification can be posted to the UI thread.
        this.activity.smsProvider.notifyDataSetChanged();
    }
}
