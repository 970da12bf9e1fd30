package app.sms.ui;

import android.os.Bundle;

/**
 * Runs loader 1 of the thread activity with the given arguments.
 */
class RestartLoader1 implements Runnable {
    final MessageThreadDeleteActivity activity;

    final Bundle args;

    RestartLoader1(final MessageThreadDeleteActivity threadActivity, final Bundle loaderBundle) {
        activity = threadActivity;
        args = loaderBundle;
    }

    @Override
    public void run() {
        // Id 1 needs only loaderUri in args, because its columns and order are fixed in
        // onCreateLoader.
        activity.getSupportLoaderManager().restartLoader(1, args, activity.loaderCallbacks);
    }
}
