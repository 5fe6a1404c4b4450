/*
 * Downloads the voice or image file named by a received message tally, on a background thread
 * started by ChatFragment.downloadMedia. Type 1 saves under Meet/RECORD_AUDIOS as "voice", and
 * type 2 saves under Meet/IMG as "image". The name from the message serves both as the remote file
 * to request and as the local file name, and it must resolve inside the save directory or nothing
 * is downloaded.
 */
package app.meet.ui;

import android.os.Environment;
import android.os.Message;

import app.support.Tally;
import app.util.HttpUtil;

import java.io.File;
import java.io.IOException;

public class MediaDownloadTask implements Runnable {
    public final ChatFragment fragment;
    public final Tally item;

    @Override
    public void run() {
        Message message = new Message();
        String saveDir = "";
        if (item.type == 1) {//语音
            saveDir = Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS";
        }
        String fileType = "voice";
        if (item.type == 2) {//图片
            saveDir = Environment.getExternalStorageDirectory() + "/Meet/IMG";
            fileType = "image";
        }
        if (!isInsideDir(saveDir, item.content)) {
            return;
        }
        HttpUtil.download("https://www.chatservice.example:6688/api/download", fragment.session.getToken(), item.content,
                fileType, saveDir, item.content, new DownloadCallback(this, message));
    }
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the added
     * separator rejects the directory itself and sibling names that share its prefix. For base
     * /x/IMG, "a.jpg" passes, "../a.jpg" (which becomes /x/a.jpg) fails, and null or empty names
     * fail.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public MediaDownloadTask(ChatFragment chat, Tally tally) {
        fragment = chat;
        item = tally;
    }
}
