/*
 * On exit confirmation, navigates up when the owner has a bad login pending and otherwise just
 * finishes the activity, so both paths close this screen.
 */
package app.sms.ui;

import android.content.DialogInterface;

/**
 * Handle exit request.
 */
class ConfirmExitListener implements DialogInterface.OnClickListener {
    final AbstractNewMessageActivity owner;

    ConfirmExitListener(final AbstractNewMessageActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (owner.badLoginPending) {
            owner.navigateUp();
        } else {
            owner.finish();
        }
    }
}
