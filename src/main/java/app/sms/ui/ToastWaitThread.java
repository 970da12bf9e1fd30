/*
 * Releases the latch once at least 3000 ms of wall time have passed, sleeping in one-second steps.
 */
package app.sms.ui;

import java.util.concurrent.CountDownLatch;

import app.messaging.notify.AppLogger;

class ToastWaitThread extends Thread {
    private final CrashToastHandler host;
    private final CountDownLatch latch;

    ToastWaitThread(final CrashToastHandler host, final CountDownLatch latch) {
        this.host = host;
        this.latch = latch;
    }

    @Override
    public void run() {
        final long start = System.currentTimeMillis();
        long elapsed = 0L;
        while (elapsed < 3000L) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                AppLogger.logVerboseWithError("SmsLibApplication", "Interrupted while waiting for Toast to end.", e);
            }
            // Elapsed time is measured from the start, so an interrupted, shorter sleep just adds
            // another pass; three full sleeps usually reach 3000 ms and end the loop.
            elapsed = System.currentTimeMillis() - start;
        }
        this.latch.countDown();
    }
}
