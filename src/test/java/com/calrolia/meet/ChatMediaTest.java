/*
 * Exercises voice and image messages in the chat tab set up by ChatTestBase. Outgoing media is
 * recorded or picked in the app, uploaded to the stub server's store and announced to the partner
 * by an event that names the stored file. Incoming events name files the test has placed in that
 * store, which the app downloads and shows. record writes fixed bytes into the recorder's file, so
 * the upload can be compared byte for byte. lastRow and onServer tie the list rows and the stored
 * files to the events the partner received.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.meet.ui.chat.audio.AudioHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice and image messages, sent through the server's store and received from it. */
public class ChatMediaTest extends ChatTestBase {
    /**
     * Fake audio content, also used as an image file that is not a picture.
     */
    private static final byte[] BYTES = {1, 2, 3};

    /** Presses the record button long, records for the given seconds, moves to y and releases; returns the file. */
    private File record(float seconds, int y) throws Exception {
        // Recording needs RECORD_AUDIO granted first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The record button is shown only in voice input mode, and iv_choice switches to it from
        // text input.
        if (!chat.recorderButton.isShown()) {
            main.findViewById(R.id.iv_choice).performClick();
        }
        View button = main.findViewById(R.id.id_recorder_button);
        touch(button, MotionEvent.ACTION_DOWN, 5);
        // After a second of holding, the recorder has a file path; overwriting that file with
        // BYTES gives known content to compare on the server.
        advance(1000);
        File file = new File(chat.recorderButton.recorder.filePath);
        Files.write(file.toPath(), BYTES);
        // seconds sets how long the hold lasts before release; 0 releases at once, which makes a
        // too-short recording.
        waitFor(() -> chat.recorderButton.recordSeconds >= seconds);
        // Where the finger is on release decides the outcome: y 5 stays on the button and sends,
        // while y -100 is above it and cancels.
        touch(button, MotionEvent.ACTION_MOVE, y);
        touch(button, MotionEvent.ACTION_UP, y);
        return file;
    }

    private static void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, x is 5, and there is no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    /** Waits until the chat list holds this many rows, and returns the last one shown. */
    private View lastRow(int count) {
        waitFor(() -> chat.chatList.getCount() == count);
        // Gives the list time to lay out the new row before its children are read.
        advance(100);
        // The last child on screen is the newest row only while the list shows its end.
        return chat.chatList.getChildAt(chat.chatList.getChildCount() - 1);
    }

    /** Puts a file in the server's store, as the partner's upload does. */
    private void stored(String type, String name, byte[] bytes) throws Exception {
        // Files go under a folder named by type, voice or image, inside the server's store;
        // onServer reads the same path.
        File file = new File(server.storeDir(), type + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private byte[] onServer(String type, JSONObject message) throws Exception {
        // The event's content field holds the stored file name.
        return Files.readAllBytes(new File(server.storeDir(), type + "/" + message.getString("content")).toPath());
    }

    @Test
    public void voiceIsSentAndReceivedVoicePlays() throws Exception {
        match();
        record(0.6f, 5);
        JSONObject sent = received(0);
        // content_type 1 marks voice.
        assertEquals(1, sent.getInt("content_type"));
        assertArrayEquals(BYTES, onServer("voice", sent));
        TextView time = lastRow(1).findViewById(R.id.right_voice_time);
        // The own (right) row shows the length rounded to whole seconds plus two apostrophes; for
        // example, a length of 0.6 shows as 1''.
        assertEquals(Math.round(sent.getDouble("content_long")) + "''", time.getText().toString());

        stored("voice", "hi.amr", BYTES);
        sendMessage(1, "hi.amr", 3);
        View row = lastRow(2);
        // Received voice is downloaded under Meet/RECORD_AUDIOS on external storage, keeping the
        // stored name.
        String local = Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS/hi.amr";
        assertArrayEquals(BYTES, Files.readAllBytes(new File(local).toPath()));
        assertEquals("3''", ((TextView) row.findViewById(R.id.left_voice_time)).getText().toString());
        // Registers a 3000 ms duration for that path, so the shadow player can prepare and start
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row.findViewById(R.id.left_voice_content).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioHelper.player).getState());
        assertEquals(DataSource.toDataSource(local), shadowOf(AudioHelper.player).getDataSource());
        // Playing clears the row's new-voice marker.
        assertEquals(View.GONE, row.findViewById(R.id.left_voice_new).getVisibility());
    }

    @Test
    public void shortOrCancelledRecordingIsDropped() throws Exception {
        match();
        File tooShort = record(0, 5);
        // A release with no recorded time shows the too-short label, and the dialog is gone 1.5
        // seconds later.
        assertEquals("录音时间过短", chat.recorderButton.recordDialog.labelView.getText().toString());
        advance(1500);
        assertNull(chat.recorderButton.recordDialog.dialog);
        File cancelled = record(0.6f, -100);
        // Neither file is kept, and no message was added.
        assertFalse(tooShort.exists() || cancelled.exists());
        assertTrue(chat.messages.isEmpty());
    }

    @Test
    public void refusedUploadShowsToast() throws Exception {
        match();
        // A stale token makes the upload fail, which must show the send-failed toast.
        session.editor.putString("token", "stale").commit();
        record(0.6f, 5);
        waitFor(() -> "抱歉，信息发送失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Native graphics let bitmaps decode, so the BitmapDrawable checks below can pass.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageIsSentAndReceivedImageOpens() throws Exception {
        match();
        byte[] png = picture();
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);
        main.findViewById(R.id.send_pic_iv).performClick();
        // Sending a picture first starts a pick; its result is given back as a file Uri to the
        // cache copy.
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image then goes to ImageActivity for editing. Its send button finishes that
        // activity with a result carrying finalPath, and the result is handed back to main.
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, edit.intent).setup().get();
        image.findViewById(R.id.image_activity_sendbt).performClick();
        assertTrue(image.isFinishing());
        Intent result = shadowOf(image).getResultIntent();
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, result);
        JSONObject sent = received(0);
        assertEquals(2, sent.getInt("content_type"));
        // The upload is the edited file at finalPath, not the picked one.
        assertArrayEquals(Files.readAllBytes(new File(result.getStringExtra("finalPath")).toPath()), onServer("image", sent));
        ImageView mine = lastRow(1).findViewById(R.id.right_image_iv);
        assertTrue(mine.getDrawable() instanceof BitmapDrawable);

        stored("image", "pic.png", png);
        // Images use content_type 2 with the stored file name, and their length is 0.
        sendMessage(2, "pic.png", 0);
        ImageView shown = lastRow(2).findViewById(R.id.left_image_iv);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        shown.performClick();
        // Tapping a received image opens ImageActivity with the downloaded file's Uri under
        // select_uri.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
        // Received images are saved under Meet/IMG on external storage.
        File local = new File(Environment.getExternalStorageDirectory() + "/Meet/IMG/pic.png");
        assertEquals(Uri.fromFile(local), open.getParcelableExtra("select_uri"));
        assertArrayEquals(png, Files.readAllBytes(local.toPath()));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        assertTrue(viewer.zoomImageView.getDrawable() instanceof BitmapDrawable);

        // a file that is not a picture shows an empty row
        stored("image", "bad.png", BYTES);
        sendMessage(2, "bad.png", 0);
        assertNull(((ImageView) lastRow(3).findViewById(R.id.left_image_iv)).getDrawable());
    }
}
