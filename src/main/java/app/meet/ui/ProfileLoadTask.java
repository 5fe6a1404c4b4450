/*
 * Loads the chat partner's profile on a background thread and reports to ChatFragment's handler.
 * The user reply fills the owner's partner fields and the static ChatFragment.avatarPath. A
 * non-empty avatar is then downloaded into Meet/IMG under the fixed name ChatMateImg.jpg, and the
 * static hasAvatar is set from the outcome. Message 4 means the profile is ready, with or without
 * an avatar; message 5 means the request, the parse or the download failed.
 */
package app.meet.ui;

import android.os.Environment;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.DownloadListener;
import app.util.HttpUtil;

import java.io.File;

public class ProfileLoadTask implements Runnable {
    public final ChatFragment owner;

    public ProfileLoadTask(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }

    @Override
    public void run() {
        String resultStr = HttpUtil.get(
                "https://api.service.example:6688/api/user",
                owner.session.getToken(),
                owner.session.getUserDid() + ""
        );
        // HttpUtil.get signals a failed request with the string "-1", which ends the task with
        // message 5.
        if (resultStr.equals("-1")) {
            Message failMsg = new Message();
            failMsg.what = 5;
            owner.handler.sendMessage(failMsg);
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultStr);
            JSONObject userObj = resultObj.getJSONObject("data");
            // Fields are written one by one, so if a later key such as "age" is missing, the
            // earlier ones stay set and the catch still sends 5.
            owner.partnerName = userObj.getString("nickname");
            owner.partnerSignature = userObj.getString("signature");
            // Static, so the value is shared by every ChatFragment instance, not only this owner.
            ChatFragment.avatarPath = userObj.getString("avatar");
            owner.partnerSex = userObj.getInt("sex");
            owner.partnerAge = userObj.getString("age");

            if (!ChatFragment.avatarPath.equals("")) {
                String folderName = Environment.getExternalStorageDirectory() + "/Meet/IMG";
                HttpUtil.download(
                        "https://api.service.example:6688/api/download",
                        owner.session.getToken(),
                        ChatFragment.avatarPath,
                        "image",
                        folderName,
                        "ChatMateImg.jpg",
                        new DownloadListener() {
                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onComplete(File dir, String filename, String path) {
                                // Set before the message is sent, so the handler for 4 already
                                // sees the flag.
                                ChatFragment.hasAvatar = true;
                                Message message = new Message();
                                message.what = 4;
                                owner.handler.sendMessage(message);
                            }

                            @Override
                            public void onError(String error) {
                                ChatFragment.hasAvatar = false;
                                Message message = new Message();
                                message.what = 5;
                                owner.handler.sendMessage(message);
                            }
                        }
                );
            } else {
                // With no avatar the profile is reported ready at once, and hasAvatar keeps its
                // previous value.
                Message msg = new Message();
                msg.what = 4;
                owner.handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Message msg = new Message();
            msg.what = 5;
            owner.handler.sendMessage(msg);
        }
    }
}
