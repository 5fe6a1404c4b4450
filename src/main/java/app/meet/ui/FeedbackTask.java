/*
 * Runnable that posts a feedback record of kind 4, titled with the client UUID heading, to the
 * service using the session token. The reply's status then decides two session flags, and the
 * isSendUUID preference is saved to match them.
 */
package app.meet.ui;

import android.os.Message;

import app.util.HttpUtil;

import com.calrolia.meet.MainFragActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTask implements Runnable {
    public final MainFragActivity activity;

    public FeedbackTask(MainFragActivity target) {
        activity = target;
    }

    @Override
    public void run() {
        String url = "https://api.service.example:6688/api/addfeedback";
        String token = activity.userSession.getToken();
        JSONObject param = new JSONObject();
        try {
            param.put("uid", activity.userSession.getUserDid());
            param.put("kind", 4);
            param.put("title", "客户端UUID");
            param.put("contact", HttpUtil.getContact());
            param.put("content", HttpUtil.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String value = HttpUtil.postJsonWithToken(
                url, token, param, "UTF-8");

        try {
            Message msg = new Message();
            JSONObject jsonObject = new JSONObject(value);
            int status = jsonObject.getInt("status");
            // Status 200 sets shakeEnabled and isSendUUID to false; any other status sets both to
            // true.
            if (status == 200) {
                msg.what = 0x00;
                activity.userSession.shakeEnabled = false;
                activity.userSession.editor.putBoolean("isSendUUID", false);
            } else {
                msg.what = -0x01;
                activity.userSession.shakeEnabled = true;
                activity.userSession.editor.putBoolean("isSendUUID", true);
            }
            // commit writes synchronously on this worker thread and runs for either status.
            activity.userSession.editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
