/*
 * Deferred task that starts the thread screen's capabilities refresh when its handler runs it.
 */
package app.sms.ui;

class ReloadRunnable implements Runnable {
    final MessageThreadActivity owner;

    ReloadRunnable(MessageThreadActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.startCapabilitiesRefresh();
    }
}
