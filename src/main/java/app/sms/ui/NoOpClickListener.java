package app.sms.ui;

import android.content.DialogInterface;

/**
 * Click event handler which does... nothing.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    final AbstractDateTimePickerActivity owner;

    NoOpClickListener(final AbstractDateTimePickerActivity activity) {
        owner = activity;
    }

    /**
     * This is the OK button of the bad-date dialog. The dialog just closes and leaves the picker
     * open for correction.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // intentionally left blank
    }
}
