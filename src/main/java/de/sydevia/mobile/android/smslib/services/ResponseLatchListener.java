/*
 * Passes one response to a waiting thread: the callback stores it in slot 0 of a shared array and
 * counts down the latch, so the waiter can read results[0] once await returns.
 */
package de.sydevia.mobile.android.smslib.services;

import java.util.concurrent.CountDownLatch;

class ResponseLatchListener implements ServiceCallback {
    final BackgroundActivityService runner;
    final AbstractServiceResponse[] results;
    final CountDownLatch latch;

    ResponseLatchListener(BackgroundActivityService runner, AbstractServiceResponse[] results, CountDownLatch latch) {
        this.runner = runner;
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onResponse(final AbstractServiceResponse<? extends ServiceFault> response) {
        // The write comes before countDown so the thread returning from await sees it; a second
        // call overwrites slot 0.
        results[0] = response;
        latch.countDown();
    }
}
