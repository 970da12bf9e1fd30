package app.sms.ui;

/**
 * Runs the deferred action bar setup off the handler thread.
 */
class DeferredLoadRunnable implements Runnable {
    private final ActivityMessageHandler owner;

    DeferredLoadRunnable(ActivityMessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Started by the handler's message 2 on a plain new thread.
        this.owner.activity.showProgressThrottled();
    }
}
