/*
 * Unregisters a phone number first at the free-message service and then at GCM, from a task owned
 * by a fragment that shows a progress dialog while it runs. The task's onPreExecute registers a
 * receiver for the GCM unregistered broadcast and binds RegistrationService. doInBackground blocks
 * until the binding arrives and starts the unregister intent, then polls latchFm until the bound
 * listener reports. It then calls GCMRegistrar.unregister and polls until the receiver sets its
 * flag. Listener, receiver and worker share the result flags and latches, and the task returns
 * true only when both steps succeeded.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;
import de.sydevia.mobile.android.smslib.fragments.SimpleProgressDialogFragment;
import de.sydevia.mobile.android.smslib.fragments.TaskFragment;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener2;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UnregisterFreeMessageFragment extends
		TaskFragment<String, String, Boolean> {

	public static final String TAG = "UnregisterFreeMessageFragment";
	private static final String TAG_PROGRESS_UNREGFM = "dialogProgressUnRegFm";
	private static final String ARG_NUMBER = "argNumber";

	public interface TaskCallbacks extends
			TaskFragment.TaskCallbacks<String, Boolean> {
	}

	/**
	 * The number travels in the arguments so getTaskParams can read it back as the task's only
	 * parameter.
	 */
	public static UnregisterFreeMessageFragment newInstance(String phoneNumber) {
		UnregisterFreeMessageFragment fragment = new UnregisterFreeMessageFragment();
		Bundle args = new Bundle();
		{
			args.putString(ARG_NUMBER, phoneNumber);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public UnregisterFreeMessageFragment() {
		// required
	}

	@Override
	protected UnregisterFreeMessageServiceTask onStartTask() {
		return new UnregisterFreeMessageServiceTask(getActivity());
	}

	@Override
	protected String[] getTaskParams() {
		return new String[] { getArguments().getString(ARG_NUMBER) };
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Shown under the same tag that onPostExecute looks up to dismiss it.
		SimpleProgressDialogFragment
				.newInstance(
						getString(R.string.dialog_progress_unregister_service))
				.show(getFragmentManager(),
						TAG_PROGRESS_UNREGFM);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Fragment dialog = getFragmentManager().findFragmentByTag(
				TAG_PROGRESS_UNREGFM);
		// Null when no dialog with that tag is attached.
		if (dialog != null) {
			((SimpleProgressDialogFragment) dialog).dismiss();
		}
	}

	public class UnregisterFreeMessageServiceTask extends
			TaskFragment.Task<String, String, Boolean> {
		private static final String TAG = "UnregisterFreeMessageServiceTask";
		private static final int WAIT = 50;
		private static final int MAX_WAIT = 20000;
		private final CountDownLatch latchC2DM = new CountDownLatch(1);
		private final CountDownLatch latchFm = new CountDownLatch(1);
		private final CountDownLatch latchConnection = new CountDownLatch(1);
		private final Context ctx;
		private ServiceConnection connection;
		private boolean isFreemessageServiceUnregOk = false;
		private boolean isReceiverRegistered;
		private boolean isC2DMServiceUnregOk = false;

		public UnregisterFreeMessageServiceTask(Context context) {
			// Receiver registration and service binding are made on the application context, not
			// on the activity passed in.
			this.ctx = context.getApplicationContext();
		}

		/**
		 * Starts RegistrationService with the unregister action; the answer comes back through the
		 * listener added in UnregisterConnection, not from this call.
		 */
		private void unregAtFreemessageService(String phoneNumber) {
			Intent unregDeviceIntent = new Intent(
					RegistrationService.ACTION_UNREGISTER_DEVICE);
			unregDeviceIntent.putExtra(RegistrationService.EXTRA_PHONE_NUMBER,
					phoneNumber);
			ctx.startService(unregDeviceIntent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.receiver = new UnregistrationReceiver();
			// Only GCM's unregistered answer reaches this receiver.
			ctx.registerReceiver(receiver, new IntentFilter(GCMLibIntentService.ACTION_BROADCAST_UNREGISTERED),
					ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST), null);
			isReceiverRegistered = true;
			this.connection = new UnregisterConnection();
			// BIND_AUTO_CREATE creates the service if needed; doInBackground waits on
			// latchConnection until onServiceConnected fires.
			ctx.bindService(new Intent(ctx, RegistrationService.class),
					connection, Context.BIND_AUTO_CREATE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (isReceiverRegistered) {
				ctx.unregisterReceiver(receiver);
			}
			if (connection != null) {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound, and that is swallowed here.
				try {
					ctx.unbindService(connection);
				} catch (Exception e) {
				}
			}
			connection = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Counting down lets any await on these latches return at once.
			latchC2DM.countDown();
			latchFm.countDown();
			if (connection != null) {
				try {
					ctx.unbindService(connection);
				} catch (Exception e) {
				}
			}

			if (isReceiverRegistered) {
				ctx.unregisterReceiver(receiver);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			final String phoneNumber = params[0];
			if (TextUtils.isEmpty(phoneNumber)) {
				return false;
			}

			try {
				// There is no timeout: the worker blocks until onServiceConnected counts this
				// down, and an interrupt ends the task with false.
				latchConnection.await();
			} catch (InterruptedException e) {
				return false;
			}

			try {
				/* unregister @ FM service */
				Log.d(TAG, "unreg @ FM");
				unregAtFreemessageService(phoneNumber);
				int waitedFM = 0;
				// Ends on success, a failed answer, cancellation or interrupt; MAX_WAIT only decides
				// when the hint shows. With the defaults that is from 10000 ms, or 200 polls, on.
				while (!isCancelled()) {
					if (isFreemessageServiceUnregOk) {
						publishProgress(ctx
								.getString(R.string.successfully_unregistered));
						break;
					}
					// A count of zero without success means the listener saw an error other than
					// the already-unregistered or network cases.
					if (latchFm.getCount() == 0 && !isFreemessageServiceUnregOk) {
						publishProgress(ctx.getString(R.string.error));
						return false;
					}
					if (waitedFM >= MAX_WAIT / 2) {
						publishProgress(ctx
								.getString(R.string.shouldnt_take_much_longer));
					}
					latchFm.await(WAIT, TimeUnit.MILLISECONDS);
					waitedFM += WAIT;
				}
			} catch (InterruptedException e) {
				// The listener's network case calls cancel(true), which interrupts this await;
				// with the flag still false the task ends here, while a recorded success goes on
				// to GCM.
				if (!isFreemessageServiceUnregOk) {
					Log.w(TAG, "unreg @ FM failed", e);
					publishProgress(ctx.getString(R.string.error));
					return false;
				}
			}

			/* unregister @ c2dm */
			publishProgress(ctx
					.getString(R.string.dialog_progress_unregister_service));
			Log.d(TAG, "unreg @ c2dm");
			GCMRegistrar.unregister(ctx);
			
			/* wait for c2dm unregister answer and countdown */
			int waitedC2DM = 0;
			try {
				// There is no time limit: only the receiver's flag, cancellation or an interrupt
				// ends this loop, and the hint repeats on each poll from 10000 ms on.
				while (!isCancelled() && !isC2DMServiceUnregOk) {
					if (waitedC2DM >= MAX_WAIT / 2) {
						publishProgress(ctx
								.getString(R.string.shouldnt_take_much_longer));
					}
					latchC2DM.await(WAIT, TimeUnit.MILLISECONDS);
					waitedC2DM += WAIT;
				}
			} catch (InterruptedException e) {
				// An interrupt counts as GCM success, so the result then depends only on the
				// free-message step.
				isC2DMServiceUnregOk = true;
			}

			return isFreemessageServiceUnregOk && isC2DMServiceUnregOk;
		}

		private class UnregisterConnection implements ServiceConnection {
			private AbstractService service;
			private final IServiceResponseListener2 listener = new IServiceResponseListener2() {

				@Override
				public void handleResponse(
						AbstractServiceResponse<?> serviceResponse) {
					Log.d(TAG, "answer from FM " + serviceResponse.isSuccess());
					// Success sets the flag and falls through to the countdown at the end.
					isFreemessageServiceUnregOk = serviceResponse.isSuccess();

					/* regular errors */
					if (!serviceResponse.isSuccess()) {

						/* numbers unreg */
						ServiceError error = serviceResponse.getErrorType();
						if (ServiceError.isOneOf(error, BaseServiceError.FORBIDDEN,
								BaseServiceError.PHONE_NUMBER_NOT_FOUND,
								BaseServiceError.PHONENUMBER_NOT_FOUND)) {
							// A forbidden or unknown number is treated as already unregistered, so
							// the step counts as done.
							isFreemessageServiceUnregOk = true;
							latchFm.countDown();
							return;
						}

						/* no reachable */
						if (ServiceError.isOneOf(error,
								BaseServiceError.NO_ACTIVE_NETWORK_CONNECTION,
								BaseServiceError.HOST_UNREACHABLE,
								BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION,
								BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION,
								BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION,
								BaseServiceError.UNKOWN_HOST,
								BaseServiceError.UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION)) {
							Log.w(TAG, "no connection/cannot reach server");
							// No countdown here: cancel(true) interrupts the worker while the flag
							// stays false, so doInBackground returns false.
							UnregisterFreeMessageServiceTask.this.cancel(true);
							return;
						}
					}
					// Any other failure counts down with the flag false, which the polling loop
					// reports as an error.
					latchFm.countDown();
				}
			};

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service.removeIServiceResponseListener(listener);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is cast to AbstractService.LocalBinder to reach the service, and the
				// listener is added before latchConnection is released, so it is in place before
				// the worker sends the unregister intent.
				service = ((AbstractService.LocalBinder) binder).getService();
				service.addIServiceResponseListener(listener);
				latchConnection.countDown();
			}
		}

		private UnregistrationReceiver receiver;

		private class UnregistrationReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The flag is set and the latch released on a fresh thread rather than on the
				// thread that delivers the broadcast.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "answer from c2dm");
						isC2DMServiceUnregOk = true;
						latchC2DM.countDown();
					}
				}).start();
			}
		}

	}

}
