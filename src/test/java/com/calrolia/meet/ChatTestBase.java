/*
 * Sets up a two-user chat before every test. The app's user is logged in and MainFragActivity runs
 * with its chat fragment connected. A second user is signed up, given a fixed profile over HTTP
 * and connected through its own OkHttp WebSocket, which the test drives. Events the partner
 * receives are queued by the socket thread, and received takes out the first one of a given type,
 * so each event can be taken only once. closeChat waits until the server sees both users offline.
 */
package com.calrolia.meet;

import android.content.Intent;

import app.meet.ui.ChatFragment;
import app.support.UserSession;
import app.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * The app's user logged in on MainFragActivity (chat tab connected), and a partner user driven by the test
 * through its own WebSocket, with the profile nickname "小红", signature "你好呀", age "20", sex 2, address "北京".
 */
public abstract class ChatTestBase extends MeetTestBase {
    protected UserSession session;
    protected int myId;
    protected MainFragActivity main;
    protected ChatFragment chat;
    protected int partnerId;
    protected String partnerToken;
    protected WebSocket partner;
    /**
     * Filled on OkHttp's socket thread and read by the waiting test thread, so every access locks
     * the list.
     */
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void startChat() throws Exception {
        session = loggedIn("13900000001", "abc123");
        myId = session.getUserId();
        // The data object of the sign-up reply carries the partner's id and token.
        JSONObject login = signUp("13900000002", "abc123").getJSONObject("data");
        partnerId = login.getInt("id");
        partnerToken = login.getString("token");
        JSONObject profile = new JSONObject().put("nickname", "小红").put("signature", "你好呀").put("age", "20").put("sex", 2);
        HttpUtil.updateUser(API + "user", partnerToken, profile, "UTF-8");
        // The partner connects with its token and id as headers, and its address is the location
        // the app later shows.
        Request request = new Request.Builder().url("https://www.chatservice.example:6688/server?address=北京")
                .addHeader("Auth-Token", partnerToken).addHeader("UID", partnerId + "").build();
        partner = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                synchronized (events) {
                    try {
                        events.add(new JSONObject(text));
                    } catch (JSONException e) {
                        // A frame that is not JSON becomes an unchecked exception instead of being
                        // skipped.
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
        // Takes the partner's first type 1 event before the app is started.
        received(1);
        main = start(MainFragActivity.class, new Intent());
        chat = main.chatFragment;
        // The app's socket counts as connected once the server lists the user online.
        waitFor(() -> server.isOnline(myId));
    }

    @After
    public void closeChat() {
        // Only sockets the server still sees online are closed; for example, a partner socket a
        // test has already closed is left alone.
        if (chat != null && chat.socket != null && server.isOnline(myId)) {
            chat.socket.close(1000, null);
            waitFor(() -> !server.isOnline(myId));
        }
        if (partner != null && server.isOnline(partnerId)) {
            partner.close(1000, null);
            waitFor(() -> !server.isOnline(partnerId));
        }
    }

    /** Waits (running the app's main looper) for the partner to receive an event of this type, and takes it. */
    protected JSONObject received(int eventType) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (events) {
                for (JSONObject event : events) {
                    // Events without event_type read as -1.
                    if (event.optInt("event_type", -1) == eventType) {
                        // The loop returns right after the removal, so the iterator never moves on
                        // over the changed list.
                        events.remove(event);
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Sends a JSON event from the partner. */
    protected void send(JSONObject json) {
        partner.send(json.toString());
    }

    /** Sends the app's user a message from the partner (content_type 0 text, 1 voice, 2 image). */
    protected void sendMessage(int contentType, String content, double contentLong) throws Exception {
        send(new JSONObject().put("event_type", 0).put("uid", partnerId).put("did", myId)
                .put("content_type", contentType).put("content", content).put("content_long", contentLong));
    }

    /** Pairs the app with the partner and waits until the app has loaded the partner's profile. */
    protected void match() throws Exception {
        // Event type 3 from the partner asks for a match, and the partner then receives type 4.
        // The app counts as matched once the static chatting flag is set and its progress dialog
        // is gone.
        send(new JSONObject().put("uid", partnerId).put("event_type", 3));
        received(4);
        waitFor(() -> ChatFragment.chatting && !ChatFragment.progressDialog.isShowing());
    }
}
