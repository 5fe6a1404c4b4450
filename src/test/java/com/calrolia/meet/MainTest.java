/*
 * Drives the main screen under Robolectric against the server that MeetTestBase starts. Each test
 * signs a user in through loggedIn and starts MainFragActivity. It then either polls with waitFor
 * or moves the looper clock with advance until background work has posted its results. The me-tab
 * tests read the indicator's position and the intents that the profile rows start. The start-up
 * tests check what the activity sends to or fetches from the server: a report sent only once, the
 * user's avatar, the chat connection and its retry path. The last test checks SlideIndicator
 * alone, on a bare view at a fixed density.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import app.device.id.LegacyCuid;
import app.meet.ui.ChatFragment;
import app.support.SlideIndicator;
import app.support.UserSession;
import app.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its me tab and what it does at start; SlideIndicator's rule. */
public class MainTest extends MeetTestBase {
    private static final String MOBILE = "13800000051";

    /**
     * Starts the main screen and clicks the me radio button. Idling the main looper then runs
     * whatever the click posted, such as a committed fragment transaction, so callers see the tab
     * already switched.
     */
    private MainFragActivity meTab() {
        MainFragActivity main = start(MainFragActivity.class, new Intent());
        main.findViewById(R.id.radio_button_me).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Reads where an animation ends on x. It initializes the animation, sets a start time of 0 and
     * samples it at its duration, which gives the final transformation; that matrix's MTRANS_X
     * entry is the end offset in pixels. Values relative to self or parent resolve against the
     * zero sizes passed to initialize, so only absolute x offsets read true.
     */
    private static float endX(Animation animation) {
        Transformation t = new Transformation();
        float[] values = new float[9];
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration(), t);
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void meTabShowsMeFragmentAndMovesIndicator() throws Exception {
        loggedIn(MOBILE, "abc123");
        MainFragActivity main = meTab();
        assertTrue(main.meFragment.isVisible());
        assertTrue(main.chatFragment.isHidden());
        // slot 3 of 50 dp, 5 dp in, less the half item the margin holds: 3×50 + 5 − 20 dp
        float x = 135 * app.getResources().getDisplayMetrics().density;
        assertEquals(x, main.indicator.currentX, 0.01);
        // The animation attached to the view must end at the same x as the indicator's recorded
        // currentX, so what is drawn and what is recorded agree.
        assertEquals(x, endX(main.findViewById(R.id.main_tab_indicator).getAnimation()), 0.01);
    }

    @Test
    public void meTabShowsProfileAndOpensEachRow() throws Exception {
        // The editor writes the same preferences the me tab reads. commit writes synchronously, so
        // the name and signature are stored before the activity starts.
        loggedIn(MOBILE, "abc123").editor.putString("userName", "阿明").putString("signature", "你好").commit();
        MainFragActivity main = meTab();
        assertEquals("阿明", ((TextView) main.findViewById(R.id.tab_me_nickname_textview)).getText().toString());
        assertEquals("你好", ((TextView) main.findViewById(R.id.tab_me_signture_textview)).getText().toString());
        int[] rows = {R.id.tab_me_feedback_RelativeLayout, R.id.tab_me_seting_RelativeLayout,
                R.id.tab_me_about_RelativeLayout, R.id.tab_me_private_RelativeLayout, R.id.tab_me_up_relativeLayout};
        Class<?>[] screens = {FeedBackActivity.class, SettingActivity.class, AboutActivity.class,
                PrivacyActivity.class, ModifyMeActivity.class};
        Class<?>[] opened = new Class<?>[rows.length];
        // Each click must start exactly the screen at the same index in screens. nextStarted pops
        // the intent off the shadow's queue, so a row that starts nothing fails after 10 s instead
        // of reading the previous row's intent.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            opened[i] = Class.forName(nextStarted(main).getComponent().getClassName());
        }
        assertArrayEquals(screens, opened);
    }

    @Test
    public void clientUuidReportReachesServerOnce() throws Exception {
        UserSession session = loggedIn(MOBILE, "abc123");
        start(MainFragActivity.class, new Intent());
        // Polls until the app has stored isSendUUID as false (a missing key reads as true). The
        // test takes that as the report being done.
        waitFor(() -> !session.prefs.getBoolean("isSendUUID", true));
        // A second start, with the flag now false, must send nothing. The 300 ms sleep gives a
        // stray report time to reach the server before the reports are counted.
        start(MainFragActivity.class, new Intent());
        Thread.sleep(300);
        List<JSONObject> reports = server.feedback();
        assertEquals(1, reports.size());
        assertEquals(4, reports.get(0).getInt("kind"));
        assertEquals(MOBILE, reports.get(0).getString("contact"));
        // The content is the value LegacyCuid returns, which RulesMiscTest checks stays the same
        // across calls.
        assertEquals(LegacyCuid.getCuid(app), reports.get(0).getString("content"));
    }

    @Test
    public void missingOwnAvatarIsFetchedAtStart() throws Exception {
        UserSession session = loggedIn(MOBILE, "abc123");
        File picture = new File(app.getCacheDir(), "me.png");
        byte[] bytes = "picture bytes".getBytes("UTF-8");
        Files.write(picture.toPath(), bytes);
        // Uploads a file and sets it as the avatar through the REST API directly. The server then
        // holds an avatar name while no file exists under Meet/IMG, so starting the main screen
        // must download it.
        String name = new JSONObject(HttpUtil.upload(API + "upload", session.getToken(), picture.getPath(), "me.png", "image"))
                .getJSONObject("data").getString("file_name");
        session.loadUserInfo(HttpUtil.updateUser(API + "user", session.getToken(), new JSONObject().put("avatar", name), "UTF-8"));
        start(MainFragActivity.class, new Intent());
        File local = new File(Environment.getExternalStorageDirectory() + "/Meet/IMG/" + name);
        // Waiting until the length equals the uploaded size avoids reading a file that is still
        // being written. The byte compare after it checks the content.
        waitFor(() -> local.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void chatConnectsAgainWhenMainScreenOpensAgain() throws Exception {
        int id = loggedIn(MOBILE, "abc123").getUserId();
        // Built by hand so its controller can pause, stop and destroy it. The server must see the
        // user go offline before the second start, or the final check could pass on the old
        // connection.
        ActivityController<MainFragActivity> first = Robolectric.buildActivity(MainFragActivity.class, new Intent()).setup();
        waitFor(() -> ChatFragment.isOnline);
        first.pause().stop().destroy();
        waitFor(() -> !server.isOnline(id));
        start(MainFragActivity.class, new Intent());
        waitFor(() -> server.isOnline(id));
    }

    @Test
    public void unreachableChatServerIsRetriedWithoutFreezingThenReported() throws Exception {
        loggedIn(MOBILE, "abc123");
        // With the server down, every chat connection attempt fails.
        server.shutdown();
        start(MainFragActivity.class, new Intent());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // each retry waits two seconds on the app's clock, not by holding the main thread
        assertEquals(1, ShadowToast.shownToastCount());
        // Each pass moves the clock two seconds and then looks for the failure dialog by its
        // message. The final count of 4 fixes how many times the failure is toasted before that
        // dialog appears.
        waitFor(() -> {
            advance(2000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "连接服务器失败".equals(String.valueOf(Shadows.shadowOf(dialog).getMessage()));
        });
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void slideIndicatorPositionsAndRefusesIndexPastCount() {
        View view = new View(app);
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
        SlideIndicator indicator = new SlideIndicator(app, view, 4, 40);
        assertEquals(10, indicator.spacing, 0.01);
        indicator.moveTo(1);
        assertEquals(-30, indicator.startX, 0.01);
        assertEquals(70, indicator.currentX, 0.01);
        // An index past the count throws, and currentX keeps the 70 that moveTo(1) gave it.
        assertThrows(RuntimeException.class, () -> indicator.moveTo(5));
        assertEquals(70, indicator.currentX, 0.01);
    }
}
