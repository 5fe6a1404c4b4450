/*
 * Binds an AudioRecorderButton finish listener to the ChatFragment that created it, kept as owner.
 */
package app.meet.ui;

import com.calrolia.meet.selfview.audiorecord.AudioRecorderButton;

public class RecordListener implements AudioRecorderButton.AudioFinishListener {
    public final ChatFragment owner;

    public RecordListener(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }
}
