/*
 * Marks the owning UnregistrationTask's GCM step as answered and releases c2dmLatch; C2dmReceiver
 * runs it on a new thread for each broadcast.
 */
package de.sydevia.mobile.android.smslib.services.freemessage2;

import app.messaging.notify.AppLogger;

class UnregisterAnswerRunnable implements Runnable {
	final UnregistrationTask.C2dmReceiver receiver;

	UnregisterAnswerRunnable(UnregistrationTask.C2dmReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		AppLogger.logVerbose("UnregisterFreeMessageServiceTask", "answer from c2dm");
		receiver.outer.c2dmAnswered = true;
		receiver.outer.c2dmLatch.countDown();
	}

}
