/*
 * Checks the stored user against the server for SplashActivity on a background thread and reports
 * the result through its resultHandler. A "-1" reply sends -2. A reply with status 400 and code
 * 10014 sends -1 after incrementing retryCount. Any other reply, including one that cannot be
 * parsed, sends 1.
 */
package app.meet.ui;

import android.os.Message;

import com.calrolia.meet.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.HttpUtil;

public class UserCheckTask implements Runnable {
    public final SplashActivity activity;
    /**
     * Built once in the constructor and sent at most once per run; the parse-failure path sends a
     * fresh Message instead.
     */
    public Message message;

    public UserCheckTask(SplashActivity splashActivity) {
        this.activity = splashActivity;
        this.message = new Message();
    }

    @Override
    public void run() {
        String resultStr = HttpUtil.get(
                "https://api.service.example:6688/api/user",
                activity.userPrefs.getToken(),
                activity.userPrefs.getUserId() + ""
        );
        if (resultStr.equals("-1")) {
            message.what = -2;
            activity.resultHandler.sendMessage(message);
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultStr);
            int statusCode = resultObj.getInt("status");
            int resultCode = resultObj.getInt("code");
            if (statusCode == 400 && resultCode == 10014) {
                message.what = -1;
                // Incremented on this worker thread before the message is sent, so the handler
                // already sees the new count.
                activity.retryCount++;
                activity.resultHandler.sendMessage(message);
            } else {
                message.what = 1;
                activity.resultHandler.sendMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            message = new Message();
            message.what = 1;
            activity.resultHandler.sendMessage(message);
        }
    }
}
