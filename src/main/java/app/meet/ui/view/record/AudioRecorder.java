/*
 * Creates a uniquely named AMR file in the given folder and records the microphone into it. start
 * sets up a fresh MediaRecorder each time, and cancel stops it, releases it and deletes the file.
 * prepared is true only between a successful start and cancel, and the callback fires only once
 * recording has really begun.
 */
package app.meet.ui.view.record;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Records from the microphone into a new file in dir.
 */
public class AudioRecorder {
    public MediaRecorder mediaRecorder;
    public boolean prepared;
    public String filePath;
    public Callback callback;

    private final String dir;

    public AudioRecorder(String dir) {
        this.dir = dir;
    }

    public interface Callback {
        void onRecordStart();
    }

    public void start() {
        // Cleared first, so a start that fails with an IOException leaves prepared false and skips
        // the callback.
        prepared = false;
        try {
            File file = new File(dir, UUID.randomUUID().toString() + ".amr");
            filePath = file.getAbsolutePath();
            file.createNewFile();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then output file and
            // encoder, then prepare and start. Any other order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
            mediaRecorder.start();
            prepared = true;
            if (callback != null) {
                callback.onRecordStart();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no data was recorded yet; the file is dropped anyway
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        prepared = false;
        new File(filePath).delete();
    }
}
