/*
 * Deletes the free message thread whose id is in the dialog arguments, then dismisses dialog 109.
 */
package app.sms.ui;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;

/**
 * Deletes the free message thread given in the dialog arguments.
 */
class FreeMessageThreadDeleteListener implements View.OnClickListener {
    private final HomeOverviewActivity activity;
    private final Bundle args;

    FreeMessageThreadDeleteListener(final HomeOverviewActivity activity, final Bundle args) {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void onClick(final View view) {
        final long threadId = this.args.getLong("threadId");
        // Appends the id as a path segment, so id 42 gives the thread URI followed by /42; a
        // missing threadId key reads as 0.
        final Uri threadUri = ContentUris.withAppendedId(FreeMessageProvider.threadUri, threadId);
        this.activity.deleteByUri(threadUri);
        this.activity.dismissDialogSafely(109);
    }
}
