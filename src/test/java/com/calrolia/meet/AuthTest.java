/*
 * Drives the login, sign-up and password-reset screens under Robolectric against the stub
 * MeetServer. Each test checks what the screens show, meaning the latest toast and the next
 * started activity, and also what the server ends up holding: users, tokens, passwords and profile
 * fields. logIn starts a fresh LoginActivity on every call, so each attempt's started intent is
 * read from its own activity. The reset tests move the server clock three minutes forward between
 * sign-up and asking for a new code. The last three tests call HttpUtil and UserSession directly,
 * with no screen.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import app.stub.server.MeetServer;
import app.support.UserSession;
import app.util.HttpUtil;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, reset the password; and the rules they rest on. */
public class AuthTest extends MeetTestBase {
    /**
     * One phone number shared by the tests; it starts with 1 and has eleven digits, so it passes
     * HttpUtil.isValidPhone.
     */
    private static final String M = "13800000011";
    /**
     * The server's wrong-credentials toast, expected both for a wrong password and for the old
     * password after a reset.
     */
    private static final String WRONG = "用户不存在或密码不正确";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void waitToast(String text) {
        // Only the latest toast is compared, so a matching toast that a later one replaced is
        // never seen.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String screen(Intent intent) {
        // Reads the target class of an explicit intent; an intent without a component would throw
        // here.
        return intent.getComponent().getClassName();
    }

    /** Clicks the get-code button and waits until the code has come and the countdown runs. */
    private static void getCode(Activity a, int id) {
        click(a, id);
        Button button = a.findViewById(id);
        // The countdown suffix on the label shows the request succeeded and the timer started, so
        // the server already holds a code to read.
        waitFor(() -> button.getText().toString().endsWith("秒后重发"));
    }

    private static LoginActivity logIn(String mobile, String password) {
        // A fresh LoginActivity per attempt keeps each attempt's started intent apart from earlier
        // ones.
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_user_name, mobile);
        type(login, R.id.et_psw, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void logInReachesMainWithSessionAndWrongPasswordIsToasted() throws Exception {
        signUp(M, "abc123");
        MeetServer.User user = server.user(M);
        // The nickname is set on the server's record before logging in, so the login reply must
        // carry it into the session's user name.
        user.nickname = "Tom";
        LoginActivity wrong = logIn(M, "abc124");
        waitToast(WRONG);
        // A wrong password must start no screen.
        assertNull(Shadows.shadowOf(wrong).getNextStartedActivity());
        assertEquals(MainFragActivity.class.getName(), screen(nextStarted(logIn(M, "abc123"))));
        // A second UserSession over the same app reads back what the login stored, not what the
        // login screen holds.
        UserSession session = new UserSession(app);
        assertEquals(user.id, session.getUserId());
        assertEquals(user.token, session.getToken());
        assertEquals("Tom", session.getUserName());
    }

    @Test
    public void badPhoneIsRefusedBeforeAnyRequest() throws Exception {
        // The number starts with 2, which isValidPhone refuses; the user is still created on the
        // server, so a login would succeed if it were sent.
        signUp("23800000011", "abc123");
        String token = server.user("23800000011").token;
        LoginActivity login = logIn("23800000011", "abc123");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // Gives any request, if one were sent, time to reach the server; a login that did arrive
        // would replace the stored token, as leavingLoginBeforeTheReplyComesIsHarmless relies on.
        Thread.sleep(500);
        assertEquals(token, server.user("23800000011").token);
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpThenImproveFilesSavesProfileAndReachesMain() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.radio_button_signup);
        type(login, R.id.et_user_name_signup, M);
        getCode(login, R.id.login_signup_getmsgbtn);
        type(login, R.id.et_psw_signup, "abc123");
        type(login, R.id.et_psw_again_signup, "abc123");
        // the code proves the phone only at the server: a wrong one is refused there
        type(login, R.id.et_rsw_signup, server.smsCode(M).equals("100000") ? "100001" : "100000");
        click(login, R.id.btn_register_signup);
        waitToast("您输入的短信验证码有误");
        // No user exists after the refused attempt, so the server created nothing on a bad code.
        assertNull(server.user(M));
        type(login, R.id.et_rsw_signup, server.smsCode(M));
        click(login, R.id.btn_register_signup);
        Intent next = nextStarted(login);
        assertEquals(ImproveFilesActivity.class.getName(), screen(next));

        // The started intent is replayed into a real ImproveFilesActivity, carrying whatever
        // extras sign-up put in it.
        ImproveFilesActivity files = start(ImproveFilesActivity.class, next);
        // Boy is preselected, so the click on girl below is what sets sex to 2.
        assertTrue(((RadioButton) files.findViewById(R.id.boy)).isChecked());
        type(files, R.id.improve_files_nickname, "Amy");
        type(files, R.id.improve_files_signature, "hello");
        type(files, R.id.improve_files_age, "23");
        click(files, R.id.girl);
        // A raw ACTION_UP touch at (0,0) drives the OK view, which opens a confirmation dialog;
        // that dialog's positive button sends the profile.
        files.findViewById(R.id.improve_files_ok)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainFragActivity.class.getName(), screen(nextStarted(files)));
        MeetServer.User user = server.user(M);
        assertEquals("Amy", user.nickname);
        // Girl is stored as sex 2, and age stays the string "23".
        assertEquals(2, user.sex);
        assertEquals("23", user.age);
        assertEquals("hello", user.signature);
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        signUp(M, "abc123");
        // Moves the server clock three minutes past sign-up before a new code is requested.
        server.passTime(3 * 60 * 1000L);
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.bt_find_psw);
        // The forgot-password button starts the first reset step; each step's intent is rebuilt
        // into a real activity, here and below.
        ModifyPwdFirstActivity first = start(ModifyPwdFirstActivity.class, nextStarted(login));
        type(first, R.id.modify_psw_first_et_phone, M);
        getCode(first, R.id.modify_psw_getmsgbtn);
        type(first, R.id.modify_psw_et_rsw, server.smsCode(M));
        click(first, R.id.modify_psw_first_btn_next);
        ModifyPwdSecondActivity second = start(ModifyPwdSecondActivity.class, nextStarted(first));
        type(second, R.id.modify_psw_s_et_psw, "xyz789");
        type(second, R.id.modify_psw_s_et_psw_again, "xyz789");
        click(second, R.id.modify_psw_s_btn_commit);
        waitToast("密码修改成功，请重新登录");
        // Both reset steps finish on success, so neither stays behind the login screen.
        assertTrue(first.isFinishing() && second.isFinishing());
        logIn(M, "abc123");
        waitToast(WRONG);
        assertEquals(MainFragActivity.class.getName(), screen(nextStarted(logIn(M, "xyz789"))));
    }

    @Test
    public void resetFromSettingsWithoutMainScreenChecksCodeAtServerAndLeadsToLogin() throws Exception {
        // Here the reset starts from settings with a logged-in session and no MainFragActivity,
        // and success must lead to LoginActivity.
        loggedIn(M, "abc123");
        server.passTime(3 * 60 * 1000L);
        SettingActivity settings = start(SettingActivity.class, new Intent());
        click(settings, R.id.setting_act_changepassword_RelativeLayout);
        ModifyPwdFirstActivity first = start(ModifyPwdFirstActivity.class, nextStarted(settings));
        type(first, R.id.modify_psw_first_et_phone, M);
        getCode(first, R.id.modify_psw_getmsgbtn);
        String code = server.smsCode(M);
        // The first pass types a surely wrong code, whichever of 100000 and 100001 differs from
        // the real one, and the second pass types the real code. The first step accepts both, so
        // the check happens only when the second step commits.
        for (String typed : new String[]{code.equals("100000") ? "100001" : "100000", code}) {
            type(first, R.id.modify_psw_et_rsw, typed);
            click(first, R.id.modify_psw_first_btn_next);
            ModifyPwdSecondActivity second = start(ModifyPwdSecondActivity.class, nextStarted(first));
            type(second, R.id.modify_psw_s_et_psw, "xyz789");
            type(second, R.id.modify_psw_s_et_psw_again, "xyz789");
            click(second, R.id.modify_psw_s_btn_commit);
            if (typed.equals(code)) {
                waitToast("密码修改成功，请重新登录");
                assertEquals(LoginActivity.class.getName(), screen(nextStarted(second)));
            } else {
                waitToast("wrong SMS code");
                // After the refused code, the stored password is still the old one.
                assertEquals("abc123", server.user(M).password);
            }
        }
        assertEquals("xyz789", server.user(M).password);
        // Success also finishes the settings screen that started the reset.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void leavingLoginBeforeTheReplyComesIsHarmless() throws Exception {
        signUp(M, "abc123");
        String token = server.user(M).token;
        // Built with a controller rather than start, so the test can pause, stop and destroy the
        // activity itself.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity login = controller.get();
        type(login, R.id.et_user_name, M);
        type(login, R.id.et_psw, "abc123");
        click(login, R.id.btn_login);
        // The login screen is destroyed while its request is still in flight.
        controller.pause().stop().destroy();
        // The server replacing the token shows the request arrived and was answered.
        waitFor(() -> !token.equals(server.user(M).token));
        // The pause lets the reply reach the client, and idling the main looper runs any callback
        // it posted; the destroyed screen must still start nothing.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void validPhone() {
        // Eleven digits starting with 1 pass; a wrong first digit, ten or twelve digits, or a
        // letter fail.
        assertTrue(HttpUtil.isValidPhone("13800000000"));
        assertFalse(HttpUtil.isValidPhone("23800000000"));
        assertFalse(HttpUtil.isValidPhone("1380000000"));
        assertFalse(HttpUtil.isValidPhone("138000000000"));
        assertFalse(HttpUtil.isValidPhone("1380000000a"));
    }

    @Test
    public void validPassword() {
        // 6 to 16 characters are accepted, with a letter first and both letters and digits
        // present. Lengths 5 and 17 fail, and so do a leading digit, a leading underscore, all
        // letters or all digits.
        assertTrue(HttpUtil.isValidPassword("abc123"));
        assertTrue(HttpUtil.isValidPassword("abcdefghij123456"));
        assertFalse(HttpUtil.isValidPassword("abc12"));
        assertFalse(HttpUtil.isValidPassword("abcdefghij1234567"));
        assertFalse(HttpUtil.isValidPassword("1abcde"));
        assertFalse(HttpUtil.isValidPassword("abcdef"));
        assertFalse(HttpUtil.isValidPassword("123456"));
        assertFalse(HttpUtil.isValidPassword("_12345"));
    }

    @Test
    public void refusedLoginRecordsLoggedOutAndKeepsStoredId() throws Exception {
        UserSession session = loggedIn(M, "abc123");
        assertTrue(session.isLogin);
        // Posts a wrong password straight to the login endpoint, bypassing the screen, and feeds
        // the refusal to a second UserSession.
        JSONObject body = new JSONObject().put("mobile", M).put("password", "abc124");
        new UserSession(app).loadLoginResponse(HttpUtil.postJson(API + "login", body, "UTF-8"));
        // The refusal sets islogin to false in the preferences the first session reads, yet the
        // stored user id survives.
        assertFalse(session.prefs.getBoolean("islogin", true));
        assertEquals(server.user(M).id, session.getUserId());
    }
}
