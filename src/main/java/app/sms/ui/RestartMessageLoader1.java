/*
 * Starts loader 1 of the thread activity with the given arguments, reaching the activity through
 * MessageLoaderCallbacks.
 */
package app.sms.ui;

import android.os.Bundle;

/**
 * Runs loader 1 of the thread activity with the given arguments.
 */
class RestartMessageLoader1 implements Runnable {
    final MessageLoaderCallbacks callbacks;

    final Bundle args;

    RestartMessageLoader1(final MessageLoaderCallbacks loaderCallbacks, final Bundle loaderArgs) {
        callbacks = loaderCallbacks;
        args = loaderArgs;
    }

    @Override
    public void run() {
        // initLoader reuses an existing loader 1 and then ignores args; only a newly created
        // loader is built from them.
        callbacks.activity.getSupportLoaderManager().initLoader(1, args, callbacks.activity.loaderCallbacks);
    }
}
