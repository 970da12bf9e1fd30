/*
 * Does the same as SettingsCancelListener: any button of its dialog makes SettingsActivityBase
 * show dialog 7 through showFreshDialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

class SettingsDialogOkListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase outer;

    SettingsDialogOkListener(SettingsActivityBase outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(android.content.DialogInterface dialogInterface, int i) {
        outer.showFreshDialog(7);
    }
}
