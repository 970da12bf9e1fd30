/*
 * Restarts loader 0 of the thread activity with the given arguments, reaching the activity through
 * MessageLoaderCallbacks.
 */
package app.sms.ui;

import android.os.Bundle;

/**
 * Runs loader 0 of the thread activity with the given arguments.
 */
class RestartMessageLoader0 implements Runnable {
    final MessageLoaderCallbacks callbacks;

    final Bundle args;

    RestartMessageLoader0(final MessageLoaderCallbacks loaderCallbacks, final Bundle loaderArgs) {
        callbacks = loaderCallbacks;
        args = loaderArgs;
    }

    @Override
    public void run() {
        // restartLoader drops any existing loader 0 and its data, and builds a new one from args
        // via onCreateLoader.
        callbacks.activity.getSupportLoaderManager().restartLoader(0, args, callbacks.activity.loaderCallbacks);
    }
}
