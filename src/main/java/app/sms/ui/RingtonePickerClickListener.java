/*
 * Opens the system ringtone picker with the current conversation sound preselected. The chosen
 * tone comes back to the owner's onActivityResult under request code 5.
 */
package app.sms.ui;

import android.media.RingtoneManager;
import android.view.View;

/**
 * Opens the ringtone picker for the conversation sound.
 */
class RingtonePickerClickListener implements View.OnClickListener {
    final SettingsActivityBase owner;

    RingtonePickerClickListener(final SettingsActivityBase activity) {
        owner = activity;
    }

    @Override
    public void onClick(View v) {
        owner.ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, owner.getSoundUri("sound_conversation_open"));
        owner.startActivityForResult(owner.ringtoneIntent, 5);
    }
}
