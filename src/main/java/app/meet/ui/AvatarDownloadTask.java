/*
 * Downloads one file on a background thread and tells MeFragment when it has been saved. For type
 * "image" the file goes under the external storage Meet/IMG folder with its own name. On
 * completion it posts message 1 to the fragment's avatarHandler, which reads that folder again
 * using the session's avatar name.
 */
package app.meet.ui;

import android.os.Environment;
import android.os.Message;

import java.io.File;

import app.support.DownloadListener;
import app.util.HttpUtil;

public class AvatarDownloadTask implements Runnable {
    public final MeFragment owner;
    public final String type;
    public final String fileName;

    public AvatarDownloadTask(MeFragment meFragment, String type, String fileName) {
        this.owner = meFragment;
        this.type = type;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        String savePath;
        // Only "image" gets a folder; any other type passes an empty save path to
        // HttpUtil.download.
        if ("image".equals(type)) {
            savePath = Environment.getExternalStorageDirectory() + "/Meet/IMG";
        } else {
            savePath = "";
        }
        HttpUtil.download(
                "https://api.service.example:6688/api/download",
                owner.session.getToken(), fileName, type, savePath, fileName,
                new DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                    }
                    @Override
                    public void onComplete(File dir, String filename, String path) {
                        Message message = new Message();
                        message.what = 1;
                        owner.avatarHandler.sendMessage(message);
                    }
                    @Override
                    public void onError(String error) {
                        // Failures are only printed and nothing is posted, so the avatar view
                        // keeps what it showed before.
                        System.out.println(error);
                    }
                }

        );
    }
}
