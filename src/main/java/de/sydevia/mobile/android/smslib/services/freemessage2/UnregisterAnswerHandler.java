/*
 * Turns the registration service's answer to an unregistration request into the owning
 * UnregistrationTask's unregistered flag. Success, and the forbidden and phone-number-not-found
 * errors, count as unregistered and release unregisterLatch. Connection errors send an error
 * bundle to the listener and abort the task. Any other error leaves the flag false and releases
 * the latch.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import app.messaging.notify.AppLogger;

import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceCallback;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrors;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

/**
 * Handles the answer of the registration service to the unregistration
 * request.
 */
class UnregisterAnswerHandler implements ServiceCallback {
	final UnregistrationTask.FreeMessageConnection owner;

	UnregisterAnswerHandler(UnregistrationTask.FreeMessageConnection owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(AbstractServiceResponse<?> response) {
		AppLogger.logVerbose("UnregisterFreeMessageServiceTask", "answer from FM " + response.isSuccess());
		// The plain outcome is written first; the forbidden and not-found branch below overwrites
		// it with true.
		owner.outer.unregistered = response.isSuccess();
		if (!response.isSuccess()) {
			ServiceError error = response.getError();
			if
			(
					ServiceError.matchesAny
					(
						error,
						ServiceErrors.forbidden,
						ServiceErrors.phoneNumberNotFound,
						ServiceErrors.phoneNumberNotFoundCompact
					)
			)
			{
				// these errors count as a successful unregistration
				owner.outer.unregistered = true;

				owner.outer.unregisterLatch.countDown();

				return;

			}

			else if
			(
					ServiceError.matchesAny
					(
						error,
						ServiceErrors.noActiveNetworkConnection,
						ServiceErrors.hostUnreachable,
						ServiceErrors.hostUnreachableNoActiveNetworkConnection,
						ServiceErrors.couldNotEstablishConnection,
						ServiceErrors.couldNotEstablishConnectionNoActiveNetworkConnection,
						ServiceErrors.unknownHost,
						ServiceErrors.unknownHostNoActiveNetworkConnection
					)
			)
			{
				AppLogger.logDebug("UnregisterFreeMessageServiceTask", "no connection/cannot reach server");

				owner.outer.getListener().onExtras
					(
						DialogHelper.createErrorBundle
						(
							owner.outer.context,
							response
						)
					);
				// abort cancels the task and counts down both latches, so doInBackground stops
				// waiting instead of running to its 20 second limit.
				owner.outer.abort();
				return;
			}
		}

		owner.outer.unregisterLatch.countDown();
	};
}
