/*
 * Stores the contact picked in a dialog on the thread activity, along with the receiver number at
 * the same index, and logs the name.
 */
package app.sms.ui;

import android.content.DialogInterface;

import app.messaging.notify.AppLogger;

/**
 * Dialog listener that stores the selected contact and its number.
 */
class ContactSelectListener implements DialogInterface.OnClickListener {
    private final MessageThreadActivity activity;
    private final String[] contacts;

    ContactSelectListener(final MessageThreadActivity activity, final String[] contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int selection) {
        this.activity.selectedName = this.contacts[selection];
        // Assumes receiverNumbers is ordered like contacts, so selection 2 takes both entries at
        // index 2.
        this.activity.selectedNumber = this.activity.receiverNumbers[selection];
        AppLogger.logInfo(MessageThreadActivity.TAG, "contact **" + this.activity.selectedName + "** selected");
    }
}
