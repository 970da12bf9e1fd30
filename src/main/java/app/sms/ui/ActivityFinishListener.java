/*
 * Dialog button listener that closes the owning ContactSelectionActivity by calling finish,
 * whatever button index it receives.
 */
package app.sms.ui;

import android.content.DialogInterface;

class ActivityFinishListener implements DialogInterface.OnClickListener {
    final ContactSelectionActivity outer;

    ActivityFinishListener(ContactSelectionActivity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.finish();
    }
}
