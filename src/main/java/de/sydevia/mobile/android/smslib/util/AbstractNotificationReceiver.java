package de.sydevia.mobile.android.smslib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;

/**
 * Abstract implementation of a BroadcastReceiver that offers some
 * functionality to show notifications.
 */
public abstract class AbstractNotificationReceiver extends BroadcastReceiver {

    @SuppressWarnings("unused")
    private static final String TAG = AbstractNotificationReceiver.class.getSimpleName();

    /**
     * Plays the default notification sound.
     * 
     * @param c
     *            the context
     */
    protected void playNotificationSound(Context c) {
        // Sound and vibration go through NotificationHelper, so every receiver subclass gives the
        // same feedback.
        NotificationHelper.playSoundDefaultNotification(c);
    }

    /**
     * Plays the given sound.
     * 
     * @param c
     *            the context
     * @param uri
     *            the sound to play
     */
    protected void playNotificationSound(Context c, Uri uri) {
        // Plays the given uri instead of the default notification sound.
        NotificationHelper.playSound(c, uri);
    }

    /**
     * Triggers a vibration.
     * 
     * @param c
     *            the context
     */
    protected void vibrate(Context c) {
        // Vibration is delegated in the same way.
        NotificationHelper.vibrate(c);
    }

}
