/*
 * Dialog button listener that passes any button press on to onAddNumberClicked in the settings
 * activity, whichever button it was.
 */
package app.sms.ui;

import android.content.DialogInterface;

class SettingsRefreshListener implements DialogInterface.OnClickListener {
    final SettingsActivityBase outer;

    SettingsRefreshListener(SettingsActivityBase outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outer.onAddNumberClicked();
    }
}
