/*
 * Dialog button listener that ignores which button was pressed and calls showSenderDialog on the
 * settings activity.
 */
package app.sms.ui;

import android.content.DialogInterface;

class ShowSenderDialogListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase outer;

    ShowSenderDialogListener(SettingsActivityBase outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.showSenderDialog();
    }
}
