/*
 * Hosts the chat and me fragments in one container behind a tab bar, and exposes itself through a
 * static instance that helpers such as HttpUtil read. onCreate adds only the chat fragment.
 * switchTab hides one fragment, shows or adds the other, then records the tab and slides the
 * indicator. At start it also fetches a missing avatar and runs FeedbackTask, both on background
 * threads.
 */
package com.calrolia.meet;

import android.os.Bundle;
import android.os.Environment;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.meet.ui.ChatFragment;
import app.meet.ui.DownloadTask;
import app.meet.ui.FeedbackTask;
import app.meet.ui.MainTabCheckListener;
import app.meet.ui.MeFragment;
import app.support.SlideIndicator;
import app.support.StatusBarUtil;
import app.support.UserSession;
import app.util.HttpUtil;

/**
 * 主界面: tab 0 is the chat, tab 3 the me tab. The me tab's fragment is added on its first switch.
 */
public class MainFragActivity extends FragmentActivity {

    public static MainFragActivity instance;

    public UserSession userSession;
    public int currentTab = 0;
    public boolean loggingOut = false;

    public ChatFragment chatFragment;
    public MeFragment meFragment;
    public RadioGroup tabGroup;
    public SlideIndicator indicator;

    public static MainFragActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so code that runs during the rest of onCreate already finds
        // the instance.
        instance = this;
        setContentView(R.layout.activity_main);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false, this);
        userSession = new UserSession(this);

        // 4 slots of 40 dp over the tab bar: home is slot 0, me is slot 3
        indicator = new SlideIndicator(this, findViewById(R.id.main_tab_indicator), 4, 40);

        chatFragment = new ChatFragment();
        meFragment = new MeFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, chatFragment)
                .commit();

        tabGroup = findViewById(R.id.main_tab_group);
        tabGroup.setOnCheckedChangeListener(new MainTabCheckListener(this));

        String avatar = userSession.getAvatarUrl();
        // Downloads only when the user has an avatar name and no file of that name sits in
        // Meet/IMG on external storage.
        if (!avatar.equals("") && !HttpUtil.fileExists(Environment.getExternalStorageDirectory() + "/Meet/IMG/" + avatar)) {
            new Thread(new DownloadTask(this, "image", avatar)).start();
        }
        // The default is true, so the task runs when the preference has never been written.
        if (userSession.prefs.getBoolean("isSendUUID", true)) {
            new Thread(new FeedbackTask(this)).start();
        }
    }

    public static void switchTab(MainFragActivity activity, int tab) {
        // Tab 0 shows the chat, and every other value shows the me fragment. On the first switch
        // to tab 3 the chat is hidden and the me fragment is added; later switches only hide and
        // show.
        Fragment shown = tab == 0 ? activity.chatFragment : activity.meFragment;
        Fragment hidden = tab == 0 ? activity.meFragment : activity.chatFragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (hidden.isAdded()) {
            transaction.hide(hidden);
        }
        if (shown.isAdded()) {
            transaction.show(shown);
        } else {
            transaction.add(R.id.main_container, shown);
        }
        transaction.commit();
        activity.currentTab = tab;
        activity.indicator.moveTo(tab);
    }

    public void highlightTab(int tab) {
        // RadioGroup.check fires the group's listener, MainTabCheckListener, whenever the checked
        // button changes.
        tabGroup.check(tab == 0 ? R.id.radio_button_home : R.id.radio_button_me);
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer instance created before
        // this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
    }
}
