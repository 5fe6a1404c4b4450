/*
 * Settings screen that binds three switches to boolean preferences in UserSession and opens the
 * password change flow. Sign-out and account withdrawal go through one dialog builder selected by
 * an int code. Each switch writes its value to the UserSession field and to the stored preferences
 * at once. Withdrawal posts the user id with the session token on a worker thread, which reduces
 * the response to what 0 or -1 for resultHandler. On success the session is cleared, and the final
 * dialog (code 2) sends the user to LoginActivity and closes the main screen. The static instance
 * lets other screens, such as the password change flow, finish this one.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import app.support.StatusBarUtil;
import app.support.UserSession;

import com.baidu.mobstat.StatService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人设置页面
 */
public class SettingActivity extends Activity {

    public Button backButton;
    /**
     * Set in the constructor to the most recently created instance. The password change screen
     * reads it to decide whether to finish this screen.
     */
    public static SettingActivity instance;
    public RelativeLayout changePasswordLayout;//修改密码
    public RelativeLayout withdrawLayout;//注销用户
    public Switch notifySwitch;
    public Switch autoMeetSwitch;
    public Switch speakerSwitch;//扬声器
    public UserSession userPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false,this);
        userPrefs = new UserSession(this);
        backButton = (Button) findViewById(R.id.setting_act_backbutton);
        backButton.setOnClickListener(new SettingClickListener());
        signOutButton = (Button) findViewById(R.id.seting_act_signoutb);
        signOutButton.setOnClickListener(new SettingClickListener());
        notifySwitch = (Switch) findViewById(R.id.setting_act_switch);
        // The stored preference defaults to true, so notifications show as on when nothing has
        // been saved yet.
        userPrefs.isNotify = userPrefs.prefs.getBoolean("isNotify", true);
        // The switch is checked before its listener is attached, so loading the initial state does
        // not write it back.
        notifySwitch.setChecked(userPrefs.isNotify);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userPrefs.isNotify = b;
                // commit writes synchronously on the main thread. Each toggle is stored
                // immediately, for example unchecking stores isNotify=false.
                userPrefs.editor.putBoolean("isNotify", b);
                userPrefs.editor.commit();
            }
        });

        speakerSwitch = (Switch) findViewById(R.id.setting_act_speeker_switch);
        // The speaker state is read through isSpeeker(), while the listener writes the "isSpeeker"
        // key directly.
        speakerSwitch.setChecked(userPrefs.isSpeeker());
        speakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userPrefs.isSpeeker = b;
                userPrefs.editor.putBoolean("isSpeeker", b);
                userPrefs.editor.commit();
            }
        });
        autoMeetSwitch = (Switch) findViewById(R.id.setting_act_automeet_switch);
        // The preference key is "isAutoMeet" while the field is autoMeet. The default is true when
        // no value is stored.
        userPrefs.autoMeet = userPrefs.prefs.getBoolean("isAutoMeet", true);
        autoMeetSwitch.setChecked(userPrefs.autoMeet);
        autoMeetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userPrefs.autoMeet = b;
                userPrefs.editor.putBoolean("isAutoMeet", b);
                userPrefs.editor.commit();
            }
        });
        changePasswordLayout = (RelativeLayout) findViewById(R.id.setting_act_changepassword_RelativeLayout);
        // The rows and buttons all use SettingClickListener, which dispatches on the clicked
        // view's id.
        changePasswordLayout.setOnClickListener(new SettingClickListener());

        withdrawLayout = (RelativeLayout) findViewById(R.id.setting_act_withdraw_RelativeLayout);
        withdrawLayout.setOnClickListener(new SettingClickListener());
    }

    public SettingActivity() {
        // The system runs the constructor before onCreate, so instance is non-null from the moment
        // this activity is created.
        instance = this;
    }

    public class SettingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setting_act_backbutton:
                    finish();

                    break;
                case R.id.setting_act_changepassword_RelativeLayout:
                    startActivity(new Intent(SettingActivity.this, ModifyPwdFirstActivity.class));
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    break;

                case R.id.setting_act_withdraw_RelativeLayout:
                    // Code 1 asks to confirm withdrawal and code 0 asks to confirm sign-out. Code
                    // 2 is shown only by resultHandler after the server confirms withdrawal.
                    showConfirmDialog(1);
                    break;
                case R.id.seting_act_signoutb:
                    showConfirmDialog(0);
                    break;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * code selects the message and buttons. A value other than 0, 1 or 2 shows a dialog with only
     * the icon and title. For code 2 the dialog cannot be cancelled and has a single confirm
     * button.
     */
    public final void showConfirmDialog(final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("此时");
        switch (code) {
            case 0:
                builder.setMessage("是否退出当前账号?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sign-out is local only: the login flag and session are cleared, then
                        // LoginActivity opens. It needs the main screen instance to exist, because
                        // getInstance() is dereferenced without a check.
                        userPrefs.setLogin(false);
                        userPrefs.clear();
                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        MainFragActivity.getInstance().finish();
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                break;
            case 1:
                builder.setMessage("请确定是否注销当前账号?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the network request. The negative
                            // button just closes the dialog.
                            requestWithdraw();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            case 2:
                // Because the dialog is not cancelable, the back key cannot dismiss it. The user
                // must confirm, which performs the same local sign-out and redirect as code 0.
                builder.setCancelable(false);
                builder.setMessage("注销成功，感谢您的使用");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        userPrefs.setLogin(false);
                        userPrefs.clear();
                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        MainFragActivity.getInstance().finish();
                        finish();
                    }
                });
                break;
        }
        builder.show();
    }

    public Button signOutButton;

    // 注销用户
    public final void requestWithdraw() {
        withdrawTask = new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    // Only the id goes in the body. The session token is passed separately to
                    // postJsonWithToken.
                    json.put("id", userPrefs.getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String responseBody = HttpUtil
                        .postJsonWithToken(
                                "https://www.server.example:6688/api/withdraw",
                                userPrefs.getToken(), json,
                                "UTF-8");
                Message msg = new Message();
                try {
                    // A status of 200 gives what 0 and any other status gives -1. A body that is
                    // not JSON also ends in -1 through the catch block.
                    JSONObject jsonObj = new JSONObject(responseBody);
                    if (jsonObj.getInt("status") == 200) {
                        msg.what = 0;

                    } else {
                        msg.what = -1;
                    }
                    // Each path sends exactly one message, so resultHandler runs once per request.
                    resultHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    resultHandler.sendMessage(msg);
                }
            }
        };
        new Thread(withdrawTask).start();
    }

    public Runnable withdrawTask;
    @SuppressLint("HandlerLeak")
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The session is cleared as soon as the server confirms, before the dialog appears.
            // Confirming the dialog clears it again and leaves the screen.
            if (msg.what == 0) {
                userPrefs.setLogin(false);
                userPrefs.clear();
                showConfirmDialog(2);
            } else {
                // The application context is used for this toast rather than the activity.
                Toast.makeText(getApplicationContext(), "很抱歉，注销失败",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
