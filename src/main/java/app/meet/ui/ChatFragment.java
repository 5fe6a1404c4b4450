/*
 * Runs a one-to-one random chat screen: it opens a WebSocket to the chat server, asks it for a
 * partner, exchanges text, voice and image messages as JSON, and shows the partner's profile.
 * Socket callbacks and the complaint thread do not touch views themselves; they post a Message to
 * handler, whose what code picks the branch (1 raw server JSON, 2 and 6 outgoing voice and image,
 * 3 downloaded media, 4 and 5 profile loaded, 7 complaint result, negative values for failures).
 * The static flags chatting, isOnline and isConnecting hold the connection and chat state, and
 * every path checks them before it connects, matches or sends. onActivityCreated has to run first,
 * because it binds the views, the session and the dialogs that later calls use, and then opens the
 * first connection.
 */
package app.meet.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import com.baidu.mobstat.StatService;
import com.calrolia.meet.ImageActivity;
import com.calrolia.meet.LoginActivity;
import com.calrolia.meet.MainFragActivity;
import com.calrolia.meet.R;
import com.calrolia.meet.selfview.audiorecord.AudioRecorderButton;

import app.chat.adapter.ChatAdapter;
import app.chat.adapter.FacePagerAdapter;
import app.meet.ui.chat.audio.AudioHelper;
import app.support.FaceData;
import app.support.KeyboardShower;
import app.support.Tally;
import app.support.UserSession;
import app.util.HttpUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Rebuilt on every connectSocket call, with 8-second connect, read and write timeouts.
     */
    public OkHttpClient httpClient = null;
    /**
     * The live connection. connectSocket cancels the previous socket before replacing it, and
     * every send path writes to whichever socket is current, so they rely on connectSocket having
     * run at least once.
     */
    public WebSocket socket = null;
    /**
     * Incremented after every notify call, so each incoming message gets its own id and appears as
     * a new notification instead of replacing the previous one. onResume and onHiddenChanged clear
     * them all at once.
     */
    public static int notificationId = 1;
    /**
     * Scratch object shared by the receive and send paths. Each branch assigns a fresh JSONObject
     * before filling it, so its contents only last until the next handler message or click.
     */
    public JSONObject pendingJson = null;
    public UserSession session = null;
    public TextView chatMateNameView = null;
    public TextView signatureView = null;
    public TextView ageView = null;
    public TextView addressView = null;
    public RelativeLayout addressLayout = null;
    public ImageView mainPicView = null;
    public Button fullscreenButton = null;
    public Button changeButton = null;
    public Button complainButton = null;
    public ImageView sendPicView = null;
    public ImageView sexIcon = null;
    public ImageView voiceToggle = null;
    public ImageView faceToggle = null;
    public AudioRecorderButton recorderButton = null;
    public Button sendButton = null;
    public ListView chatList = null;
    public EditText inputEdit = null;
    public ChatAdapter chatAdapter = null;
    /**
     * Static and recreated in onActivityCreated. showDialog cancels it on every call, so there is
     * a single spinner whose message is swapped between "connecting" and "searching".
     */
    public static ProgressDialog progressDialog = null;
    /**
     * Shared builder reused by dialog types 2, 3, 5, 7 and 8. A button or cancelable flag set by
     * one type stays on the builder until another type overwrites it. For example, type 7 sets its
     * negative button to null but keeps setCancelable(false) from an earlier type 2.
     */
    public static AlertDialog.Builder dialogBuilder = null;
    /**
     * True from the moment a partner is assigned until a match request, reset or end event. It
     * decides whether the change button asks for confirmation and whether complaints are offered.
     * It is static, so it outlives a fragment instance; onSaveInstanceState also stores it.
     */
    public static boolean chatting = false;
    /**
     * Set to true only by the server's event 1 or 7, not when the socket opens.
     */
    public static boolean isOnline = false;
    /**
     * Set by connectSocket and cleared by the failure branches, onDestroy and the
     * account-withdrawal dialog. Together with isOnline it keeps onActivityCreated, the retry
     * dialog and the delayed reconnect from opening a second socket.
     */
    public static boolean isConnecting = false;
    public View rootView = null;
    public boolean visible = false;// 页面是否可见
    /**
     * Counts failed connection attempts. The -1 branch retries while the value is at most 3 and
     * increments it each time. Starting from 1, that gives three automatic reconnects (values 1,
     * 2, 3), and the fourth failure (value 4) shows the retry dialog. Event 1 or 7 resets it to 1.
     */
    public int retryCount = 1;
    /**
     * avatarPath and hasAvatar must both be set for the what 4/5 branch to load the cached partner
     * picture; otherwise that branch shows the default image.
     */
    public static String avatarPath = "";
    public static boolean hasAvatar = false;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public LinearLayout rootLayout = null;
    public RelativeLayout homeLayout = null;// 聊天界面总布局
    public RelativeLayout faceDeleteView = null;
    public LinearLayout faceContainer = null;
    public ViewPager facePager = null;
    /**
     * Ten-second match timeout. It is started when a match reply carries fid 0 and cancelled by
     * event 4; the tick is unused. onFinish only acts if no chat has started by then.
     */
    public CountDownTimer timeoutTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (!chatting) {
                // Lets the user dismiss the still-showing searching spinner with back, since
                // resetChat does not close it.
                progressDialog.setCancelable(true);
                resetChat(ChatFragment.this);
                Toast.makeText(getActivity(), "抱歉这会儿线上没人", Toast.LENGTH_LONG).show();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 页面已销毁后到达的消息不再处理
            if (getActivity() == null) {
                return;
            }
            // Only shows a toast; no state changes.
            if (msg.what == -3) {
                Toast.makeText(getActivity(), "抱歉，信息发送失败", Toast.LENGTH_SHORT).show();
            }
            // Unrecoverable failure from SocketListener.onFailure. It clears all connection flags,
            // tells the host it is logging out, clears the stored login flag, opens the login
            // screen and finishes the host activity.
            if (msg.what == -2) {
                chatting = false;
                isOnline = false;
                isConnecting = false;
                Toast.makeText(getActivity(), "服务器连接异常", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                MainFragActivity.getInstance().setLoggingOut(true);
                session.setLogin(false);// 登录状态置false
                getActivity().finish();
                return;
            }
            // Recoverable failure. The flags are cleared first so the delayed reconnect below
            // passes its own isOnline and isConnecting check.
            if (msg.what == -1) {
                isOnline = false;
                isConnecting = false;
                Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
                if (retryCount <= 3) {
                    if (!isOnline && !isConnecting) {
                        retryCount++;
                        // 两秒后重连，不阻塞主线程；页面已关闭或已连上则不连
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && !isOnline && !isConnecting) {
                                    connectSocket();
                                }
                            }
                        }, 2000);
                    }
                } else {
                    // Reached on the fourth consecutive failure. The retry dialog (type 1) hands
                    // any further attempts to the user.
                    if (!isOnline) {
                        showDialog(1);
                    }
                }
                return;
            }
            // Any JSONException, whether from a malformed server frame or a failed put, is printed
            // and the rest of that message is dropped.
            try {
                if (msg.what == 1) {
                    // msg.obj is the raw text frame forwarded by SocketListener.onMessage.
                    pendingJson = new JSONObject(msg.obj.toString());
                    int eventType = pendingJson.getInt("event_type");
                    // Event 1 means the server accepted the connection. The isAutoMeet preference,
                    // which defaults to true, decides whether a match request goes out immediately
                    // or the panel is just cleared.
                    if (eventType == 1) {
                        retryCount = 1;
                        isOnline = true;
                        chatting = false;
                        progressDialog.cancel();
                        session.autoMeet = session.prefs.getBoolean("isAutoMeet", true);
                        if (session.autoMeet) {
                            showDialog(4);
                            startMatch(ChatFragment.this);
                        } else {
                            resetChat(ChatFragment.this);
                        }
                    }
                    // Event 7 also confirms the connection. If chatting and fid is 0, the partner
                    // is gone and dialog 2 appears. A nonzero fid while the name label still shows
                    // the placeholder "此时" re-displays that partner; for example, fid 42 calls
                    // showPartner, which stores 42 as the session's userDid.
                    if (eventType == 7) {
                        retryCount = 1;
                        isOnline = true;
                        progressDialog.cancel();
                        if (chatting && pendingJson.getInt("fid") == 0) {
                            showDialog(2);
                            chatting = false;
                        } else {
                            if (chatMateNameView.getText().toString().equals("此时") && pendingJson.getInt("fid") != 0) {
                                showDialog(0);
                                showPartner(pendingJson);
                            }
                        }
                    }
                    // Events 5, 2 and 6 are all handled as the conversation ending. The chat flag
                    // clears and dialog type 2 offers a new match or a reset.
                    if (eventType == 5 || eventType == 2 || eventType == 6) {
                        chatting = false;
                        progressDialog.cancel();
                        showDialog(2);
                    }
                    // fid 0 means no partner yet, so the ten-second timer starts. A nonzero fid is
                    // shown at once, as in event 4.
                    if (eventType == 3) {
                        // 正在匹配
                        if (pendingJson.getInt("fid") == 0) {
                            chatting = false;
                            timeoutTimer.start();
                        } else {
                            showPartner(pendingJson);
                        }
                    }
                    // Cancelling the timer keeps its onFinish from firing later. That callback
                    // would skip anyway once showPartner sets chatting.
                    if (eventType == 4) {
                        // 匹配到人
                        timeoutTimer.cancel();
                        showPartner(pendingJson);
                    }
                    // content_type 0 is text, 1 voice and 2 image, matching what the send paths
                    // write; content_long carries the voice duration. Voice and image tallies
                    // return early and reach the list only through what 3 once downloadMedia
                    // finishes.
                    if (eventType == Tally.messageEventType) { // 消息
                        chatting = true;
                        Tally tally = new Tally();
                        tally.direction = Tally.receivedDirection;
                        tally.type = pendingJson.getInt("content_type");
                        tally.content = pendingJson.getString("content");
                        tally.duration = (float) pendingJson.getDouble("content_long");
                        if (tally.type == 1) {// voice
                            downloadMedia(tally);
                            return;
                        }
                        if (tally.type == 2) {// img
                            downloadMedia(tally);
                            return;
                        }
                        messages.add(tally);
                        chatAdapter.notifyDataSetChanged();
                        // Scrolls to the newly appended item. The same add, notify and select
                        // steps follow every append in this class.
                        chatList.setSelection(messages.size());
                        // 发送通知
                        if (!visible) {
                            showNotification(ChatFragment.this, "收到新的消息", tally.content);
                        }
                    }
                    // Events 8 and 9 only show the complaint warnings: dialog 9, and the
                    // account-withdrawal dialog 10.
                    if (eventType == 8) {
                        showDialog(9);
                    }
                    if (eventType == 9) {
                        showDialog(10);
                    }
                }
                // Outgoing voice message. msg.obj's string becomes the content, and voiceDuration,
                // which has to be set before this message is posted, becomes content_long. did is
                // the partner id stored by showPartner.
                if (msg.what == 2) {
                    pendingJson = new JSONObject();
                    pendingJson.put("event_type", Tally.messageEventType);
                    pendingJson.put("uid", session.getUserId());
                    pendingJson.put("did", session.getUserDid());
                    pendingJson.put("content_type", 1);
                    pendingJson.put("content", msg.obj.toString());
                    pendingJson.put("content_long", voiceDuration);
                    socket.send(pendingJson.toString());
                }
                // Media tally from DownloadCallback, whose content now holds the local file path.
                // The notification text names the media type instead of showing that path.
                if (msg.what == 3) {
                    messages.add((Tally) msg.obj);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                    if (!visible) {
                        if (((Tally) msg.obj).type == 1) {
                            showNotification(ChatFragment.this, "收到新的消息", "语音消息");
                        }
                        if (((Tally) msg.obj).type == 2) {
                            showNotification(ChatFragment.this, "收到新的消息", "图片消息");
                        }
                    }
                }
                // Profile results: 4 is success, while 5 applies whatever fields are set and then
                // warns with a toast. An empty name keeps the current label. Sex 1 and 2 pick the
                // icon and 0 hides it; any other value leaves the previous icon visible. An empty
                // age hides the age badge.
                if (msg.what == 4 || msg.what == 5) {
                    if (!partnerName.equals("")) {
                        chatMateNameView.setText(partnerName);
                    }
                    signatureView.setText(partnerSignature);
                    if (partnerSex == 1) {
                        sexIcon.setImageResource(R.drawable.boy);
                    }
                    if (partnerSex == 2) {
                        sexIcon.setImageResource(R.drawable.girl);
                    }
                    sexIcon.setVisibility(View.VISIBLE);
                    if (partnerSex == 0) {
                        sexIcon.setVisibility(View.INVISIBLE);
                    }
                    if (!partnerAge.equals("")) {
                        ageView.setText(partnerAge + "");
                        ageView.setVisibility(View.VISIBLE);
                    } else {
                        ageView.setVisibility(View.INVISIBLE);
                    }
                    // The picture is read from the fixed file ChatMateImg.jpg. If the file is
                    // missing, mainPicView keeps whatever it already showed. A read or decode
                    // exception falls back to the default image with 20 dp padding on each side.
                    if (!avatarPath.equals("") && hasAvatar) {
                        String path = Environment.getExternalStorageDirectory()
                                + "/Meet/IMG/ChatMateImg.jpg";
                        if (HttpUtil.fileExists(path)) {
                            File file = new File(path);
                            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(Uri.fromFile(file))) {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                mainPicView.setImageBitmap(bitmap);
                                mainPicView.setPadding(0, 0, 0, 0);
                            } catch (Exception e) {
                                mainPicView.setImageResource(R.drawable.img);
                                mainPicView.setPadding(HttpUtil.dpToPx(getActivity(), 20.0F), HttpUtil.dpToPx(getActivity(), 20.0F),
                                        HttpUtil.dpToPx(getActivity(), 20.0F), HttpUtil.dpToPx(getActivity(), 20.0F));
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mainPicView.setImageResource(R.drawable.img);
                        mainPicView.setPadding(HttpUtil.dpToPx(getActivity(), 20.0F), HttpUtil.dpToPx(getActivity(), 20.0F),
                                HttpUtil.dpToPx(getActivity(), 20.0F), HttpUtil.dpToPx(getActivity(), 20.0F));
                    }
                    // A new partner always starts with an empty list and a fresh adapter over the
                    // same messages list.
                    messages.clear();
                    chatList.setAdapter(chatAdapter = new ChatAdapter(getActivity(), messages));
                    // Hides the connecting or searching spinner if it is still up.
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    // Switches the host activity's tab highlight to the chat tab at index 0.
                    MainFragActivity.getInstance().highlightTab(0);
                    chatting = true;
                    if (msg.what == 5) {
                        Toast.makeText(getActivity(), "用户信息获取失败", Toast.LENGTH_SHORT).show();
                    }
                }
                // Outgoing image message: like what 2, but with content_type 2 and no content_long
                // field.
                if (msg.what == 6) {
                    pendingJson = new JSONObject();
                    pendingJson.put("event_type", Tally.messageEventType);
                    pendingJson.put("uid", session.getUserId());
                    pendingJson.put("did", session.getUserDid());
                    pendingJson.put("content_type", 2);
                    pendingJson.put("content", msg.obj.toString());
                    socket.send(pendingJson.toString());
                }
                // msg.obj is 0 for a 200 status, and -1 for any other status or an unparsable
                // reply, as produced by submitComplain.
                if (msg.what == 7) {
                    int result = (Integer) msg.obj;
                    if (result == -1) {
                        showDialogFor(ChatFragment.this, 8);// 错误
                    } else {
                        showDialogFor(ChatFragment.this, 7);//成功
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Backing list for chatAdapter. Every reset empties the screen by clearing this list and
     * creating a new adapter over it.
     */
    public List<Tally> messages = new ArrayList<>();
    /**
     * Read by the what 2 branch when the voice message JSON is built.
     */
    public float voiceDuration = 0.0f;
    public boolean faceShown = false;
    /**
     * Each holds the last background Runnable started of its kind. uploadTask is also reused for
     * downloads, so it only points at the most recent transfer.
     */
    public Runnable profileTask = null;
    public Runnable uploadTask = null;
    public Runnable complainTask = null;
    /**
     * Zero-based index of the reason chosen in dialog type 6; submitComplain receives it plus one.
     */
    public int complainReason = 0;//默认0
    /**
     * Partner profile fields read by the what 4/5 branch. "此时" is also the placeholder name that
     * clearChatState writes and the event 7 branch tests for.
     */
    public String partnerName = "此时";
    public String partnerSignature = "";
    public int partnerSex = 0;
    public String partnerAge = "";
    /**
     * Each call builds a new client, cancels any previous socket and opens a new one. The new
     * socket carries the token and user id as headers and the stored locality as the address query
     * value. The outcome arrives later through SocketListener, so a true return only means the
     * attempt started.
     */
    public final boolean connectSocket() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long timeout = 8;
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);
        httpClient = builder.build();
        if (socket != null) {
            socket.cancel();
        }
        Request.Builder requestBuilder = new Request.Builder();
        String token = session.getToken();
        requestBuilder.addHeader("Auth-Token", token);
        String uid = session.getUserId() + "";
        requestBuilder.addHeader("UID", uid);
        requestBuilder.url("https://www.chatservice.example:6688/server?address=" + session.getAddress());
        Request request = requestBuilder.build();
        if (httpClient == null) {
            Toast.makeText(getActivity(), "此时运行时需要联网权限，请开启", Toast.LENGTH_LONG).show();
            return false;
        }
        // Raised before the asynchronous open so that onActivityCreated, the retry dialog and the
        // delayed reconnect skip a second attempt while this one is pending.
        isConnecting = true;
        socket = httpClient.newWebSocket(request, new SocketListener());
        return true;
    }

    /**
     * Static entry points used from dialogs, listeners and the timer; each one forwards to the
     * matching instance method.
     */
    public static void startMatch(ChatFragment fragment) {
        fragment.requestMatch();
    }

    public static void showDialogFor(ChatFragment fragment, int type) {
        fragment.showDialog(type);
    }

    public static void resetChat(ChatFragment fragment) {
        fragment.clearChatState();
    }

    /**
     * Sends event 3 carrying only the user id; the handler's event 3 and 4 branches deal with the
     * reply. chatting is cleared first, so the change button stops asking for confirmation while
     * searching.
     */
    public final void requestMatch() {
        try {
            chatting = false;
            pendingJson = new JSONObject();
            pendingJson.put("uid", session.getUserId());
            pendingJson.put("event_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if a put failed, with whatever pendingJson holds at that point.
        socket.send(pendingJson.toString());
        inputEdit.setText("");
        HttpUtil.hideKeyboard(getActivity());
    }

    /**
     * Records json's fid as the session's userDid, which later becomes did on outgoing messages
     * and cid in complaints. It then re-enables the input controls that clearChatState disabled
     * and loads the profile on a new thread.
     */
    public final void showPartner(JSONObject json) {
        try {
            chatting = true;
            // getInt throws when fid is missing, so the catch leaves the controls disabled and no
            // profile load starts.
            session.userDid = json.getInt("fid");
            session.editor.putInt("userDid", session.userDid);
            session.editor.commit();
            addressView.setText(json.getString("m_address"));
            inputEdit.setEnabled(true);
            voiceToggle.setClickable(true);
            recorderButton.setEnabled(true);
            faceToggle.setClickable(true);
            sendPicView.setClickable(true);
            profileTask = new ProfileLoadTask(ChatFragment.this);
            new Thread(profileTask).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. reason is one-based (1 to 4 from dialog type 6), and the outcome
     * always returns to the handler as what 7.
     */
    public final void submitComplain(int reason) {
        complainTask = new Runnable() {
            @Override
            public void run() {
                // The report identifies the partner by the session's userDid and the current
                // partnerName.
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", session.getUserId());
                    json.put("kind", reason);
                    json.put("cid", session.getUserDid());
                    json.put("cname", partnerName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String result = HttpUtil.postJsonWithToken("https://www.chatservice.example:6688/api/addcomplain", session.getToken(), json, "UTF-8");
                System.out.println("投诉返回：" + result);
                Message message = new Message();
                message.what = 7;
                try {
                    // A reply that is not a JSON object also ends in -1 through the catch, so the
                    // failure dialog still appears.
                    JSONObject resJson = new JSONObject(result);
                    int status = resJson.getInt("status");
                    if (status == 200) {
                        message.obj = 0;
                    } else {
                        message.obj = -1;
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    message.obj = -1;
                    handler.sendMessage(message);
                }
            }
        };
        new Thread(complainTask).start();
    }

    /**
     * Returns the panel to the no-partner state: placeholder name, default picture, hidden sex and
     * age, an empty list and every input control disabled. The socket and the session's userDid
     * are left as they are.
     */
    public final void clearChatState() {
        chatting = false;
        addressView.setText("");
        chatMateNameView.setText("此时");
        mainPicView.setImageResource(R.drawable.img);
        sexIcon.setVisibility(View.INVISIBLE);
        signatureView.setText("");
        ageView.setVisibility(View.INVISIBLE);
        messages.clear();
        chatList.setAdapter(chatAdapter = new ChatAdapter(getActivity(), messages));
        inputEdit.setEnabled(false);
        voiceToggle.setClickable(false);
        recorderButton.setEnabled(false);
        sendButton.setVisibility(View.GONE);
        faceToggle.setClickable(false);
        sendPicView.setClickable(false);
    }

    /**
     * visible becomes true only when the host shows tab 0, and only then are pending notifications
     * cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 记录页面显示
        StatService.onPageStart(getContext(), "tab_home_frag");
        if (MainFragActivity.getInstance().currentTab == 0) {
            visible = true;
        }
        if (visible) {
            this.notificationManager.cancelAll();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;// 页面隐藏
    }
    /**
     * Closes with the normal-closure code 1000 and resets the static flags, so the next instance's
     * onActivityCreated connects again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        isConnecting = false;
        isOnline = false;
        socket.close(1000, "close frag");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;// 页面隐藏
        // 记录页面隐藏
        StatService.onPageEnd(getContext(), "tab_home_frag");
    }

    /**
     * Views are looked up through the activity rather than through rootView. The location comes
     * from the last known GPS fix, or else the network fix, reverse-geocoded to the first result's
     * locality. It becomes "未知" when the permission, the fix or the geocoder result is missing.
     * The connection starts only at the end, once the session and the dialogs exist.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The "meet_msg" channel must exist on Android 8 and later because showNotification posts
        // to that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("meet_msg", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            this.notificationManager.createNotificationChannel(channel);
        }
        pendingJson = new JSONObject();
        rootLayout = getActivity().findViewById(R.id.tab_home_all);
        rootLayout.setOnTouchListener(hideKeyboardListener);
        homeLayout = getActivity().findViewById(R.id.tab_home);
        homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSizeListener(this));
        chatMateNameView = getActivity().findViewById(R.id.ChatMateNameT);
        signatureView = getActivity().findViewById(R.id.home_signature);
        mainPicView = getActivity().findViewById(R.id.main_pic_iv);
        mainPicView.setOutlineProvider(new ImageOutlineProvider(this));
        mainPicView.setClipToOutline(true);
        sexIcon = getActivity().findViewById(R.id.home_sex_pic);
        fullscreenButton = getActivity().findViewById(R.id.fullscreenB);
        fullscreenButton.setOnClickListener(new ChatClickListener());
        changeButton = getActivity().findViewById(R.id.changeBtn);
        changeButton.setOnClickListener(new ChatClickListener());
        complainButton = getActivity().findViewById(R.id.complainBtn);
        complainButton.setOnClickListener(new ChatClickListener());
        addressView = getActivity().findViewById(R.id.locationTV);
        addressLayout = getActivity().findViewById(R.id.locationLY);
        ageView = getActivity().findViewById(R.id.home_age_tv);
        ageView.setOutlineProvider(new TextOutlineProvider(this));
        ageView.setClipToOutline(true);
        voiceToggle = getActivity().findViewById(R.id.iv_choice);
        voiceToggle.setOnClickListener(new ChatClickListener());
        voiceToggle.setClickable(true);
        recorderButton = getActivity().findViewById(R.id.id_recorder_button);
        recorderButton.setAudioFinishRecorderListener(new RecordListener(this));
        sendButton = getActivity().findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new ChatClickListener());
        sendPicView = getActivity().findViewById(R.id.send_pic_iv);
        sendPicView.setOnClickListener(new ChatClickListener());
        inputEdit = getActivity().findViewById(R.id.et_inputet);
        inputEdit.setClickable(true);
        inputEdit.setOnClickListener(new ChatClickListener());
        inputEdit.addTextChangedListener(new InputVisibilityWatcher(this));
        faceContainer = getActivity().findViewById(R.id.tab_home_inlcude_ly);
        faceToggle = getActivity().findViewById(R.id.choose_face_b);
        faceToggle.setOnClickListener(new ChatClickListener());
        facePager = getActivity().findViewById(R.id.vp_face);
        facePager.setAdapter(new FacePagerAdapter(getActivity(), inputEdit));
        faceDeleteView = getActivity().findViewById(R.id.iv_face_delete);
        faceDeleteView.setOnTouchListener(new FaceData.FaceDeleteTouchListener(getActivity(), inputEdit));
        chatAdapter = new ChatAdapter(getActivity(), messages);
        chatList = getActivity().findViewById(R.id.chatlistview);
        chatList.setAdapter(chatAdapter);
        chatList.setOnTouchListener(hideKeyboardListener);
        // Created only here, after the views. connectSocket and the handler branches read it, so
        // they cannot run before this method.
        session = new UserSession(getActivity());
        // 获取当前位置
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        String locality;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            List<Address> addresses = null;
            if (lastKnownLocation != null) {
                try {
                    addresses = new Geocoder(getActivity(), Locale.getDefault())
                            .getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
                    for (int index = 0; index < addresses.size(); index++) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (addresses != null && addresses.size() != 0) {
                    locality = addresses.get(0).getLocality();
                } else {
                    locality = "未知";
                }
            } else {
                locality = "未知";
            }
        } else {
            locality = "未知";
        }
        // Kept both in memory and in preferences; connectSocket reads it through
        // session.getAddress().
        session.address = locality;
        session.editor.putString("address", locality);
        session.editor.commit();
        // 加载提示框
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setIcon(R.drawable.logo);
        dialogBuilder.setTitle("此时");
        // 初始化AudioHelper
        Activity activity = getActivity();
        AudioHelper.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioHelper.userSession = new UserSession(activity);
        // Chooses speaker or earpiece output from the stored setting before any voice message
        // plays.
        if (session.isSpeeker()) {
            AudioHelper.setSpeakerMode();
        } else {
            AudioHelper.setEarpieceMode();
        }
        // 未连接则尝试连接
        if (!isConnecting && !isOnline) {
            // The flags are static, so a recreated fragment skips this while a connection is
            // already flagged as pending or online.
            showDialog(0);
            connectSocket();
        }
    }

    /**
     * Saves chatting so that onCreateView can restore it after the process is recreated and the
     * static flag starts at false again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isChatting", chatting);
    }

    /**
     * Creates the voice and image directories every time a view is requested.
     */
    @SuppressLint("SdCardPath")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String mediaDir = Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS";
        //创建文件夹
        HttpUtil.createDir(mediaDir);
        String imgDir = Environment.getExternalStorageDirectory() + "/Meet/IMG";
        HttpUtil.createDir(imgDir);
        // The root view is inflated once and reused. It is detached from its old parent first,
        // because a view can have only one parent.
        if (rootView != null) {// 复用已创建的rootView
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.tab_home, null);
        }
        if (savedInstanceState != null) {
            chatting = savedInstanceState.getBoolean("isChatting");
        }
        return rootView;
    }

    /**
     * Shared by the outer layout and the chat list. It returns false so the touched view still
     * handles the event; for example, the list keeps scrolling.
     */
    public View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 按下时如果在键盘外则隐藏键盘
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v2 = getActivity().getCurrentFocus();
                if (HttpUtil.isTouchOutside(v2, event)) {
                    HttpUtil.hideKeyboard(getActivity());
                    faceContainer.setVisibility(View.GONE);
                    faceToggle.setImageResource(R.drawable.smile);
                }
            }
            return false;
        }
    };
    /**
     * The only permission requested here is RECORD_AUDIO from the mic button, so the first result
     * decides. Granted switches to the recorder; denied offers the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            inputEdit.setVisibility(View.GONE);
            recorderButton.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.logo);
            builder.setTitle("温馨提示");
            builder.setMessage("请前往设置开启录音权限才能发送语音哦");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    startActivityForResult(intent, 0);// 跳转
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }


    /**
     * Request 2 is the gallery pick, passed to ImageActivity as request 3. Request 3 returns the
     * edited image, which is uploaded on a new thread and shown immediately from finalPath.
     * Results that are not RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    break;
                case 2:// 选择图片时跳转选择的图片到最终编辑界面
                    Uri selectUri = data.getData();
                    Intent intent1 = new Intent(getActivity(), ImageActivity.class);
                    intent1.putExtra("isSelect", true);
                    intent1.putExtra("select_uri", selectUri);
                    intent1.putExtras(data);
                    startActivityForResult(intent1, 3);
                    break;
                case 3:
                    String finalPath = data.getStringExtra("finalPath");
                    String finalImageName = data.getStringExtra("finalImageName");
                    String imgPath = Environment.getExternalStorageDirectory() + "/Meet/IMG/"
                            + finalImageName;
                    // The upload reads the file named finalImageName under Meet/IMG, while the
                    // bubble below displays finalPath.
                    uploadTask = new FileUploadTask(ChatFragment.this, imgPath, finalImageName, "image");
                    new Thread(uploadTask).start();
                    Tally tally = new Tally();
                    // direction 1 marks locally sent items; received ones use
                    // Tally.receivedDirection.
                    tally.direction = 1;
                    tally.type = 2;
                    tally.content = finalPath;
                    messages.add(tally);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                default:
                    break;
            }

        }
    }

    /**
     * The finished file arrives later as a what 3 message from DownloadCallback.
     */
    public final void downloadMedia(Tally tally) {
        uploadTask = new MediaDownloadTask(ChatFragment.this, tally);
        new Thread(uploadTask).start();
    }

    /**
     * Tab switches hide the fragment rather than stop it, so this keeps visible in step and clears
     * notifications when the chat is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            visible = false;
        } else {
            visible = true;
            notificationManager.cancelAll();
        }
    }

    /**
     * A separate instance is attached to each control. Every click except one on the input field
     * first hides the keyboard and the emoji panel.
     */
    public class ChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.et_inputet) {
                HttpUtil.hideKeyboard(getActivity());
                faceContainer.setVisibility(View.GONE);
                // 表情按钮图标换成笑脸
                faceToggle.setImageResource(R.drawable.smile);
            }
            switch (view.getId()) {
                // Offline: show the spinner and reconnect. Online while chatting: ask for
                // confirmation with dialog 3. Online with no partner: start matching at once.
                case R.id.changeBtn:// 更换按钮
                    if (isOnline) {
                        if (chatting) {
                            showDialogFor(ChatFragment.this, 3);
                        } else {
                            showDialog(4);
                            startMatch(ChatFragment.this);
                        }
                    } else {
                        showDialog(0);
                        connectSocket();
                    }
                    break;
                // The text goes out as content_type 0 and is echoed locally as direction 1 before
                // the field is cleared.
                case R.id.btn_send:// 发送按钮
                    try {
                        pendingJson = new JSONObject();
                        pendingJson.put("event_type", Tally.messageEventType);
                        pendingJson.put("uid", session.getUserId());
                        pendingJson.put("did", session.getUserDid());
                        pendingJson.put("content_type", 0);//发送文本的type为0
                        pendingJson.put("content", inputEdit.getText().toString());
                        socket.send(pendingJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Tally tally = new Tally();
                    tally.direction = 1;
                    tally.content = inputEdit.getText().toString();
                    messages.add(tally);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                    inputEdit.setText("");
                    break;
                case R.id.send_pic_iv:// 照片
                    //调用系统相册
                    Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(imageIntent, 2);//跳转
                    break;
                // Toggles the partner picture and the address row together, and swaps the button
                // icon to match.
                case R.id.fullscreenB:// 显示最大化设置与按钮图标变化
                    if (mainPicView.getVisibility() == View.VISIBLE) {
                        mainPicView.setVisibility(View.GONE);
                        addressLayout.setVisibility(View.GONE);
                        fullscreenButton.setBackgroundResource(R.drawable.small_screen);
                    } else {
                        mainPicView.setVisibility(View.VISIBLE);
                        addressLayout.setVisibility(View.VISIBLE);
                        fullscreenButton.setBackgroundResource(R.drawable.fullscreen);
                    }
                    break;
                // When the text field is showing, a missing RECORD_AUDIO permission triggers a
                // request answered in onRequestPermissionsResult; otherwise the recorder replaces
                // the field.
                case R.id.iv_choice:// 按话筒：键盘可见，点击后隐藏键盘，显示话筒
                    if (inputEdit.getVisibility() == View.VISIBLE) {
                        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                        // 是否授予了录音权限
                        boolean hasGranted = result == PackageManager.PERMISSION_GRANTED;
                        if (!hasGranted) {
                            String[] permissions = {Manifest.permission.RECORD_AUDIO};
                            ChatFragment.this.requestPermissions(permissions, 0);
                        } else {
                            inputEdit.setVisibility(View.GONE);
                            recorderButton.setVisibility(View.VISIBLE);
                            voiceToggle.setImageResource(R.drawable.keyboard);
                        }
                    } else {// 按键盘
                        recorderButton.setVisibility(View.GONE);
                        inputEdit.setVisibility(View.VISIBLE);
                        voiceToggle.setImageResource(R.drawable.mic);
                    }
                    break;
                // Always brings back the text field, then flips faceShown. Showing the panel hides
                // the keyboard and moves focus to appendET; hiding it refocuses the input field.
                case R.id.choose_face_b:// 表情按钮
                    EditText appendET = getActivity().findViewById(R.id.appendET);
                    recorderButton.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.VISIBLE);
                    // 图标切换
                    voiceToggle.setImageResource(R.drawable.mic);
                    // 显示、隐藏按钮切换
                    faceShown = !faceShown;
                    if (faceShown) {// 显示键盘按钮按钮图标
                        faceToggle.setImageResource(R.drawable.keyboard);// 显示键盘
                        faceContainer.setVisibility(View.VISIBLE);
                        // 隐藏键盘
                        HttpUtil.hideKeyboard(getActivity());
                        appendET.requestFocus();
                    } else {// 笑脸
                        // 隐藏键盘按钮
                        faceContainer.setVisibility(View.GONE);
                        faceToggle.setImageResource(R.drawable.smile);
                        // 唤起键盘
                        inputEdit.requestFocus();
                        // The keyboard is opened 300 ms later by KeyboardShower, after the focus
                        // change has been posted.
                        getActivity().getWindow().getDecorView().postDelayed(new KeyboardShower(getActivity(), inputEdit), 300);
                    }
                    break;
                // Complaints are only offered while a partner is assigned.
                case R.id.complainBtn:// 投诉事件
                    if (chatting) {
                        showDialogFor(ChatFragment.this, 5);
                    }
                    break;
                // Keeps the keyboard but closes the emoji panel; the case falls through to
                // default.
                case R.id.et_inputet:// 关闭表情仅显示键盘
                    faceContainer.setVisibility(View.GONE);
                    faceToggle.setImageResource(R.drawable.smile);
                default:
                    break;
            }
        }
    }

    /**
     * Cancels the spinner and makes it non-cancelable first, so every type replaces whatever
     * spinner was up. Types 0 and 4 are spinners. Types 1 to 3, 5, 7 and 8 use the shared
     * dialogBuilder, with type 1 starting a fresh one. Types 6, 9 and 10 build their own.
     */
    public final void showDialog(int type) {
        progressDialog.cancel();
        progressDialog.setCancelable(false);
        switch (type) {
            case 0:// 默认progress
                progressDialog.setMessage("连接中，请稍等");
                progressDialog.show();
                break;
            case 1:// alert - retry
                // A fresh builder, so no buttons carry over from earlier types. It also becomes
                // the shared builder that later types reuse.
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setIcon(R.drawable.logo);
                dialogBuilder.setTitle("此时");
                dialogBuilder.setMessage("连接服务器失败");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries only if no attempt is pending and the socket is not online, then
                        // shows the connecting spinner.
                        if (!isConnecting && !isOnline) {
                            connectSocket();
                        }
                        dialog.cancel();
                        showDialog(0);
                    }
                });
                // Without this cancel button, a user who is mid-chat can only retry.
                if (!chatting) {
                    dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resetChat(ChatFragment.this);
                            dialog.cancel();
                        }
                    });
                }
                dialogBuilder.show();
                break;
            // Shown when the partner has left. The positive button starts a new match; the
            // negative one clears the panel.
            case 2:// 对方掉线message - no cancle
                dialogBuilder.setMessage("抱歉对方结束了对话");
                dialogBuilder.setPositiveButton("邂逅", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startMatch(ChatFragment.this);
                        dialog.cancel();
                        showDialog(4);// match
                    }
                });
                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetChat(ChatFragment.this);
                        dialog.cancel();
                    }
                });
                dialogBuilder.setCancelable(false);
                dialogBuilder.show();
                break;
            case 3:// alert - yes cancle
                dialogBuilder.setMessage("正在对话中，确定换人吗？");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startMatch(ChatFragment.this);
                        dialog.cancel();
                        showDialog(4);// match
                    }
                });
                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogBuilder.show();
                break;
            case 4:// progress
                progressDialog.setMessage("邂逅中，请稍等");
                progressDialog.show();
                break;
            case 5:// alert - yes cancle
                dialogBuilder.setMessage("确定投诉\""+partnerName+"\"" + "吗？");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showDialogFor(ChatFragment.this, 6);
                    }
                });
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                break;
            case 6:// 举报投诉内容
                // Items 0 to 3 map to complaint kinds 1 to 4 in submitComplain.
                final String[]reasons={"色情低俗","暴力恐吓","无良诈骗","其它"};
                AlertDialog.Builder reasonBuilder = new AlertDialog.Builder(getActivity());
                reasonBuilder.setCancelable(false);
                reasonBuilder.setTitle("请您选择投诉原因");
                // Reset to match the preselected first item, so confirming without touching the
                // list reports kind 1.
                complainReason = 0;
                reasonBuilder.setSingleChoiceItems(reasons, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        complainReason = i;
                    }
                });
                reasonBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The connecting spinner stays up until what 7 calls showDialog with 7 or
                        // 8, which cancel it first.
                        submitComplain(complainReason + 1);
                        dialogInterface.cancel();
                        showDialog(0);
                    }
                });
                reasonBuilder.setNegativeButton("取消", null);
                reasonBuilder.show();
                break;
            case 7://投诉成功alert
                dialogBuilder.setMessage("投诉成功，感谢您的反馈，让我们共同维护良好的互联网环境");
                dialogBuilder.setPositiveButton("换人", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startMatch(ChatFragment.this);
                        dialog.cancel();
                        showDialog(4);// match
                    }
                });
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                break;
            case 8://投诉失败alert
                dialogBuilder.setMessage("很抱歉，投诉失败");
                dialogBuilder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showDialogFor(ChatFragment.this, 6);
                    }
                });
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                break;
            case 9://被投诉alert
                AlertDialog.Builder complainedBuilder = new AlertDialog.Builder(getActivity());
                complainedBuilder.setCancelable(false);
                complainedBuilder.setTitle("您被投诉！");
                complainedBuilder.setMessage("尊敬的用户您好，您被投诉一次！请您务必注意言行举止，维护好互联网环境，若您在一周内被投诉三次，您的账号将被注销！");
                complainedBuilder.setPositiveButton("确定", null);
                complainedBuilder.show();
                break;
            case 10://被投诉次数过多alert
                AlertDialog.Builder withdrawnBuilder = new AlertDialog.Builder(getActivity());
                withdrawnBuilder.setCancelable(false);
                withdrawnBuilder.setTitle("注意！您被投诉次数过多！");
                withdrawnBuilder.setMessage("尊敬的用户您好，您的账号在一周内被投诉了三次！很遗憾的告诉您，您的账号将被注销！维护良好的互联网环境是我们共同的责任，感谢您的配合！");
                // Account withdrawal: clears the login flag and the stored session, opens the
                // login screen, resets the connection flags and finishes the host activity.
                withdrawnBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        session.setLogin(false);// 登录状态置false
                        session.clear();
                        Intent login = new Intent(getActivity(), LoginActivity.class);
                        startActivity(login);
                        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        isOnline = false;
                        isConnecting = false;
                        MainFragActivity.getInstance().setLoggingOut(true);
                        MainFragActivity.getInstance().finish();
                    }
                });
                withdrawnBuilder.show();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on OkHttp's threads, so every result that affects the UI is sent to handler as a
     * Message.
     */
    public class SocketListener extends WebSocketListener {
        public String logTag = "我的socketlistener";

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Only logged here; the fragment counts as online once event 1 or 7 arrives.
            Log.i(logTag, "Socket onOpen response=" + response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Message message = new Message();
            message.what = 1;
            message.obj = text;
            handler.sendMessage(message);
            Log.i(logTag, "onMessage text=" + text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are only logged and never reach the handler.
            super.onMessage(webSocket, bytes);
            Log.i(logTag, "onMessage bytes=" + bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.i(logTag, "onClosing code=" + code);
        }

        /**
         * Maps a failure to a handler code. No response and no message gives -2, as does a
         * handshake answered with 200. Every other failure gives -1, which is retried; for
         * example, a read timeout after 8 seconds reconnects 2 seconds later.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (response == null) {
                if (t.getMessage() == null) {
                    Message message = new Message();
                    message.what = -2;
                    handler.sendMessage(message);
                    return;
                }
            } else {
                Log.i(logTag, "onFailure t=" + t.getMessage());
            }
            Message message = new Message();
            // A WebSocket handshake expects HTTP 101 Switching Protocols. A plain 200 means the
            // server answered without upgrading, which is handled like the fatal case.
            if (t.getMessage().equals("Expected HTTP 101 response but was '200 OK'")) {
                message.what = -2;
            } else {
                message.what = -1;
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Does nothing unless the session's notify setting is on. Every notification opens
     * MainFragActivity with the "notify" extra and goes to the "meet_msg" channel.
     */
    public static void showNotification(ChatFragment fragment, String title, String content) {
        if (fragment.session.isNotify()) {
            Intent intent = new Intent(fragment.getActivity(), MainFragActivity.class);
            intent.putExtra("notify", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, whose extras are updated on each call.
            PendingIntent pi = PendingIntent.getActivity(fragment.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(fragment.getActivity(), "meet_msg");
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.logo);
            builder.setContentIntent(pi);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setGroupSummary(true);
            fragment.notification = builder.build();
            fragment.notificationManager.notify(notificationId, fragment.notification);
            notificationId++;
        }
    }
}
