package app.sms.ui;

/**
 * Updates the conversations and schedules the next update.
 */
class RefreshViewsTask implements Runnable {
    final ThreadListListener owner;

    RefreshViewsTask(final ThreadListListener activity) {
        owner = activity;
    }

    @Override
    public void run() {
        // The update runs first and then the next one is scheduled, so runs follow each completed
        // update.
        owner.presenter.updateConversations();
        owner.presenter.scheduleConversationUpdate();
    }
}
