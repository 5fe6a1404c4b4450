/*
 * Uploads a local file with the session token on a background thread and reports the result to
 * ChatFragment's handler. A null or "-1" reply, or a reply that cannot be read, sends message -3.
 * Otherwise the reply's data object is left in owner.pendingJson, and the server-side file name
 * goes out as msg.obj with what set to 2 for voice or 6 for image.
 */
package app.meet.ui;

import android.os.Message;

import org.json.JSONObject;

import app.util.HttpUtil;

public class FileUploadTask implements Runnable {
    public final ChatFragment owner;
    public final String filePath;
    public final String fileName;
    public final String fileType;

    public FileUploadTask(ChatFragment chatFragment, String filePath, String fileName, String fileType) {
        this.owner = chatFragment;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = fileType;
    }

    @Override
    public void run() {
        Message msg = new Message();

        String resultStr = HttpUtil.upload(
                "https://api.service.example:6688/api/upload",
                owner.session.getToken(),
                filePath,
                fileName,
                fileType
        );
        if (resultStr == null || resultStr.equals("-1")) {
            msg.what = -3;
            owner.handler.sendMessage(msg);
        } else {
            try {
                JSONObject resultObj = new JSONObject(resultStr);
                owner.pendingJson = resultObj;

                // The full reply is stored first and then replaced by its "data" object; if "data"
                // is missing, the exception leaves pendingJson holding the whole reply.
                owner.pendingJson = owner.pendingJson.getJSONObject("data");
                String fileNameRemote = owner.pendingJson.getString("file_name");
                if (fileType.equals("voice")) {
                    msg.what = 2;
                }
                if (fileType.equals("image")) {
                    msg.what = 6;
                }
                msg.obj = fileNameRemote;
                owner.handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = -3;
                owner.handler.sendMessage(msg);
            }
        }
    }
}
