/*
 * Runnable holding the application object; running it does nothing.
 */
package app.sms.ui;

class NoopRunnable implements Runnable {
    private final SmsApplication owner;

    NoopRunnable(final SmsApplication owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
    }
}
