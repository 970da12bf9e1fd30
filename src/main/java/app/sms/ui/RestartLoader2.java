package app.sms.ui;

import android.os.Bundle;

/**
 * Runs loader 2 of the thread activity with the given arguments.
 */
class RestartLoader2 implements Runnable {
    final MessageThreadDeleteActivity activity;

    final Bundle args;

    RestartLoader2(final MessageThreadDeleteActivity threadActivity, final Bundle loaderBundle) {
        activity = threadActivity;
        args = loaderBundle;
    }

    @Override
    public void run() {
        // Id 2 is the free-message loader. Its result in turn starts loaders 0 and 1.
        activity.getSupportLoaderManager().restartLoader(2, args, activity.loaderCallbacks);
    }
}
