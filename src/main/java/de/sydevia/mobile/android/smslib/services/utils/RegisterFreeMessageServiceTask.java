/*
 * Runs GCM registration in the background, waits for the broadcast that reports its outcome, and
 * hands true or false to the callback. onPreExecute registers a receiver for the registered and
 * error actions. doInBackground checks the number and connectivity, then calls register, which
 * starts GCMRegistrar.register and polls the shared flags in 50 ms steps. The receiver posts each
 * answer to the handler, which sets gotRegistrationResponse and isFreemessageServiceRegOk or
 * gcmError and counts down latchGCM. The result, or false on cancellation, reaches the callback
 * after the receiver is unregistered.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.util.Callback;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.RotationAwareAsyncTask;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RegisterFreeMessageServiceTask extends
		RotationAwareAsyncTask<String, String, Boolean> {
	private static final String TAG = "RegisterFreeMessageServiceTask";
	/**
	 * Poll step in milliseconds; each wait in register advances its elapsed counter by this
	 * amount.
	 */
	private static final int WAIT = 50;
	/**
	 * Default for maxWait, in milliseconds.
	 */
	private static final int MAX_WAIT = 20000;

	private final IntentFilter filter = new IntentFilter();
	private boolean isReceiverRegistered;

	private final CountDownLatch latchGCM = new CountDownLatch(1);
	private final CountDownLatch latchFm = new CountDownLatch(1);

	private final Context ctx;
	private final Callback<Boolean> callback;
	private boolean isFreemessageServiceRegOk = false;
	private boolean gotRegistrationResponse = false;

	private String gcmToken = "";
	private String gcmError = "";
	/**
	 * new Handler() binds to the looper of the thread that constructs the task, so that thread
	 * must have one; the receiver's flag updates run there.
	 */
	private Handler handler = new Handler();

	/**
	 * Wartezeit, bis C2DM eine Antwort gegeben hat, nachdem diese Klasse das
	 * c2dm registrieren triggert.
	 */
	private int maxWait;

	public RegisterFreeMessageServiceTask(
			IRotationAwareTaskHolder<String> taskHolder,
			Callback<Boolean> callback) {
		super(taskHolder);
		this.ctx = taskHolder.getContext();
		this.callback = callback;
		this.maxWait = MAX_WAIT;
	}

	/**
	 * time to wait until C2DM is expected to answer.
	 * @param timoutMillis [ms]
	 */
	public void setMaxWaitTime(int timoutMillis) {
		// Read by the outer loop and on every poll in register, so set it before execution. With
		// 1000 ms the hint starts at 500 ms and register gives up when its counter reaches 1050.
		this.maxWait = timoutMillis;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		receiver = new RegistrationReceiver();
		// GCMLibIntentService answers with registered, once the free-message service has the
		// token, or with error.
		filter.addAction(GCMLibIntentService.ACTION_BROADCAST_REGISTERED);
		filter.addAction(GCMLibIntentService.ACTION_BROADCAST_ERROR);
		ctx.getApplicationContext().registerReceiver(receiver, filter,
				ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST),
				null);
		// Lets both end paths unregister the receiver only when this registration was reached.
		isReceiverRegistered = true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// The number is only checked for emptiness; null or empty ends the task with false before
		// any GCM request.
		final String phoneNumber = params[0];
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		}
		publishProgress(ctx.getString(R.string.dialog_progress_register_service));

		// With no connected active network the holder shows the no-connection error and GCM is
		// never contacted.
		if (!ServiceHelper.isOnline(ctx)) {
			getHolder().onShowRotationAwareTaskError(
					DialogHelper.getErrorFrom(
							ctx,
							BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION));
			return false;
		}

		try {
			int waitedC2DM = 0;
			// register returns true only once gotRegistrationResponse is set, which ends this
			// loop, and every false return leaves the method, so register runs at most once per
			// task.
			while (!isCancelled() && !gotRegistrationResponse
					&& waitedC2DM <= maxWait) {
				try {
					if (!register(waitedC2DM, latchGCM)) {
						// cancelled, timed out etc
						return false;
					}
				} catch (NullPointerException e) {
					/* thrown if no google account is set up */
					showErrorNoGoogleAccount();
					return false;
				}
			}

			// Only a registered broadcast sets this flag; error broadcasts already ended the task
			// through register.
			if (isFreemessageServiceRegOk) {
				publishProgress(ctx.getString(R.string.successfully_registered));
				return true;
			} else {
				Log.w(TAG, "regAtFreemessageService failed");
				publishProgress(ctx.getString(R.string.error));
				return false;
			}

		} catch (InterruptedException e) {
			// latch.await throws this when the worker is interrupted, for example by cancel(true)
			// in onCancel.
			Log.e(TAG, "register failed (timeout)");
			publishProgress(ctx.getString(R.string.error));
			return false;
		}
	}

	private boolean register(int waitedGCM, CountDownLatch latch) throws InterruptedException {
		Log.v(TAG, "RegistrationReceiver register...");
		GCMRegistrar.register(ctx, ApplicationConstants.getInstance()
				.getGCMSenderId());
		
		// Each pass checks for an answer first, then an error, then the elapsed time, and only
		// then sleeps up to WAIT ms on the latch; a countDown from the receiver or onCancel wakes
		// it early.
		while (!isCancelled()) {

			// stop waiting if we have a token
			if (gotRegistrationResponse) {
				publishProgress(ctx.getString(R.string.retrieved_answer));
				Log.d(TAG, "have token");
				return true;
			}
			// malformed/non functional
			if (!TextUtils.isEmpty(gcmError)) {
				Log.w(TAG, "RegistrationReceiver c2dmError:"
						+ gcmError);
				showErrorNoGoogleAccount();
				return false;
			}
			// inform user that the operation takes more time
			if (waitedGCM >= maxWait / 2 && waitedGCM < maxWait) {
				// With maxWait 20000 this hint goes out on every poll from 10000 to 19950 ms. At
				// exactly 20000 neither branch fires, so one more wait runs and the method returns
				// false at 20050, after 401 waits.
				publishProgress(ctx
						.getString(R.string.shouldnt_take_much_longer));
			} else if (waitedGCM > maxWait) {
				Log.d(TAG, "waited too long " + waitedGCM + "ms token="
						+ gcmToken);
				return false;
			}

			Log.d(TAG, "waiting " + waitedGCM + "ms token="
					+ gcmToken);
			latch.await(WAIT, TimeUnit.MILLISECONDS);
			waitedGCM += WAIT;
		}
		return false;
	}

	private void showErrorNoGoogleAccount() {
		Bundle bundle = new Bundle();
		bundle.putString("title", ctx.getString(R.string.error));
		bundle.putString("message", ctx.getString(R.string.noGoogleAccount));
		getHolder().onShowRotationAwareTaskError(bundle);
	}

	@Override
	protected void onRotationAwarePostExecute(Boolean result) {
		if (isReceiverRegistered) {
			ctx.getApplicationContext().unregisterReceiver(receiver);
		}
		if (callback != null) {
			callback.doCallback(result);
		}
	}

	@Override
	public void onCancel() {
		// cancel(true) interrupts the worker, and counting down the latches lets any pending await
		// return at once.
		cancel(true);
		latchGCM.countDown();
		latchFm.countDown();
	}

	@Override
	protected void onCancelled() {
		if (isReceiverRegistered) {
			ctx.getApplicationContext().unregisterReceiver(receiver);
		}
		if (callback != null) {
			callback.doCallback(false);
		}
	}

	private RegistrationReceiver receiver;

	/**
	 * get results from C2DMessaging
	 * 
	 */
	private class RegistrationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Each broadcast is handed to the handler's thread before the flags change; register
			// only reads them.
			handler.post(new Runnable() {
				public void run() {
					Log.d(TAG, "answer from c2dm " + intent);
					if (GCMLibIntentService.ACTION_BROADCAST_REGISTERED.equals(intent.getAction())) {
						isFreemessageServiceRegOk = true;
						gotRegistrationResponse = true;
					} else if (GCMLibIntentService.ACTION_BROADCAST_ERROR.equals(intent.getAction())) {
						// String.valueOf turns a missing extra into the text "null", which is
						// non-empty and so still ends register with the no-account error.
						gcmError = String.valueOf(intent.getStringExtra(GCMLibIntentService.EXTRA_ERROR_ID));
					} else {
						Log.w(TAG, "unknown answer:" + intent);
					}
					// Counted down for every action, including unknown ones, so the waiting poll
					// wakes in each case.
					latchGCM.countDown();
					Log.d(TAG, "onReceive end (latch="
							+ latchGCM.getCount() + ") ");
				}
			});
		}
	};

}
