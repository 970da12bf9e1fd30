/*
 * Click handler that passes a VideoPart tag to the adapter's playVideo and does nothing for any
 * other or null tag.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.view.View;
import android.widget.Toast;

import mms.lib.core.model.VideoPart;
import app.resources2.StringResources;

/**
 * Plays the video attachment stored as the clicked view's tag.
 */
class ItemClickListener implements View.OnClickListener {
    final MessageCursorAdapter owner;

    ItemClickListener(MessageCursorAdapter owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        try {
            Object tag = v.getTag();
            if (tag instanceof VideoPart)
                owner.playVideo((VideoPart) tag);
        } catch (Exception e) {
            // Any exception raised while reading the tag or playing is caught here and reported as
            // the error_play_mms toast, using the adapter's context.
            Toast.makeText(owner.context, StringResources.error_play_mms, Toast.LENGTH_LONG).show();
        }
    }
}
