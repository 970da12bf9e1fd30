/*
 * Background wait for the splash screen: first the minimum display time, then the startup tasks,
 * then a launch posted to the UI thread.
 */
package app.sms.ui;

import app.messaging.notify.AppLogger;

import java.util.concurrent.TimeUnit;

class SplashWaiter implements Runnable {
	final SplashLibActivity activity;

	SplashWaiter(final SplashLibActivity activity) {
		this.activity = activity;
	}

	public void run() {
		try {
			AppLogger.logVerbose("SplashscreenLibActivity", "looper started");
			// Waits on splashLatch for at most minDisplayEnd milliseconds and ignores whether it
			// timed out, then blocks on taskLatch with no time limit.
			activity.splashLatch.await(activity.minDisplayEnd, TimeUnit.MILLISECONDS);
			activity.taskLatch.await();
			AppLogger.logVerbose("SplashscreenLibActivity", "looper ending - tasks finished");
		} catch (final InterruptedException error) {
			AppLogger.logError("SplashscreenLibActivity", "waiter " + error.getMessage());
		}
		// Also reached after an interruption, so the launch can still run once the activity is
		// uninitialized.
		if (!activity.initialized)
			activity.runOnUiThread(new ActivityLaunchRunnable(this));
	}
}
