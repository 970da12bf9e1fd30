/*
 * When playback finishes, it releases the player and removes it from
 * NotificationHelper.activePlayers.
 */
package app.messaging.notify;

import android.media.MediaPlayer;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {

    PlayerCompletionListener() {
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.release();
        NotificationHelper.activePlayers.remove(player);
    }

}
