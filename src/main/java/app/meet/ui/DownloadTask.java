/*
 * Runnable that fetches one named file from the service's download endpoint through
 * HttpUtil.download, using the activity's session token. For the type image the target directory
 * is Meet/IMG under external storage; for any other type the directory string stays empty.
 */
package app.meet.ui;

import android.os.Environment;

import app.util.HttpUtil;
import app.support.DownloadListener;

import com.calrolia.meet.MainFragActivity;

import java.io.File;

public class DownloadTask implements Runnable {
    public final MainFragActivity activity;
    public final String type;
    public final String fileName;

    public DownloadTask(MainFragActivity target, String fileType, String name) {
        activity = target;
        type = fileType;
        fileName = name;
    }

    @Override
    public void run() {
        String dirPath = "";
        if ("image".equals(type)) {
            dirPath = Environment.getExternalStorageDirectory() + "/Meet/IMG";
        }

        String url = "https://api.service.example:6688/api/download";
        String token = activity.userSession.getToken();
        // fileName is passed twice, once as the requested remote name and once as the local file
        // name.
        HttpUtil.download(url, token, fileName, type, dirPath, fileName, new DownloadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete(File file, String name, String fullPath) {

            }

            @Override
            public void onError(String message) {

            }
        });
    }
}
