package app.sms.ui;

import android.os.Bundle;

/**
 * Runs loader 0 of the thread activity with the given arguments.
 */
class RestartLoader0 implements Runnable {
    final MessageThreadDeleteActivity activity;

    final Bundle args;

    RestartLoader0(final MessageThreadDeleteActivity threadActivity, final Bundle loaderBundle) {
        activity = threadActivity;
        args = loaderBundle;
    }

    @Override
    public void run() {
        // Id 0 expects loaderUri, loaderWhere and loaderWhereArgs in args, as onCreateLoader reads
        // them.
        activity.getSupportLoaderManager().restartLoader(0, args, activity.loaderCallbacks);
    }
}
