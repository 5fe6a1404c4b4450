/*
 * Checks the feedback form's validation and submission against the stub server, and that the
 * privacy screen's WebView loads the server's privacy page.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The feedback form and the privacy screen. */
public class FeedbackTest extends MeetTestBase {

    private static void type(FeedBackActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void emptyTitleIsRefusedAndFullFormReachesServer() throws Exception {
        loggedIn("13800000015", "abc123");
        FeedBackActivity a = start(FeedBackActivity.class, new Intent());
        a.findViewById(R.id.feedback_submit).performClick();
        // Submitting with every field empty is refused at once with the missing-title toast,
        // before any dialog.
        assertEquals("请填写意见主题", ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_feed_title, "卡顿");
        type(a, R.id.et_feed_contact, "13800000015");
        type(a, R.id.et_feed_content, "匹配很慢");
        ((Spinner) a.findViewById(R.id.feedback_spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.feedback_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The form finishes once the server has accepted the feedback, and then toasts its thanks.
        waitFor(a::isFinishing);
        assertEquals("您的反馈已接收，非常感谢", ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.feedback().get(0);
        assertEquals("卡顿", sent.getString("title"));
        assertEquals("13800000015", sent.getString("contact"));
        assertEquals("匹配很慢", sent.getString("content"));
        assertEquals(3, sent.getInt("kind"));
        // Exactly one entry shows the refused first attempt sent nothing.
        assertEquals(1, server.feedback().size());
    }

    @Test
    public void privacyScreenLoadsPrivacyUrl() {
        PrivacyActivity a = start(PrivacyActivity.class, new Intent());
        WebView web = a.findViewById(R.id.privacy_webview);
        assertEquals("https://www.server.example:6688/api/privacy", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
