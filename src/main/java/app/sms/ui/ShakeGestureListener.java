/*
 * Copies a switch's checked state unchanged into the settings editor under the shake gesture key;
 * saving is left to whoever commits that editor.
 */
package app.sms.ui;

import android.widget.CompoundButton;

class ShakeGestureListener implements CompoundButton.OnCheckedChangeListener
{
    final SettingsActivityBase owner;

    ShakeGestureListener(SettingsActivityBase owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked)
    {
        owner.prefsEditor.putBoolean("shake_gesture", checked);
    }
}
