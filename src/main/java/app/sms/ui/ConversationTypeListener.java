/*
 * Handles the dialog's confirming click by comparing the thread activity's MIME type. The
 * free-message thread type leads to applyActionBarSettings, and the standard SMS/MMS directory
 * type leads to checkSuperCalled.
 */
package app.sms.ui;

import android.content.DialogInterface;

import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;

/**
 * Dispatches the dialog confirmation by the conversation's MIME type.
 */
class ConversationTypeListener implements DialogInterface.OnClickListener {
    final MessageThreadDeleteActivity activity;

    ConversationTypeListener(final MessageThreadDeleteActivity loaderHost) {
        activity = loaderHost;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Any other MIME type does nothing; the free-message type is checked first.
        if (activity.mMimeType.equals(FreeMessageProvider.threadItemType)) {
            activity.applyActionBarSettings();
        } else if (activity.mMimeType.equals("vnd.android-dir/mms-sms")) {
            activity.checkSuperCalled();
        }
    }
}
