package de.sydevia.mobile.android.smslib.services.freemessage2;

import android.content.Intent;

import app.messaging.notify.AppLogger;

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
		AppLogger.logWarn("RegisterFreeMessageServiceTask", "unknown answer:" + intent);
		// The intent itself is only logged; the poll in RegistrationTask.waitForToken sleeps 50 ms
		// per step.
		receiver.outer.latch.countDown();
		AppLogger.logVerbose("RegisterFreeMessageServiceTask", "onReceive end (latch=" + receiver.outer.latch.getCount() + ") ");
	}

}
