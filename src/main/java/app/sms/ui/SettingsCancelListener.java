/*
 * Dialog button listener that, for any button, asks SettingsActivityBase to show dialog 7 afresh
 * through showFreshDialog.
 */
package app.sms.ui;

import android.content.DialogInterface;

class SettingsCancelListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase outer;

    SettingsCancelListener(SettingsActivityBase outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.showFreshDialog(7);
    }
}
