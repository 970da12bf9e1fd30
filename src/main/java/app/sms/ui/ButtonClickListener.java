package app.sms.ui;

import android.view.View;

/**
 * Any click on the attached view asks the owner to refresh.
 */
class ButtonClickListener implements View.OnClickListener {

    final SettingsActivityBase owner;

    ButtonClickListener(SettingsActivityBase settingsActivityBase) {
        this.owner = settingsActivityBase;
    }

    @Override
    public void onClick(View v) {
        owner.postRefresh();
    }

}
