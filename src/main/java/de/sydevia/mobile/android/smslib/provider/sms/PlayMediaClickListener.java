package de.sydevia.mobile.android.smslib.provider.sms;

import android.view.View;
import android.widget.Toast;

import mms.lib.core.model.AudioPart;
import app.resources2.StringResources;

/**
 * Plays the AudioPart held in the view's tag. Other tags do nothing, and an exception during
 * playback shows the error toast.
 */
class PlayMediaClickListener implements View.OnClickListener {
    final MessageCursorAdapter owner;

    PlayMediaClickListener(MessageCursorAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            Object tag = v.getTag();
            if (tag instanceof AudioPart)
                owner.playAudio((AudioPart) tag);
        } catch (Exception e) {
            Toast.makeText(owner.context, StringResources.error_play_mms, Toast.LENGTH_LONG).show();
        }
    }
}
