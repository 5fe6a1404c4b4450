/*
 * Drives the chat tab from the partner's socket, covering several flows. Matching shows the
 * partner's profile, and text goes both ways with face labels drawn as images. Switching partners,
 * the partner leaving, nobody being online and being complained about each end in their own
 * dialog, and a message sent while the chat tab is hidden posts a notification. The dialog helpers
 * always act on the latest AlertDialog, so each step must wait for, or click, the dialog the
 * previous step opened.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.support.FaceData;
import app.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The chat tab against the partner's socket; and FaceData's face labels. */
public class ChatTest extends ChatTestBase {

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null", so a waiting check keeps
        // failing instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, so the next dialog is already up when a test reads it.
        ShadowLooper.idleMainLooper();
    }

    private void complainAboutMe() throws Exception {
        // Sent with the partner's token: the partner files a kind 2 complaint that names this user
        // as cid.
        JSONObject body = new JSONObject().put("uid", partnerId).put("kind", 2).put("cid", myId).put("cname", "me");
        HttpUtil.postJsonWithToken(API + "addcomplain", partnerToken, body, "UTF-8");
    }

    /** The resource ids of the faces shown in text, as ChatAdapter matches them. */
    private List<Integer> faces(String text) {
        // The pattern tries #100 first, then two digits, then a single digit from 1 to 9; so #12
        // is face 12 rather than face 1, and #0 matches nothing.
        Spanned shown = FaceData.replaceFaces(app, text, "#100|#[0-9][0-9]|#[1-9]");
        List<Integer> ids = new ArrayList<>();
        for (ImageSpan span : shown.getSpans(0, shown.length(), ImageSpan.class)) {
            // Each span must cover the whole label; for example, all four characters of #100.
            assertEquals(text.length(), shown.getSpanEnd(span) - shown.getSpanStart(span));
            ids.add(shadowOf(span.getDrawable()).getCreatedFromResId());
        }
        return ids;
    }

    @Test
    public void matchShowsPartnerProfile() throws Exception {
        match();
        // The server also records the pairing.
        assertEquals(partnerId, server.partnerOf(myId));
        assertEquals("小红", text(R.id.ChatMateNameT));
        assertEquals("你好呀", text(R.id.home_signature));
        assertEquals("20", text(R.id.home_age_tv));
        assertEquals("北京", text(R.id.locationTV));
        ImageView sex = main.findViewById(R.id.home_sex_pic);
        // Sex 2 shows the girl picture.
        assertEquals(R.drawable.girl, shadowOf(sex.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void textReachesPartnerAndFaceIsShown() throws Exception {
        match();
        ((EditText) main.findViewById(R.id.et_inputet)).setText("你好");
        main.findViewById(R.id.btn_send).performClick();
        assertEquals("你好", received(0).getString("content"));
        // Sends face label #12 as a text message, which should be drawn as f012.
        sendMessage(0, "#12", 0);
        ListView list = main.findViewById(R.id.chatlistview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.left_text_content);
        // The face covers the first three characters, #12.
        ImageSpan[] spans = ((Spanned) row.getText()).getSpans(0, 3, ImageSpan.class);
        assertEquals(R.drawable.f012, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changePartnerLeavingAndNobodyOnlineEachShowTheirDialog() throws Exception {
        // Advances a second at a time until the app toasts that nobody is online.
        waitFor(() -> {
            advance(1000);
            return "抱歉这会儿线上没人".equals(ShadowToast.getTextOfLatestToast());
        });
        match();
        main.findViewById(R.id.changeBtn).performClick();
        assertEquals("正在对话中，确定换人吗？", message(dialog()));
        confirm();
        // Confirming the change sends the partner an event of type 5.
        received(5);
        match();
        // Closing the partner's socket with code 1000 makes the app show the partner-ended dialog.
        partner.close(1000, null);
        waitFor(() -> dialog().isShowing() && message(dialog()).equals("抱歉对方结束了对话"));
    }

    @Test
    public void complainingAndBeingComplainedAbout() throws Exception {
        match();
        // Complaining asks for confirmation and then shows a list of reasons. Item 3 is stored as
        // kind 4, so the kind is the item index plus one.
        main.findViewById(R.id.complainBtn).performClick();
        confirm();
        shadowOf(dialog()).clickOnItem(3);
        confirm();
        waitFor(() -> message(dialog()).startsWith("投诉成功"));
        // The negative button closes the success dialog, so the second complaint starts from the
        // chat screen.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main.findViewById(R.id.complainBtn).performClick();
        // Confirming twice takes the default reason, stored as kind 1.
        confirm();
        confirm();
        waitFor(() -> server.complaints().size() == 2);
        assertEquals(partnerId, server.complaints().get(0).getInt("cid"));
        assertEquals(4, server.complaints().get(0).getInt("kind"));
        assertEquals(1, server.complaints().get(1).getInt("kind"));
        // Each complaint against this user is pushed to the app. The first shows the one-complaint
        // notice and the third shows the three-complaints notice; confirming that notice logs out
        // to LoginActivity and resets the user id to 0.
        complainAboutMe();
        waitFor(() -> message(dialog()).contains("您被投诉一次"));
        complainAboutMe();
        complainAboutMe();
        waitFor(() -> message(dialog()).contains("被投诉了三次"));
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(0, session.getUserId());
    }

    @Test
    public void messageWhileChatHiddenPostsNotification() throws Exception {
        match();
        // Switching to the me tab hides the chat fragment, so the next message becomes a
        // notification.
        main.findViewById(R.id.radio_button_me).performClick();
        waitFor(() -> chat.isHidden());
        sendMessage(0, "在吗", 0);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 1);
        assertEquals("在吗", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void faceLabels() {
        assertEquals(List.of(R.drawable.f100), faces("#100"));
        assertEquals(List.of(R.drawable.f012), faces("#12"));
        // #0 has no face, because the single-digit branch starts at 1.
        assertTrue(faces("#0").isEmpty());
    }
}
