/*
 * Forwards a click on the view it is attached to into the settings screen's openWebsite call.
 */
package app.sms.ui;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener
{
    final SettingsActivityBase owner;

    ActionClickListener2(SettingsActivityBase owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        owner.openWebsite();
    }
}
