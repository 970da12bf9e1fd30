/*
 * Writes a switch's state into the settings screen's shared preferences editor, inverted, so a
 * checked switch stores false under the opt-out key; committing is left to the owner.
 */
package app.sms.ui;

import android.widget.CompoundButton;

class CrittercismOptOutListener implements CompoundButton.OnCheckedChangeListener
{
    final SettingsActivityBase owner;

    CrittercismOptOutListener(SettingsActivityBase owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked)
    {
        // like this, because value stands for opt-IN
        owner.prefsEditor.putBoolean("crittercismOptOut", !checked);
    }
}
