/*
 * Registers the device with GCM on a background thread, sends progress text to the listener and
 * passes a Boolean outcome to the callback. onPreExecute registers AnswerReceiver for the
 * registered and error actions. The receiver posts each broadcast through the handler to
 * RegisterAnswerRunnable, which sets haveToken, succeeded or c2dmError. doInBackground checks its
 * first parameter and connectivity; waitForToken then calls GCMRegistrar.register and polls those
 * flags every 50 ms until a token, an error, cancellation or the timeout. onResult and onCancelled
 * unregister the receiver if onPreExecute registered it, then notify the callback.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.resources2.StringResources;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.GcmActions;
import app.messaging.notify.AppLogger;
import app.messaging.notify.Callback;
import app.messaging.notify.CallbackTask;

import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RegistrationTask extends
		CallbackTask<String, String, Boolean> {
	/**
	 * Shared with AnswerReceiver through outer and counted down on each broadcast answer.
	 */
	CountDownLatch latch;
	private IntentFilter filter;
	private int timeoutMs;
	/**
	 * Set by RegisterAnswerRunnable from the answer broadcast and polled by the background loop.
	 */
	boolean haveToken, succeeded;
	private String token;
	private boolean registered;
	String c2dmError;
	private Callback<Boolean> callback;
	private Handler handler;

	public RegistrationTask(
			CallbackTask.Listener<String> listener,
			Callback<Boolean> callback) {
		super(listener);

		this.callback = callback;
		context = listener.getContext().getApplicationContext();
		// The no-argument Handler binds to the looper of the constructing thread. The task must
		// therefore be built on a thread with a Looper, and RegisterAnswerRunnable runs on that
		// thread.
		handler = new Handler();
		// GCMLibIntentService answers with registered, once the free-message server has the
		// token, or with error.
		filter = new IntentFilter(GcmActions.registeredAction);
		filter.addAction(GcmActions.errorAction);
		// With 20000 ms, waitForToken publishes the "shouldn't take much longer" text on each poll
		// from 10000 to 19950 ms. At exactly 20000 neither branch fires, and it gives up at 20050.
		timeoutMs = 20000;
		latch = new CountDownLatch(1);
	}

	class AnswerReceiver extends BroadcastReceiver {
		final RegistrationTask outer = RegistrationTask.this;

		private AnswerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * runs on the main thread; the answer is handed on via the
			 * handler
			 */
			handler.post(new RegisterAnswerRunnable(this, intent));
		}

	}

	private Context context;
	private AnswerReceiver receiver;

	/**
	 * Returns true only once haveToken is set; an error, the timeout or cancellation returns
	 * false. waitMs seeds the elapsed counter, and doInBackground passes 0.
	 */
	private boolean waitForToken(int waitMs, CountDownLatch latch)
			throws InterruptedException {
		int totalWaitedMs = waitMs;

		AppLogger.logDebug("RegisterFreeMessageServiceTask", "RegistrationReceiver register...");
		GCMRegistrar.register(context, AppConstants.getInstance().getPermissions());
		while (!isCancelled()) {
			if (haveToken) {
				publishProgress(context
						.getString(StringResources.retrieved_answer));
				AppLogger.logVerbose("RegisterFreeMessageServiceTask", "have token");
				return true;
			}

			if (!TextUtils.isEmpty(c2dmError)) {
				AppLogger.logWarn("RegisterFreeMessageServiceTask", "RegistrationReceiver c2dmError:"
						+ c2dmError);
				showNoAccountError();
				return false;
			}

			if (totalWaitedMs >= timeoutMs / 2 && totalWaitedMs < timeoutMs) {
				publishProgress(context
						.getString(StringResources.shouldnt_take_much_longer));
			} else if (totalWaitedMs > timeoutMs) {
				AppLogger.logVerbose("RegisterFreeMessageServiceTask", "waited too long " + totalWaitedMs
						+ "ms token=" + token);
				return false;
			}
			AppLogger.logVerbose("RegisterFreeMessageServiceTask", "waiting " + totalWaitedMs + "ms token="
					+ token);
			// Each poll sleeps for 50 ms, so totalWaitedMs tracks the time waited.
			TimeUnit.MILLISECONDS.sleep(50L);
			totalWaitedMs += 50;
		}

		return false;

	}

	private void showNoAccountError() {
		Bundle data = new Bundle();
		data.putString("title", context.getString(StringResources.error));
		data.putString("message",
				context.getString(StringResources.noGoogleAccount));
		getListener().onExtras(data);
	}

	@Override
	protected Boolean doInBackground(String... aParams) {
		// An empty first parameter ends the task before any progress text or registration.
		if (TextUtils.isEmpty(aParams[0])) {
			return false;
		}
		publishProgress(context
				.getString(StringResources.dialog_progress_register_service));
		// Connectivity is checked before registering; ConnectivityUtil caches the
		// ConnectivityManager taken from this context.
		if (!ConnectivityUtil.isOnline(context)) {
			getListener()
					.onExtras(
							DialogHelper
									.createErrorBundle(
											context,
											ServiceErrors.hostUnreachableNoActiveNetworkConnection));
			return false;
		}
		try {
			// waitForToken returns true only with haveToken set, which ends this loop, and false
			// makes the method return, so the body runs at most once.
			while (!isCancelled() && !haveToken && timeoutMs >= 0) {
				try {
					if (!waitForToken(0, latch)) {
						return false;
					}
				} catch (NullPointerException e) {
					showNoAccountError();
					return false;
				}
			}

			// RegisterAnswerRunnable sets haveToken and succeeded together, so succeeded is false
			// here only when cancellation ended the loop first.
			if (succeeded) {
				publishProgress(context
						.getString(StringResources.successfully_registered));
			} else {
				AppLogger.logWarn("RegisterFreeMessageServiceTask", "regAtFreemessageService failed");
				publishProgress(context
						.getString(StringResources.error));

				return false;
			}
		} catch (InterruptedException e) {
			AppLogger.logError("RegisterFreeMessageServiceTask", "register failed (timeout)");
			publishProgress(context
					.getString(StringResources.error));

			return false;
		}

		return true;
	}

	@Override
	protected void onResult(Boolean aResult) {
		// The guard keeps unregisterReceiver from running for a receiver that onPreExecute never
		// registered.
		if (registered) {
			this.context.getApplicationContext().unregisterReceiver(receiver);
		}
		if (callback != null) {
			callback.onResult(aResult);
		}
	}

	@Override
	protected void onCancelled() {
		if (registered) {
			this.context.getApplicationContext().unregisterReceiver(receiver);
		}
		if (callback != null) {
			callback.onResult(false);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The receiver is registered here, before doInBackground calls GCMRegistrar.register, so
		// the answer broadcast cannot arrive while nobody is listening.
		receiver = new AnswerReceiver();
		this.context
				.getApplicationContext()
				.registerReceiver(
						receiver,
						filter,
						AppConstants.getInstance().getComponentAction(
								ComponentType.BROADCAST), null);
		registered = true;
	}

}
