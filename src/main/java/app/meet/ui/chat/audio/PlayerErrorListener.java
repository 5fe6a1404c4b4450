/*
 * An error handler for the shared voice-message player: reset returns the player to the idle
 * state, the only state in which a new data source may be set.
 */
package app.meet.ui.chat.audio;

import android.media.MediaPlayer;

/**
 * Resets the shared player after an error, so the next voice click can set a new source.
 * Returning false lets the completion listener run too, which stops the bubble's animation.
 */
public class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioHelper.player.reset();
        return false;
    }
}
