/*
 * Uncaught-exception handler that shows a crash toast before passing the error to the previous
 * default handler. It picks the toast text from the opt-out preference, then starts three threads
 * that share a latch of one: one shows the toast, one releases the latch after about three
 * seconds, and one forwards the error once the latch opens.
 */
package app.sms.ui;

import java.util.concurrent.CountDownLatch;

import app.resources2.StringResources;

class CrashToastHandler implements Thread.UncaughtExceptionHandler {
    final SmsApplication owner;
    final Thread.UncaughtExceptionHandler defaultHandler;

    CrashToastHandler(final SmsApplication owner, final Thread.UncaughtExceptionHandler defaultHandler) {
        this.owner = owner;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        final int messageId = this.owner.preferences.getBoolean("crittercismOptOut", false)
            ? StringResources.crash_toast_text_report_optout
            : StringResources.crash_toast_text;
        final CountDownLatch latch = new CountDownLatch(1);
        new ToastThread(this, messageId).start();
        new ToastWaitThread(this, latch).start();
        new DelayedCrashForwardThread(this, latch, t, e).start();
    }
}
