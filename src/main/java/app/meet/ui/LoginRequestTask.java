/*
 * Worker-thread half of the login flow. It posts the fragment's phone and password as the mobile
 * and password JSON fields to the login endpoint. It then hands the raw reply string to the
 * fragment's messageHandler in a Bundle under the key value.
 */
package app.meet.ui;

import android.os.Bundle;
import android.os.Message;

import app.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequestTask implements Runnable {
    public final LoginFragment fragment;

    public LoginRequestTask(LoginFragment target) {
        fragment = target;
    }

    @Override
    public void run() {
        String url = "https://api.service.example:6688/api/login";
        JSONObject passport = new JSONObject();
        try {
            passport.put("mobile", fragment.phone);
            passport.put("password", fragment.password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = HttpUtil.postJson(url, passport, "UTF-8");
        // 发送消息,通知UI线程更新UI组件
        Message msg = new Message();
        msg.what = 0;
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        msg.setData(bundle);
        // sendMessage queues the message on the handler's thread, so handleLoginResult runs there
        // rather than on this worker.
        fragment.messageHandler.sendMessage(msg);
    }
}
