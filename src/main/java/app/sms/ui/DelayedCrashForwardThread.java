/*
 * Waits for the latch to open, then hands the original thread and throwable to the previous
 * default handler; an interrupt ends the wait early and the error is forwarded at once.
 */
package app.sms.ui;

import java.util.concurrent.CountDownLatch;

class DelayedCrashForwardThread extends Thread {
    private final CrashToastHandler host;
    private final CountDownLatch latch;
    private final Thread thread;
    private final Throwable error;

    DelayedCrashForwardThread(final CrashToastHandler host, final CountDownLatch latch,
                              final Thread thread, final Throwable error) {
        this.host = host;
        this.latch = latch;
        this.thread = thread;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            this.latch.await();
        } catch (InterruptedException ignored) {
        }
        this.host.defaultHandler.uncaughtException(this.thread, this.error);
    }
}
