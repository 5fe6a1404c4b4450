/*
 * Holds static audio objects that other code must assign before either mode switch runs, because
 * both methods call audioManager directly. The two methods send playback to the loudspeaker or to
 * the earpiece.
 */
package app.meet.ui.chat.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.support.UserSession;

/**
 * Shared audio state of the chat: the AudioManager, the session whose "isSpeeker" picks the
 * route, and the one player for voice messages.
 */
public class AudioHelper {
    public static AudioManager audioManager;
    public static UserSession userSession;
    public static MediaPlayer player;

    public static void setSpeakerMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    public static void setEarpieceMode() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
}
