/*
 * Runs device registration for push messages as a background task while showing a progress dialog.
 * The fragment shows the dialog before the task starts and dismisses it when the task finishes.
 * The task registers a broadcast receiver first, then calls GCMRegistrar.register and polls in 50
 * ms steps until GCMLibIntentService broadcasts success or an error, the task is cancelled, or the
 * wait limit is passed. The receiver sets shared flags and counts down a latch, and the polling
 * loop on the background thread reads those flags. The task reports true only after a registered
 * broadcast has arrived.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;
import de.sydevia.mobile.android.smslib.fragments.SimpleProgressDialogFragment;
import de.sydevia.mobile.android.smslib.fragments.TaskFragment;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RegisterFreeMessageFragment extends TaskFragment<Void, String, Boolean> {

	public static final String TAG = "RegisterFreeMessageFragment";
	private static final String TAG_PROGRESS_REGFM = "dialogProgressRegFm";

	public static RegisterFreeMessageFragment newInstance() {
		return new RegisterFreeMessageFragment();
	}

	private class RegisterFreeMessageServiceTask extends Task<Void, String, Boolean> {

		private class RegistrationReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The receiver updates the flags through the handler's thread, which is the thread
				// that built the task, rather than touching them directly in onReceive.
				handler.post(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "answer from c2dm " + intent);
						if (GCMLibIntentService.ACTION_BROADCAST_REGISTERED.equals(intent.getAction())) {
							isFreemessageServiceRegOk = true;
							gotRegistrationResponse = true;
						} else if (GCMLibIntentService.ACTION_BROADCAST_ERROR.equals(intent.getAction())) {
							// String.valueOf turns a missing error extra into the text "null", so
							// register still sees a non-empty error and stops.
							gcmError = String.valueOf(intent.getStringExtra(GCMLibIntentService.EXTRA_ERROR_ID));
						}

						// Counting down wakes the pending latch.await in register at once instead
						// of after the rest of its 50 ms step. Once the latch is at zero, later
						// awaits return immediately.
						latchGCM.countDown();
						Log.d(TAG, "onReceive end (latch=" + latchGCM.getCount() + ") ");
					}
				});
			}
		}

		private static final String TAG = "RegisterFreeMessageServiceTask";

		/**
		 * Length in milliseconds of one polling step in register.
		 */
		private static final int WAIT = 50;

		private static final int MAX_WAIT = 20000;

		private final CountDownLatch latchGCM = new CountDownLatch(1);
		private final CountDownLatch latchFm = new CountDownLatch(1);

		private final IntentFilter filter = new IntentFilter();

		private final Context ctx;

		private RegistrationReceiver receiver;
		private boolean isReceiverRegistered;
		private Handler handler;
		/**
		 * The limit actually used, set to 20000 ms in the constructor.
		 */
		private int maxWait;
		private boolean isFreemessageServiceRegOk = false;
		private boolean gotRegistrationResponse = false;
		private String gcmToken = "";
		private String gcmError = "";

		@Override
		protected Boolean doInBackground(Void... params) {

			// When offline, the task skips registration and returns false after publishing only
			// the opening progress message.
			final boolean onLine = ServiceHelper.isOnline(ctx);
			boolean ret = false;

			publishProgress(ctx.getString(R.string.dialog_progress_register_service));

			if (onLine) {
				try {
					int waitedC2DM = 0;

					while (!isCancelled() && !gotRegistrationResponse && waitedC2DM <= maxWait) {
						try {
							// A false result means an error broadcast, the wait limit or
							// cancellation, and it ends the task with false straight away.
							if (!register(waitedC2DM, latchGCM)) {
								return false;
							}
						} catch (NullPointerException e) {
							showErrorNoGoogleAccount();
							return false;
						}
					}
					if (isFreemessageServiceRegOk == true) {
						ret = true;
						publishProgress(ctx.getString(R.string.successfully_registered));
					} else {
						Log.w(TAG, "regAtFreemessageService failed");
						publishProgress(ctx.getString(R.string.error));
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "register failed (timeout)");
					publishProgress(ctx.getString(R.string.error));
				}
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			receiver = new RegistrationReceiver();
			// GCMLibIntentService answers with registered, once the free-message service has the
			// token, or with error.
			filter.addAction(GCMLibIntentService.ACTION_BROADCAST_REGISTERED);
			filter.addAction(GCMLibIntentService.ACTION_BROADCAST_ERROR);
			// Only broadcasters holding the app's BROADCAST permission can reach this receiver.
			// The isReceiverRegistered flag keeps the later unregister calls from running on a
			// receiver that was never registered.
			ctx.registerReceiver(receiver, filter, ApplicationConstants.getInstance().getPermission(
					ApplicationPermission.BROADCAST), null);
			isReceiverRegistered = true;
		}

		@Override
		protected void onPostExecute(Boolean ignore) {
			super.onPostExecute(ignore);
			if (isReceiverRegistered) {
				ctx.getApplicationContext().unregisterReceiver(receiver);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Releasing the latches on cancel wakes a register call blocked in await, so its loop
			// can see isCancelled and exit.
			latchGCM.countDown();
			latchFm.countDown();

			if (isReceiverRegistered) {
				ctx.getApplicationContext().unregisterReceiver(receiver);
			}
		}

		private boolean register(int waitedC2DM, CountDownLatch latch) throws InterruptedException {
			Log.v(TAG, "RegistrationReceiver register...");
			GCMRegistrar.register(ctx, ApplicationConstants.getInstance().getGCMSenderId());
			boolean gotToken = false;

			// Each pass checks for a response, then for an error, then for timing, and only then
			// waits one step.
			while (!isCancelled() && !gotToken) {
				if (gotRegistrationResponse) {
					gotToken = true;
					publishProgress(ctx.getString(R.string.retrieved_answer));
					Log.d(TAG, "have token");
					break;
				}

				if (!TextUtils.isEmpty(gcmError)) {
					Log.w(TAG, "RegistrationReceiver c2dmError:" + gcmError);
					showErrorNoGoogleAccount();
					return false;
				}

				// From 10000 ms up to 19950 ms it keeps publishing the "shouldn't take much
				// longer" message. At exactly 20000 ms neither branch runs, so the loop stops at
				// the next check, at 20050 ms, and returns false.
				if (waitedC2DM >= maxWait / 2 && waitedC2DM < maxWait) {
					publishProgress(ctx.getString(R.string.shouldnt_take_much_longer));
				} else if (waitedC2DM > maxWait) {
					Log.d(TAG, "waited too long " + waitedC2DM + "ms token=" + gcmToken);
					break;
				}

				Log.d(TAG, "waiting " + waitedC2DM + "ms token=" + gcmToken);
				// Waits up to one step, or less if a broadcast counts the latch down first.
				latch.await(WAIT, TimeUnit.MILLISECONDS);
				waitedC2DM += WAIT;
			}

			return gotToken;
		}

		private void showErrorNoGoogleAccount() {
			Bundle b = new Bundle();
			b.putString("title", ctx.getString(R.string.error));
			b.putString("message", ctx.getString(R.string.noGoogleAccount));
		}

		public RegisterFreeMessageServiceTask(Context ctx) {
			// Keeps the application context rather than the activity passed in, so the task holds
			// no activity reference.
			this.ctx = ctx.getApplicationContext();

			handler = new Handler();
			this.maxWait = 20000;
		}
	}

	@Override
	protected RegisterFreeMessageServiceTask onStartTask() {
		// The task is built here on the fragment's thread, which is why its Handler posts receiver
		// updates back to that thread.
		return new RegisterFreeMessageServiceTask(getActivity());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The tag lets onPostExecute find this dialog again to dismiss it.
		SimpleProgressDialogFragment.newInstance(getString(R.string.dialog_progress_register_service)).show(
				getFragmentManager(), TAG_PROGRESS_REGFM);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);

		Fragment f = getFragmentManager().findFragmentByTag(TAG_PROGRESS_REGFM);
		if (f != null) {
			// dismissAllowingStateLoss avoids failing when the state has already been saved, and
			// any IllegalStateException is ignored so the task result still gets through.
			try {
				((SimpleProgressDialogFragment) f).dismissAllowingStateLoss();
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Callbacks receive progress messages as Strings and the registration outcome as a Boolean.
	 */
	public interface TaskCallbacks extends TaskFragment.TaskCallbacks<String, Boolean> {

	}
}
