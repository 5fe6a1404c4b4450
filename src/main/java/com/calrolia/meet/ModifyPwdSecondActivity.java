/*
 * Takes the phone number and SMS code handed over by the previous screen and collects a new
 * password twice. It then posts them to the password reset endpoint on a background thread. The
 * worker stores the raw response in responseBody and passes it to passwordHandler in a Message
 * bundle under "value", so the JSON is parsed and the UI is updated on the main thread. On status
 * 200 the new password is saved to the session preferences and the screen stack is unwound. Any
 * other status shows the server's msg field. The click handler writes password and rePassword
 * before the thread starts, and the worker and the handler read them afterward.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.support.StatusBarUtil;
import app.support.UserSession;
import app.text.util.StringHelper;

import com.baidu.mobstat.StatService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证通过，修改密码页面
 */
public class ModifyPwdSecondActivity extends Activity {

    public Button backButton;
    public Button commitButton;
    public EditText newPasswordEditText;// 新密码输入框
    public EditText confirmPasswordEditText;//确认密码输入框
    /**
     * smsCode and phoneNumber come from the launching Intent. password and rePassword are filled
     * by the commit click and later read by the worker thread and passwordHandler, so they must be
     * set before submitPasswordChange runs.
     */
    public String smsCode, responseBody, phoneNumber, password, rePassword;
    public UserSession userPrefs;
    public LinearLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_psw_second);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false,this);
        userPrefs = new UserSession(this);
        rootLayout = (LinearLayout) findViewById(R.id.modify_psw_second_all_ly);
        // A press that lands outside the focused view hides the keyboard. Returning false leaves
        // the event unconsumed, so child views and default handling still receive it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (HttpUtil.isTouchOutside(getCurrentFocus(),ev)) {
                        HttpUtil.hideKeyboard(ModifyPwdSecondActivity.this);
                    }
                }
                return false;
            }
        });
        // 接受上一Activity传来的手机号和短信验证码
        phoneNumber = getIntent().getStringExtra("phonenum");
        // smsCode must hold decimal digits, because submitPasswordChange parses it with
        // Integer.parseInt.
        smsCode = getIntent().getStringExtra("smscode");

        backButton = (Button) findViewById(R.id.modify_psw_s_back);
        // Back and commit each get their own listener instance, but the listener holds no state
        // and only dispatches by view id.
        backButton.setOnClickListener(new ModifyPwdSecondClickListener());
        newPasswordEditText = (EditText) findViewById(R.id.modify_psw_s_et_psw);
        confirmPasswordEditText = (EditText) findViewById(R.id.modify_psw_s_et_psw_again);
        commitButton = (Button) findViewById(R.id.modify_psw_s_btn_commit);
        commitButton.setOnClickListener(new ModifyPwdSecondClickListener());
    }

    public class ModifyPwdSecondClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden before dispatch, so both commit and back dismiss it.
            HttpUtil.hideKeyboard(ModifyPwdSecondActivity.this);
            switch (v.getId()) {
                case R.id.modify_psw_s_btn_commit:// “提交”成功编辑后点击提交，失败则提示密码错误
                    password = StringHelper
                            .getTrimmedText(newPasswordEditText);
                    rePassword = StringHelper
                            .getTrimmedText(confirmPasswordEditText);
                    // The format check runs before the equality check, so a malformed password
                    // shows the format message even when the two fields differ. Both values are
                    // trimmed first, so "abc123 " and "abc123" count as equal.
                    if (HttpUtil.isValidPassword(password)) {
                        if (rePassword.equals(password)) {// 两次密码一致，向服务器发送确认密码的参数
                            submitPasswordChange();
                        } else {// 两次密码不一致，提示
                            Toast.makeText(ModifyPwdSecondActivity.this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ModifyPwdSecondActivity.this, "密码必须包含数字和字母且长度在6~16位之间，首位不能为数字", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.modify_psw_s_back:// 返回上一个页面
                    finish();
                    break;
            }
        }
    }

    // 向服务器提交修改密码请求
    public final void submitPasswordChange() {
        // The network call runs off the main thread, and its result reaches the UI only through
        // passwordHandler.
        resetPasswordTask = new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("mobile", phoneNumber);
                    // The code is sent as a JSON number rather than text, so "012345" goes out as
                    // 12345.
                    json.put("sms_code", Integer.parseInt(smsCode));
                    json.put("password", password);
                    json.put("re_password", rePassword);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String url = "https://www.server.example:6688/api/rest_password";
                responseBody = HttpUtil.postJson(url, json, "UTF-8");
                Message msg = new Message();
                // handleMessage never checks what; only the "value" string in the Bundle is used.
                msg.what = 0;
                Bundle data = new Bundle();
                data.putString("value", responseBody);
                msg.setData(data);
                passwordHandler.sendMessage(msg);
            }
        };
        new Thread(resetPasswordTask).start();
    }


    @Override
    public void finish() {
        super.finish();
        // Closing slides this screen out to the right and the previous one in from the left.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    public Runnable resetPasswordTask;
    @SuppressLint("HandlerLeak")
    public Handler passwordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            try {
                // The raw body is parsed here on the main thread. A body that is not JSON throws
                // JSONException and ends in the generic failure toast.
                JSONObject res = new JSONObject(data.getString("value"));
                if (res.getInt("status") == 200) {
                    Toast.makeText(ModifyPwdSecondActivity.this, "密码修改成功，请重新登录", Toast.LENGTH_LONG).show();
                    // rePassword equals password at this point, because a submit only starts after
                    // the two fields matched. commit writes the value synchronously.
                    userPrefs.editor.putString("userPwd", rePassword);
                    userPrefs.editor.commit();
                    // With neither the main screen nor the settings screen alive, only the first
                    // step of this flow is closed, leaving the user on the screen below it.
                    // Otherwise LoginActivity is started and the first step, settings and main
                    // screens are finished, so the user must log in with the new password.
                    if (MainFragActivity.getInstance() == null && SettingActivity.instance == null) { // ModifyPwdFirstActivity和SecondActivity挨着,处于最上层
                        // 关闭上一层的ModifyPwdFirstActivity
                        if (ModifyPwdFirstActivity.instance != null) ModifyPwdFirstActivity.instance.finish();
                    } else {
                        startActivity(new Intent(ModifyPwdSecondActivity.this, LoginActivity.class));
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        if (ModifyPwdFirstActivity.instance != null) ModifyPwdFirstActivity.instance.finish();
                        if (SettingActivity.instance != null) SettingActivity.instance.finish();
                        if (MainFragActivity.getInstance() != null) MainFragActivity.getInstance().finish();
                        finish();
                    }
                    finish();
                } else {
                    // The server's own message is shown. If the msg key is missing, a
                    // JSONException sends control to the generic failure toast.
                    Toast.makeText(ModifyPwdSecondActivity.this, res.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ModifyPwdSecondActivity.this, "密码修改失败",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // StatService is paused here and resumed in onResume, so the page's visible time is
        // tracked.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
