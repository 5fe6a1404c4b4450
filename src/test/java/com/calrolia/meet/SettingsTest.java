/*
 * Tests the profile editor and the settings screen against the server from MeetTestBase.
 * settings() signs in and opens the main screen, then waits for its chat tab to be online before
 * opening settings. This matters because signing out and withdrawing must close that main screen
 * as well. The session and main fields keep what settings() made, for the assertions. Dialogs are
 * answered through confirm, and the screen each action opens is read with nextStarted.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.Switch;

import app.meet.ui.ChatFragment;
import app.support.UserSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Editing the profile, and the settings screen. */
public class SettingsTest extends MeetTestBase {
    private static final String MOBILE = "13800000181";
    private UserSession session;
    private MainFragActivity main;

    /** The settings screen over the main screen, once its chat tab is online. */
    private SettingActivity settings() throws Exception {
        session = loggedIn(MOBILE, "abc123");
        main = start(MainFragActivity.class, new Intent());
        waitFor(() -> ChatFragment.isOnline);
        return start(SettingActivity.class, new Intent());
    }

    /** Clicks the positive button of the latest dialog. */
    private static void confirm() {
        // Robolectric keeps the latest dialog shown, so this presses whatever the action just
        // opened. Idling then runs the work the click handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertLogin(SettingActivity settings) {
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editedNicknameAndPickedAvatarAreSaved() throws Exception {
        loggedIn(MOBILE, "abc123");
        ModifyMeActivity modify = start(ModifyMeActivity.class, new Intent());
        ((EditText) modify.findViewById(R.id.modify_act_nickname_et)).setText("小明");
        // The icon click starts a picker for a result. Answering it with cropUri as the data makes
        // the activity start the crop step next.
        modify.findViewById(R.id.modify_me_icon_framelayout).performClick();
        IntentForResult pick = Shadows.shadowOf(modify).getNextStartedActivityForResult();
        Shadows.shadowOf(modify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(modify.cropUri));
        IntentForResult crop = Shadows.shadowOf(modify).getNextStartedActivityForResult();
        // The crop app's output is simulated by writing a real PNG at cropUri's path before the
        // crop is reported done, so the activity finds a decodable image there.
        File cropped = new File(modify.cropUri.getPath());
        cropped.getParentFile().mkdirs();
        Files.write(cropped.toPath(), picture());
        Shadows.shadowOf(modify).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        modify.findViewById(R.id.modify_me_submit).performClick();
        confirm();
        // The activity finishes once the save reply arrives. After that, the toast, the server's
        // user record and a new UserSession read from storage must all carry the new name.
        waitFor(modify::isFinishing);
        assertEquals("资料保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", server.user(MOBILE).nickname);
        assertEquals("小明", new UserSession(app).getUserName());
        // The server keeps uploads under image/ in its store dir. A width of 40 shows that the
        // avatar is the 40×30 picture written above.
        Bitmap avatar = BitmapFactory.decodeFile(new File(server.storeDir(), "image/" + server.user(MOBILE).avatar).getPath());
        assertEquals(40, avatar.getWidth());
    }

    @Test
    public void switchesPersist() throws Exception {
        loggedIn(MOBILE, "abc123");
        int[] switches = {R.id.setting_act_switch, R.id.setting_act_speeker_switch, R.id.setting_act_automeet_switch};
        SettingActivity settings = start(SettingActivity.class, new Intent());
        // The test needs each switch to be on at start, because one click each must store false.
        for (int id : switches) {
            settings.findViewById(id).performClick();
        }
        UserSession stored = new UserSession(app);
        // isAutoMeet defaults to true here, so a key that was never stored fails the check as
        // well.
        assertFalse(stored.isNotify() || stored.isSpeeker() || stored.prefs.getBoolean("isAutoMeet", true));
        // A new settings screen must read the stored values back and show all three switches
        // unchecked.
        SettingActivity again = start(SettingActivity.class, new Intent());
        for (int id : switches) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void signingOutClearsSession() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.seting_act_signoutb).performClick();
        confirm();
        // The session object the test holds must report the cleared token and user id, and islogin
        // must be false.
        assertEquals("", session.getToken());
        assertEquals(0, session.getUserId());
        assertFalse(session.prefs.getBoolean("islogin", false));
        assertLogin(settings);
        // main must finish too, which is why settings() opened it first.
        assertTrue(settings.isFinishing() && main.isFinishing());
    }

    @Test
    public void withdrawingDeletesAccount() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_act_withdraw_RelativeLayout).performClick();
        confirm();
        // The account is removed by a server call, so the test waits for the success dialog's text
        // instead of sleeping a fixed time. By then the user is gone and the token is cleared,
        // before the dialog is confirmed.
        waitFor(() -> "注销成功，感谢您的使用".equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(server.user(MOBILE));
        assertEquals("", session.getToken());
        // Confirming the success dialog is what leads to the login screen.
        confirm();
        assertLogin(settings);
        assertTrue(main.isFinishing());
    }
}
