/*
 * Receives the result of one MediaDownloadTask download. On completion it replaces the tally's
 * content with the saved file's full path and posts it as what 3, where ChatFragment's handler
 * appends it to the list. The progress and error callbacks post nothing.
 */
package app.meet.ui;

import android.os.Message;

import app.support.DownloadListener;

import java.io.File;

public class DownloadCallback implements DownloadListener {
    public final MediaDownloadTask task;
    public final Message message;

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onComplete(File file, String fileName, String filePath) {
        task.item.content = filePath + "/" + fileName;
        message.what = 3;
        message.obj = task.item;
        task.fragment.handler.sendMessage(message);
    }

    @Override
    public void onError(String errorMessage) {
    }

    public DownloadCallback(MediaDownloadTask mediaDownloadTask, Message msg) {
        task = mediaDownloadTask;
        message = msg;
    }
}
