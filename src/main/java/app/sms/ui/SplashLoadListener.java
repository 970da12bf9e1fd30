/*
 * Splash task listener whose only effect is onFinished, which counts down the activity's task
 * latch; it supplies the activity as its context.
 */
package app.sms.ui;

import android.content.Context;
import android.os.Bundle;

import app.messaging.notify.CallbackTask;

class SplashLoadListener implements CallbackTask.Listener<String> {
	final SplashLibActivity activity;

	SplashLoadListener(final SplashLibActivity activity) {
		this.activity = activity;
	}

	public Context getContext() {
		return activity;
	}

	public void onExtras(final Bundle extras) {
	}

	public void onProgress(final String... progress) {
	}

	public void onStart2() {
	}

	public void onFinished() {
		activity.countDownTaskLatch();
	}
}
