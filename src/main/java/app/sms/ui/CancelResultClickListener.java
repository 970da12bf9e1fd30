/*
 * Closes the date picker with RESULT_CANCELED when the user picks cancel in the past-date warning
 * dialog, so no timer time reaches the caller.
 */
package app.sms.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel action event handler.
 */
class CancelResultClickListener implements DialogInterface.OnClickListener {
    final AbstractDateTimePickerActivity owner;

    CancelResultClickListener(final AbstractDateTimePickerActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.setResult(Activity.RESULT_CANCELED);
        owner.finish();
    }
}
