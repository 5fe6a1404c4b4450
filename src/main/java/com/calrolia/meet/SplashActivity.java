/*
 * Launch screen that creates the app's storage folders and then picks the next screen. Without a
 * stored user id or login flag, it waits two seconds and opens LoginActivity. Otherwise it runs
 * UserCheckTask on a worker thread and starts StatService. resultHandler reacts to what codes: -1
 * retries the check, while 1 or -2 leads to MainFragActivity. The chosen Intent is kept in
 * nextIntent and launched by splashTimer when the timer finishes.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.meet.ui.UserCheckTask;
import app.support.StatusBarUtil;
import app.support.UserSession;

import com.baidu.mobstat.StatService;

/**
 * app启动页面
 */
public class SplashActivity extends Activity {

    public Intent nextIntent;
    /**
     * resultHandler compares this against 2 to choose between another check and the login screen.
     * onFinish resets it to 0.
     */
    public int retryCount = 0;
    public UserSession userPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false,this);
        HttpUtil.createDir(Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS");
        HttpUtil.createDir(Environment.getExternalStorageDirectory() + "/Meet/IMG");
        userPrefs = new UserSession(this);
        // A user id of 0 means no stored user, so the login flag is not read and the login screen
        // follows.
        if (userPrefs.getUserId() != 0) {
            userPrefs.isLogin = userPrefs.prefs.getBoolean("islogin", false);
            if (userPrefs.isLogin) {
                userCheckTask = new UserCheckTask(this);
                new Thread(userCheckTask).start();
                // Statistics collection is authorized and started only on the logged-in path.
                StatService.setAuthorizedState(this, true);
                StatService.start(this);
            } else {
                nextIntent = new Intent(this, LoginActivity.class);
                splashTimer.start();
            }
        } else {
            nextIntent = new Intent(this, LoginActivity.class);
            splashTimer.start();
        }
    }

    public Runnable userCheckTask;
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) {
                // While retryCount is 2 or less, a -1 starts a fresh UserCheckTask. Above 2, it
                // falls back to LoginActivity after the timer.
                if (retryCount > 2) {
                    nextIntent = new Intent(SplashActivity.this, LoginActivity.class);
                    splashTimer.start();
                } else {
                    userCheckTask = new UserCheckTask(SplashActivity.this);
                    new Thread(userCheckTask).start();
                }
            }
            // This is a separate if rather than an else. Both 1 and -2 lead to the main screen,
            // and any other code starts nothing.
            if(msg.what == 1 || msg.what == -2){
                nextIntent = new Intent(SplashActivity.this, MainFragActivity.class);
                splashTimer.start();
            }
        }
    };

    /**
     * The timer runs 2000 ms in total with a 1000 ms tick. onTick is empty, so only the two-second
     * delay before onFinish matters.
     */
    public CountDownTimer splashTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            retryCount = 0;
            startActivity(nextIntent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            // Finishing the splash means back from the next screen does not return here.
            finish();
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
