/*
 * Applies one GCM answer broadcast to the RegistrationTask that owns the receiver. A registered
 * action sets both haveToken and succeeded, an error action stores the error id as text in
 * c2dmError, and any other action is only logged. In every case it counts down the task's shared
 * latch.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import android.content.Intent;

import app.messaging.notify.AppLogger;
import app.sms.ui.GcmActions;

class RegisterAnswerRunnable implements Runnable {
	final RegistrationTask.AnswerReceiver receiver;
	final Intent intent;

	RegisterAnswerRunnable(RegistrationTask.AnswerReceiver receiver, Intent intent) {
		this.receiver = receiver;
		this.intent = intent;
	}

	@Override
	public void run() {
		AppLogger.logVerbose("RegisterFreeMessageServiceTask", "answer from c2dm " + intent);
		if (GcmActions.registeredAction.equals(intent.getAction())) {
			receiver.outer.haveToken = true;
			receiver.outer.succeeded = true;
		} else if (GcmActions.errorAction.equals(intent.getAction())) {
			// String.valueOf turns a missing extra into the text "null", which is not empty, so
			// waitForToken still stops with the no-account error.
			receiver.outer.c2dmError = String.valueOf(intent.getStringExtra(GcmActions.errorIdExtra));
		} else {
			AppLogger.logWarn("RegisterFreeMessageServiceTask", "unknown answer:" + intent);
		}
		// The poll in RegistrationTask.waitForToken sleeps 50 ms per step and sees the flags on its
		// next one.
		receiver.outer.latch.countDown();
		AppLogger.logVerbose("RegisterFreeMessageServiceTask", "onReceive end (latch=" + receiver.outer.latch.getCount() + ") ");
	}

}
