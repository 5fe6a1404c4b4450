/*
 * Base class for the Robolectric tests. Before each test it starts a fresh MeetServer and caches
 * the Application. After each test it shuts the server down and clears the static fields that
 * activities and ChatFragment keep, so one test's screens and chat state don't leak into the next.
 * The helpers drive the app from the test thread: waitFor polls in real time while draining the
 * main looper so background replies get posted, and advance moves the looper clock for timers.
 * signUp and loggedIn reach the server over HTTP before any screen is started.
 */
package com.calrolia.meet;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.meet.ui.ChatFragment;
import app.stub.server.MeetServer;
import app.support.UserSession;
import app.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stand-in server for each test and waits for the app's threads through the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeetTestBase {
    public static final String API = "https://api.service.example:6688/api/";
    protected MeetServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = MeetServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.shutdown();
        // Statics outlive a test in the same JVM. Without these resets, a later test could see the
        // previous main screen instance or an online chat flag, and then wait on or pass for the
        // wrong reason.
        MainFragActivity.instance = null;
        SettingActivity.instance = null;
        ChatFragment.chatting = false;
        ChatFragment.isOnline = false;
        ChatFragment.isConnecting = false;
    }

    /** Lets background threads answer and runs what they post, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, not looper time. A condition that depends on timers
        // must call advance inside the supplier itself, as StartTest and MainTest do.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                // The sleep comes first so background threads have time to post; idling then runs
                // those posts on the main looper before the condition is checked again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the app's clock on, running the timers that fall due. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits until the activity starts another one and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it popped. getNextStartedActivity removes the
        // intent from the queue, so calling it again after the wait would return the next one
        // instead.
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs a user up through the server's REST API, as SignUpFragment does. */
    public JSONObject signUp(String mobile, String password) throws Exception {
        // A code is requested first so the server holds one for this number. smsCode reads that
        // code back, and register takes it as an integer.
        JSONObject sms = new JSONObject().put("mobile", mobile).put("sms_tpye", 1);
        HttpUtil.postJson(API + "send_sms_code", sms, "UTF-8");
        JSONObject body = new JSONObject().put("mobile", mobile).put("password", password)
                .put("re_password", password).put("sms_code", Integer.parseInt(server.smsCode(mobile)));
        return new JSONObject(HttpUtil.postJson(API + "register", body, "UTF-8"));
    }

    /** Signs a user up and stores the login reply in the app's session, as LoginFragment does. */
    public UserSession loggedIn(String mobile, String password) throws Exception {
        signUp(mobile, password);
        JSONObject body = new JSONObject().put("mobile", mobile).put("password", password);
        // The login reply is kept through UserSession. Returning the session gives tests its prefs
        // and editor, so they can adjust the stored state before starting a screen.
        return new UserSession(app, HttpUtil.postJson(API + "login", body, "UTF-8"));
    }

    /** A real 40×30 PNG, as a picked picture (decodable under NATIVE graphics). */
    public static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality hint, so 100 changes nothing here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already showing. Tests that must later pause or destroy an activity build the controller
        // themselves.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
