/*
 * Unregisters the device in two steps on a background thread, first at the registration service
 * and then at GCM, returning true only when both answered. onPreExecute registers C2dmReceiver for
 * the unregistered action and binds RegistrationService through FreeMessageConnection.
 * onServiceConnected adds UnregisterAnswerHandler as a listener and releases connectedLatch.
 * doInBackground waits on that latch, sends the unregister request and polls unregistered, then
 * calls GCMRegistrar.unregister and polls c2dmAnswered, each in 50 ms latch waits for up to 20000
 * ms. onResult and onCancelled remove the listener, unbind, unregister the receiver and notify the
 * callback.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import app.resources2.StringResources;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;
import app.sms.ui.GcmActions;
import app.messaging.notify.AppLogger;
import app.messaging.notify.Callback;
import app.messaging.notify.CallbackTask;

import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceCallback;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UnregistrationTask extends CallbackTask<String, String, Boolean> {

	/**
	 * Each latch has a count of one: UnregisterAnswerRunnable releases c2dmLatch,
	 * UnregisterAnswerHandler releases unregisterLatch, and abort releases both.
	 */
	final CountDownLatch c2dmLatch = new CountDownLatch(1), unregisterLatch = new CountDownLatch(1);
	/**
	 * Only onServiceConnected releases this latch, and doInBackground waits on it with no time
	 * limit.
	 */
	private final CountDownLatch connectedLatch = new CountDownLatch(1);
	final Context context;

	private ServiceConnection connection;
	private C2dmReceiver receiver;
	private boolean receiverRegistered;
	private final Callback<Boolean> callback;

	/**
	 * Written by UnregisterAnswerHandler and UnregisterAnswerRunnable, and read by the polling
	 * loops in doInBackground.
	 */
	boolean unregistered = false, c2dmAnswered = false;

	private void sendUnregister(String aPhoneNumber) {
		// The request goes out through startService; the answer is taken by
		// UnregisterAnswerHandler, the listener added in onServiceConnected.
		Intent unregisterIntent = new Intent(RegistrationService.unregisterDeviceAction);
		unregisterIntent.putExtra(RegistrationService.phoneNumberExtra, aPhoneNumber);

		context.startService(unregisterIntent);
	}

	public UnregistrationTask(
			CallbackTask.Listener<String> listener,
			Callback<Boolean> callback) {
		super(listener);

		this.callback = callback;
		context = listener.getContext().getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// An empty first parameter returns false before waiting for the service binding.
		if (TextUtils.isEmpty(params[0])) {
			return false;
		}
		// wait for the service to be bound
		try {
			// Blocks until the service is bound; an interruption ends the task without sending the
			// request.
			connectedLatch.await();
		} catch (InterruptedException e1) {
			return false;
		}
		try {
			/*
			 * FIRST: unregister @ FM server
			 */

			// unregister
			AppLogger.logVerbose("UnregisterFreeMessageServiceTask", "unreg @ FM");
			sendUnregister(params[0]);

			int waitedMs = 0;

			// Once unregisterLatch is released, each await returns at once, so waitedMs then
			// counts passes, not time. An answer that left unregistered false ends the loop after
			// 400 quick passes.
			while (!isCancelled() && waitedMs < 20000) {
				if (unregistered) {
					publishProgress(context.getString(StringResources.successfully_unregistered));
					break;
				}

				// From 10000 ms on, this text is published on every pass.
				if (waitedMs >= 10000) {
					publishProgress(context.getString(StringResources.shouldnt_take_much_longer));
				}

				// not yet, wait
				unregisterLatch.await(50L, TimeUnit.MILLISECONDS);
				waitedMs += 50;
			}

		} catch (InterruptedException e) {
			// An interruption after the server already confirmed is left to the cancellation check
			// below.
			if (!unregistered) {
				publishProgress(context.getString(StringResources.error));
				return false;
			}
		}
		// An abort after a connection error stops the task here, before the GCM step.
		if (isCancelled()) {
			return false;
		}
		/*
		 * SECOND: unregister @ C2DM
		 */

		
		publishProgress(context.getString(StringResources.dialog_progress_unregister_service));
		
		AppLogger.logVerbose("UnregisterFreeMessageServiceTask", "unreg @ c2dm");
		// This step also runs when the server step timed out or failed; the result is then false
		// whatever GCM answers.
		GCMRegistrar.unregister(context);

		int waitedMs = 0;
		try {
			while (!isCancelled() && waitedMs < 20000 && !c2dmAnswered) {
				if (waitedMs >= 10000) {
					publishProgress(context.getString(StringResources.shouldnt_take_much_longer));
				}

				c2dmLatch.await(50L, TimeUnit.MILLISECONDS);
				waitedMs += 50;
			}
		} catch (InterruptedException e) {
			// an interruption counts as an answer
			c2dmAnswered = true;
		}

		// For example, if the server confirmed but no GCM answer came within 20000 ms, this
		// returns false.
		return unregistered && c2dmAnswered;
	}

	@Override
	protected void onResult(Boolean result) {
		// Failures while unregistering the receiver or unbinding are swallowed so that the
		// callback is still reached.
		if (receiverRegistered) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				// silently fail
			}
		}
		// The listener is removed before unbinding, while the connection still holds the service
		// reference.
		removeServiceListener();
		try {
			context.unbindService(connection);
		} catch (Exception e) {

			// silently fail
		}
		// Clearing connection makes a later removeServiceListener call a no-op, because instanceof
		// is false for null.
		connection = null;

		callback.onResult(result);
	}

	private void removeServiceListener() {
		if (connection instanceof FreeMessageConnection) {
			FreeMessageConnection c = (FreeMessageConnection) connection;
			if (c.service != null) {
				c.service.removeListener(c.listener);
			}
		}
	}

	/**
	 * Aborts the unregistration: cancels the task and releases both waiting
	 * latches.
	 */
	public void abort() {
		cancel(true);
		// in case we are in a latch
		c2dmLatch.countDown();
		unregisterLatch.countDown();
	}

	@Override
	protected void onCancelled() {
		removeServiceListener();
		try {
			context.unbindService(connection);
		} catch (Exception e) {

			// silently fail
		}
		if (receiverRegistered) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				// silently fail
			}
		}
		// A cancelled task always reports false, even if both steps had already answered.
		callback.onResult(false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		receiver = new C2dmReceiver();
		// The receiver listens only for the unregistered action; any broadcast with it counts as
		// the GCM answer.
		IntentFilter filter = new IntentFilter(GcmActions.unregisteredAction);
		context.registerReceiver(
				receiver,
				filter,
				AppConstants.getInstance().getComponentAction(
						ComponentType.BROADCAST), null);
		receiverRegistered = true;

		// bindService connects asynchronously; doInBackground blocks on connectedLatch until
		// onServiceConnected runs. BIND_AUTO_CREATE starts the service if it is not already
		// running.
		connection = new FreeMessageConnection();
		
		
		
		// bind service
		context.bindService
		(
			new Intent(context, RegistrationService.class),
			connection,
			Context.BIND_AUTO_CREATE
		);
	}

	class FreeMessageConnection implements ServiceConnection {
		final UnregistrationTask outer = UnregistrationTask.this;
		private AbstractService service;
		private final ServiceCallback listener = new UnregisterAnswerHandler(
				this);

		private FreeMessageConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName aName, IBinder aService) {
			// The binder is cast to AbstractService.ServiceBinder, so the bound service must
			// return that binder type.
			service = ((AbstractService.ServiceBinder) aService).getService();
			service.addListener(listener);
			connectedLatch.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName aName) {

			service.removeListener(listener);
		}
	};

	class C2dmReceiver extends BroadcastReceiver {
		final UnregistrationTask outer = UnregistrationTask.this;

		private C2dmReceiver() {

		}

		@Override
		public void onReceive(Context aArg0, Intent aArg1) {
			/*
			 * runs on the main thread; the answer is handled on a new thread
			 */
			Runnable task = new UnregisterAnswerRunnable(this);
			// A separate thread per broadcast keeps the flag update off the main thread; counting
			// down an already released latch has no further effect.
			new Thread(task).start();

		}
	}
}
