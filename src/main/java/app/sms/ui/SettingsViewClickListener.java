/*
 * Click listener for a settings view that opens dialog 0 through the activity's showFreshDialog.
 */
package app.sms.ui;

import android.view.View;

class SettingsViewClickListener implements View.OnClickListener {
    final SettingsActivityBase outer;

    SettingsViewClickListener(SettingsActivityBase outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(android.view.View v) {
        outer.showFreshDialog(0);
    }
}
