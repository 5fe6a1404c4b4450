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
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import c.b0;
import c.g0;
import c.h0;
import c.y;
import c.z;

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

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    public c.w httpClient = null;
    public g0 socket = null;
    public static int notificationId = 1;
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
    public static ProgressDialog progressDialog = null;
    public static AlertDialog.Builder dialogBuilder = null;
    public static boolean chatting = false;
    public static boolean isOnline = false;
    public static boolean isConnecting = false;
    public View rootView = null;
    public boolean visible = false;// 页面是否可见
    public int retryCount = 1;
    public static String avatarPath = "";
    public static boolean hasAvatar = false;
    public NotificationManager notificationManager = null;
    public Notification notification = null;
    public LinearLayout rootLayout = null;
    public RelativeLayout homeLayout = null;// 聊天界面总布局
    public RelativeLayout faceDeleteView = null;
    public LinearLayout faceContainer = null;
    public ViewPager facePager = null;
    public CountDownTimer timeoutTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (!chatting) {
                progressDialog.setCancelable(true);
                resetChat(ChatFragment.this);
                Toast.makeText(g(), "抱歉这会儿线上没人", Toast.LENGTH_LONG).show();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -3) {
                Toast.makeText(g(), "抱歉，信息发送失败", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == -2) {
                chatting = false;
                isOnline = false;
                isConnecting = false;
                Toast.makeText(g(), "服务器连接异常", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(g(), LoginActivity.class);
                g().startActivity(intent);
                g().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                MainFragActivity.getInstance().setLoggingOut(true);
                session.setLogin(false);// 登录状态置false
                g().finish();
                return;
            }
            if (msg.what == -1) {
                isOnline = false;
                isConnecting = false;
                Toast.makeText(g(), "服务器连接失败", Toast.LENGTH_SHORT).show();
                if (retryCount <= 3) {
                    if (!isOnline && !isConnecting) {
                        try {
                            retryCount++;
                            Thread.sleep(2000);
                            connectSocket();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (!isOnline) {
                        showDialog(1);
                    }
                }
                return;
            }
            try {
                if (msg.what == 1) {
                    pendingJson = new JSONObject(msg.obj.toString());
                    int eventType = pendingJson.getInt("event_type");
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
                    if (eventType == 5 || eventType == 2 || eventType == 6) {
                        chatting = false;
                        progressDialog.cancel();
                        showDialog(2);
                    }
                    if (eventType == 3) {
                        // 正在匹配
                        if (pendingJson.getInt("fid") == 0) {
                            chatting = false;
                            timeoutTimer.start();
                        } else {
                            showPartner(pendingJson);
                        }
                    }
                    if (eventType == 4) {
                        // 匹配到人
                        timeoutTimer.cancel();
                        showPartner(pendingJson);
                    }
                    if (eventType == Tally.doneCount) { // 消息
                        chatting = true;
                        Tally tally = new Tally();
                        tally.index = Tally.totalCount;
                        tally.offset = pendingJson.getInt("content_type");
                        tally.label = pendingJson.getString("content");
                        tally.ratio = (float) pendingJson.getDouble("content_long");
                        if (tally.offset == 1) {// voice
                            uploadMedia(tally);
                            return;
                        }
                        if (tally.offset == 2) {// img
                            uploadMedia(tally);
                            return;
                        }
                        messages.add(tally);
                        chatAdapter.notifyDataSetChanged();
                        chatList.setSelection(messages.size());
                        // 发送通知
                        if (!visible) {
                            showNotification(ChatFragment.this, "收到新的消息", tally.label);
                        }
                    }
                    if (eventType == 8) {
                        showDialog(9);
                    }
                    if (eventType == 9) {
                        showDialog(10);
                    }
                }
                if (msg.what == 2) {
                    pendingJson = new JSONObject();
                    pendingJson.put("event_type", Tally.doneCount);
                    pendingJson.put("uid", session.getUserId());
                    pendingJson.put("did", session.getUserDid());
                    pendingJson.put("content_type", 1);
                    pendingJson.put("content", msg.obj.toString());
                    pendingJson.put("content_long", voiceDuration);
                    ((c.i0.l.a_2) socket).a(pendingJson.toString());
                }
                if (msg.what == 3) {
                    messages.add((Tally) msg.obj);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                    if (!visible) {
                        if (((Tally) msg.obj).offset == 1) {
                            showNotification(ChatFragment.this, "收到新的消息", "语音消息");
                        }
                        if (((Tally) msg.obj).offset == 2) {
                            showNotification(ChatFragment.this, "收到新的消息", "图片消息");
                        }
                    }
                }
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
                    if (!avatarPath.equals("") && hasAvatar) {
                        String path = Environment.getExternalStorageDirectory()
                                + "/Meet/IMG/ChatMateImg.jpg";
                        if (a.b.k.o.i.e(path)) {
                            try {
                                File file = new File(path);
                                InputStream inputStream = g().getContentResolver().openInputStream(Uri.fromFile(file));
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                mainPicView.setImageBitmap(bitmap);
                                mainPicView.setPadding(0, 0, 0, 0);
                            } catch (Exception e) {
                                mainPicView.setImageResource(R.drawable.img);
                                mainPicView.setPadding(a.b.k.o.i.a(g(), 20.0F), a.b.k.o.i.a(g(), 20.0F),
                                        a.b.k.o.i.a(g(), 20.0F), a.b.k.o.i.a(g(), 20.0F));
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mainPicView.setImageResource(R.drawable.img);
                        mainPicView.setPadding(a.b.k.o.i.a(g(), 20.0F), a.b.k.o.i.a(g(), 20.0F),
                                a.b.k.o.i.a(g(), 20.0F), a.b.k.o.i.a(g(), 20.0F));
                    }
                    messages.clear();
                    chatList.setAdapter(new ChatAdapter(g(), messages));
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    MainFragActivity.getInstance().highlightTab(0);
                    chatting = true;
                    if (msg.what == 5) {
                        Toast.makeText(g(), "用户信息获取失败", Toast.LENGTH_SHORT).show();
                    }
                }
                if (msg.what == 6) {
                    pendingJson = new JSONObject();
                    pendingJson.put("event_type", Tally.doneCount);
                    pendingJson.put("uid", session.getUserId());
                    pendingJson.put("did", session.getUserDid());
                    pendingJson.put("content_type", 2);
                    pendingJson.put("content", msg.obj.toString());
                    ((c.i0.l.a_2) socket).a(pendingJson.toString());
                }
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
    public List<Tally> messages = new ArrayList<>();
    public float voiceDuration = 0.0f;
    public boolean faceShown = false;
    public Runnable heartbeatTask = null;
    public Runnable uploadTask = null;
    public Runnable complainTask = null;
    public int complainReason = 0;//默认0
    public String partnerName = "此时";
    public String partnerSignature = "";
    public int partnerSex = 0;
    public String partnerAge = "";
    public final boolean connectSocket() {
        c.w.b_2 builder = new c.w.b_2();
        long timeout = 8;
        builder.z = c.i0.c_2.a("timeout", timeout, TimeUnit.SECONDS);
        builder.y = c.i0.c_2.a("timeout", timeout, TimeUnit.SECONDS);
        builder.x = c.i0.c_2.a("timeout", timeout, TimeUnit.SECONDS);
        httpClient = new c.w(builder);
        if (socket != null) {
            ((y) ((c.i0.l.a_2) socket).e).c_4.e = true;
            c.i0.e.g exchange = ((y) ((c.i0.l.a_2) socket).e).c_4.c_4;
            if (exchange != null) {
                exchange.a();
            }
        }
        z.a_2 requestBuilder = new z.a_2();
        String token = session.getToken();
        c.r.a_2 headersBuilder = requestBuilder.c_4;
        headersBuilder.b("Auth-Token", token);
        headersBuilder.a.add("Auth-Token");
        headersBuilder.a.add(token.trim());
        String uid = session.getUserId() + "";
        c.r.a_2 headersBuilder_2 = requestBuilder.c_4;
        headersBuilder_2.b("UID", uid);
        headersBuilder_2.a.add("UID");
        headersBuilder_2.a.add(uid.trim());
        requestBuilder.a("http://www.chatservice.example:6688/server?address=" + session.getAddress());
        z request = requestBuilder.a();
        if (httpClient == null) {
            Toast.makeText(g(), "此时运行时需要联网权限，请开启", Toast.LENGTH_LONG).show();
            return false;
        }
        isConnecting = true;
        socket = httpClient.a(request, new SocketListener());
        return true;
    }

    public static void startMatch(ChatFragment fragment) {
        fragment.requestMatch();
    }

    public static void showDialogFor(ChatFragment fragment, int type) {
        fragment.showDialog(type);
    }

    public static void resetChat(ChatFragment fragment) {
        fragment.clearChatState();
    }

    public final void requestMatch() {
        try {
            chatting = false;
            pendingJson = new JSONObject();
            pendingJson.put("uid", session.getUserId());
            pendingJson.put("event_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((c.i0.l.a_2) socket).a(pendingJson.toString());
        inputEdit.setText("");
        a.b.k.o.i.b(g());
    }

    public final void showPartner(JSONObject json) {
        try {
            chatting = true;
            session.userDid = json.getInt("fid");
            session.editor.putInt("userDid", session.userDid);
            session.editor.commit();
            addressView.setText(json.getString("m_address"));
            inputEdit.setEnabled(true);
            voiceToggle.setClickable(true);
            recorderButton.setEnabled(true);
            faceToggle.setClickable(true);
            sendPicView.setClickable(true);
            heartbeatTask = new ProfileLoadTask(ChatFragment.this);
            new Thread(heartbeatTask).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void submitComplain(int reason) {
        complainTask = new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", session.getUserId());
                    json.put("kind", reason);
                    json.put("cid", session.getUserDid());
                    json.put("cname", partnerName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String result = a.b.k.o.i.b("http://www.chatservice.example:6688/api/addcomplain", session.getToken(), json, "UTF-8");
                System.out.println("投诉返回：" + result);
                Message message = new Message();
                message.what = 7;
                try {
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

    public final void clearChatState() {
        chatting = false;
        addressView.setText("");
        chatMateNameView.setText("此时");
        mainPicView.setImageResource(R.drawable.img);
        sexIcon.setVisibility(View.INVISIBLE);
        signatureView.setText("");
        ageView.setVisibility(View.INVISIBLE);
        messages.clear();
        chatList.setAdapter(new ChatAdapter(g(), messages));
        inputEdit.setEnabled(false);
        voiceToggle.setClickable(false);
        recorderButton.setEnabled(false);
        sendButton.setVisibility(View.GONE);
        faceToggle.setClickable(false);
        sendPicView.setClickable(false);
    }

    @Override
    public void A() {
        super.A();
        // 记录页面显示
        StatService.onPageStart(k(), "tab_home_frag");
        if (MainFragActivity.getInstance().currentTab == 0) {
            visible = true;
        }
        if (visible) {
            this.notificationManager.cancelAll();
        }
    }

    @Override
    public void B() {
        super.B();
    }

    @Override
    public void C() {
        super.C();
        visible = false;// 页面隐藏
    }
    @Override
    public void w() {
        super.w();
        progressDialog.dismiss();
        isConnecting = false;
        ((c.i0.l.a_2) socket).a(1000, "close frag");
    }

    @Override
    public void y() {
        super.y();
    }

    @Override
    public void z() {
        super.z();
        visible = false;// 页面隐藏
        // 记录页面隐藏
        StatService.onPageEnd(k(), "tab_home_frag");
    }

    @SuppressLint("InlinedApi")
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.notificationManager = (NotificationManager) g().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("meet_msg", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            this.notificationManager.createNotificationChannel(channel);
        }
        pendingJson = new JSONObject();
        rootLayout = g().findViewById(R.id.tab_home_all);
        rootLayout.setOnTouchListener(hideKeyboardListener);
        homeLayout = g().findViewById(R.id.tab_home);
        homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSizeListener(this));
        chatMateNameView = g().findViewById(R.id.ChatMateNameT);
        signatureView = g().findViewById(R.id.home_signature);
        mainPicView = g().findViewById(R.id.main_pic_iv);
        mainPicView.setOutlineProvider(new ImageOutlineProvider(this));
        mainPicView.setClipToOutline(true);
        sexIcon = g().findViewById(R.id.home_sex_pic);
        fullscreenButton = g().findViewById(R.id.fullscreenB);
        fullscreenButton.setOnClickListener(new ChatClickListener());
        changeButton = g().findViewById(R.id.changeBtn);
        changeButton.setOnClickListener(new ChatClickListener());
        complainButton = g().findViewById(R.id.complainBtn);
        complainButton.setOnClickListener(new ChatClickListener());
        addressView = g().findViewById(R.id.locationTV);
        addressLayout = g().findViewById(R.id.locationLY);
        ageView = g().findViewById(R.id.home_age_tv);
        ageView.setOutlineProvider(new TextOutlineProvider(this));
        ageView.setClipToOutline(true);
        voiceToggle = g().findViewById(R.id.iv_choice);
        voiceToggle.setOnClickListener(new ChatClickListener());
        voiceToggle.setClickable(true);
        recorderButton = g().findViewById(R.id.id_recorder_button);
        recorderButton.setAudioFinishRecorderListener(new RecordListener(this));
        sendButton = g().findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new ChatClickListener());
        sendPicView = g().findViewById(R.id.send_pic_iv);
        sendPicView.setOnClickListener(new ChatClickListener());
        inputEdit = g().findViewById(R.id.et_inputet);
        inputEdit.setClickable(true);
        inputEdit.setOnClickListener(new ChatClickListener());
        inputEdit.addTextChangedListener(new InputVisibilityWatcher(this));
        faceContainer = g().findViewById(R.id.tab_home_inlcude_ly);
        faceToggle = g().findViewById(R.id.choose_face_b);
        faceToggle.setOnClickListener(new ChatClickListener());
        facePager = g().findViewById(R.id.vp_face);
        facePager.setAdapter(new FacePagerAdapter(g(), inputEdit));
        faceDeleteView = g().findViewById(R.id.iv_face_delete);
        faceDeleteView.setOnTouchListener(new FaceData.FaceDeleteTouchListener(g(), inputEdit));
        chatAdapter = new ChatAdapter(g(), messages);
        chatList = g().findViewById(R.id.chatlistview);
        chatList.setAdapter(chatAdapter);
        chatList.setOnTouchListener(hideKeyboardListener);
        session = new UserSession(g());
        // 获取当前位置
        LocationManager locationManager = (LocationManager) g().getSystemService(Context.LOCATION_SERVICE);
        String locality;
        if (a.e.e.a_2.a(g(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            List<Address> addresses = null;
            if (lastKnownLocation != null) {
                try {
                    addresses = new Geocoder(g(), Locale.getDefault())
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
        session.address = locality;
        session.editor.putString("address", locality);
        session.editor.commit();
        // 加载提示框
        progressDialog = new ProgressDialog(g());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        dialogBuilder = new AlertDialog.Builder(g());
        dialogBuilder.setIcon(R.drawable.logo);
        dialogBuilder.setTitle("此时");
        // 初始化AudioHelper
        Activity activity = g();
        AudioHelper.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioHelper.session = new UserSession(activity);
        if (session.isSpeeker()) {
            AudioHelper.setSpeakerMode();
        } else {
            AudioHelper.setEarpieceMode();
        }
        // 未连接则尝试连接
        if (!isConnecting && !isOnline) {
            showDialog(0);
            connectSocket();
        }
    }

    @Override
    public void b(Bundle outState) {
        super.b(outState);
        outState.putBoolean("isChatting", chatting);
    }

    @SuppressLint("SdCardPath")
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String mediaDir = Environment.getExternalStorageDirectory() + "/Meet/RECORD_AUDIOS";
        //创建文件夹
        a.b.k.o.i.d(mediaDir);
        String imgDir = Environment.getExternalStorageDirectory() + "/Meet/IMG";
        a.b.k.o.i.d(imgDir);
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

    public View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 按下时如果在键盘外则隐藏键盘
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v2 = g().getCurrentFocus();
                if (a.b.k.o.i.a(v2, event)) {
                    a.b.k.o.i.b(g());
                    faceContainer.setVisibility(View.GONE);
                    faceToggle.setImageResource(R.drawable.smile);
                }
            }
            return false;
        }
    };
    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            inputEdit.setVisibility(View.GONE);
            recorderButton.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(g());
            builder.setIcon(R.drawable.logo);
            builder.setTitle("温馨提示");
            builder.setMessage("请前往设置开启录音权限才能发送语音哦");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri packageURI = Uri.parse("package:" + g().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    a(intent, 0);// 跳转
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


    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {// RESULT_OK
            switch (requestCode) {
                case 1:
                    break;
                case 2:// 选择图片时跳转选择的图片到最终编辑界面
                    Uri selectUri = data.getData();
                    Intent intent1 = new Intent(g(), ImageActivity.class);
                    intent1.putExtra("isSelect", true);
                    intent1.putExtra("select_uri", selectUri);
                    intent1.putExtras(data);
                    a(intent1, 3);
                    break;
                case 3:
                    String finalPath = data.getStringExtra("finalPath");
                    String finalImageName = data.getStringExtra("finalImageName");
                    String imgPath = Environment.getExternalStorageDirectory() + "/Meet/IMG/"
                            + finalImageName;
                    uploadTask = new FileUploadTask(ChatFragment.this, imgPath, finalImageName, "image");
                    new Thread(uploadTask).start();
                    Tally tally = new Tally();
                    tally.index = 1;
                    tally.offset = 2;
                    tally.label = finalPath;
                    messages.add(tally);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                default:
                    break;
            }

        }
    }

    public final void uploadMedia(Tally tally) {
        uploadTask = new MediaDownloadTask(ChatFragment.this, tally);
        new Thread(uploadTask).start();
    }

    @Override
    public void a(boolean hidden) {
        if (hidden) {
            visible = false;
        } else {
            visible = true;
            notificationManager.cancelAll();
        }
    }

    public class ChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() != R.id.et_inputet) {
                a.b.k.o.i.b(g());
                faceContainer.setVisibility(View.GONE);
                // 表情按钮图标换成笑脸
                faceToggle.setImageResource(R.drawable.smile);
            }
            switch (view.getId()) {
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
                case R.id.btn_send:// 发送按钮
                    try {
                        pendingJson = new JSONObject();
                        pendingJson.put("event_type", Tally.doneCount);
                        pendingJson.put("uid", session.getUserId());
                        pendingJson.put("did", session.getUserDid());
                        pendingJson.put("content_type", 0);//发送文本的type为0
                        pendingJson.put("content", inputEdit.getText().toString());
                        ((c.i0.l.a_2) socket).a(pendingJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Tally tally = new Tally();
                    tally.index = 1;
                    tally.label = inputEdit.getText().toString();
                    messages.add(tally);
                    chatAdapter.notifyDataSetChanged();
                    chatList.setSelection(messages.size());
                    inputEdit.setText("");
                    break;
                case R.id.send_pic_iv:// 照片
                    //调用系统相册
                    Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    a(imageIntent, 2);//跳转
                    break;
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
                case R.id.iv_choice:// 按话筒：键盘可见，点击后隐藏键盘，显示话筒
                    if (inputEdit.getVisibility() == View.VISIBLE) {
                        int result = a.e.e.a_2.a(g(), Manifest.permission.RECORD_AUDIO);
                        // 是否授予了录音权限
                        boolean hasGranted = result == PackageManager.PERMISSION_GRANTED;
                        if (!hasGranted) {
                            String[] permissions = {Manifest.permission.RECORD_AUDIO};
                            ChatFragment.this.a(permissions, 0);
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
                case R.id.choose_face_b:// 表情按钮
                    EditText appendET = g().findViewById(R.id.appendET);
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
                        a.b.k.o.i.b(g());
                        appendET.requestFocus();
                    } else {// 笑脸
                        // 隐藏键盘按钮
                        faceContainer.setVisibility(View.GONE);
                        faceToggle.setImageResource(R.drawable.smile);
                        // 唤起键盘
                        inputEdit.requestFocus();
                        Activity window = g();
                        window.getWindow().getDecorView().postDelayed(new KeyboardShower(window, inputEdit), 300);
                    }
                    break;
                case R.id.complainBtn:// 投诉事件
                    if (chatting) {
                        showDialogFor(ChatFragment.this, 5);
                    }
                    break;
                case R.id.et_inputet:// 关闭表情仅显示键盘
                    faceContainer.setVisibility(View.GONE);
                    faceToggle.setImageResource(R.drawable.smile);
                default:
                    break;
            }
        }
    }

    public final void showDialog(int type) {
        progressDialog.cancel();
        progressDialog.setCancelable(false);
        switch (type) {
            case 0:// 默认progress
                progressDialog.setMessage("连接中，请稍等");
                progressDialog.show();
                break;
            case 1:// alert - retry
                dialogBuilder = new AlertDialog.Builder(g());
                dialogBuilder.setIcon(R.drawable.logo);
                dialogBuilder.setTitle("此时");
                dialogBuilder.setMessage("连接服务器失败");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isConnecting && !isOnline) {
                            connectSocket();
                        }
                        dialog.cancel();
                        showDialog(0);
                    }
                });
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
                final String[]reasons={"色情低俗","暴力恐吓","无良诈骗","其它"};
                AlertDialog.Builder reasonBuilder = new AlertDialog.Builder(g());
                reasonBuilder.setCancelable(false);
                reasonBuilder.setTitle("请您选择投诉原因");
                reasonBuilder.setSingleChoiceItems(reasons, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        complainReason = i;
                    }
                });
                reasonBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                AlertDialog.Builder d9 = new AlertDialog.Builder(g());
                d9.setCancelable(false);
                d9.setTitle("您被投诉！");
                d9.setMessage("尊敬的用户您好，您被投诉一次！请您务必注意言行举止，维护好互联网环境，若您在一周内被投诉三次，您的账号将被注销！");
                d9.setPositiveButton("确定", null);
                d9.show();
                break;
            case 10://被投诉次数过多alert
                AlertDialog.Builder d10 = new AlertDialog.Builder(g());
                d10.setCancelable(false);
                d10.setTitle("注意！您被投诉次数过多！");
                d10.setMessage("尊敬的用户您好，您的账号在一周内被投诉了三次！很遗憾的告诉您，您的账号将被注销！维护良好的互联网环境是我们共同的责任，感谢您的配合！");
                d10.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        session.setLogin(false);// 登录状态置false
                        session.clear();
                        Intent login = new Intent(g(), LoginActivity.class);
                        a(login);
                        g().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                        isOnline = false;
                        isConnecting = false;
                        MainFragActivity.getInstance().setLoggingOut(true);
                        MainFragActivity.getInstance().finish();
                    }
                });
                d10.show();
                break;
            default:
                break;
        }
    }

    public class SocketListener extends h0 {
        public String logTag = "我的socketlistener";

        @Override
        public void a(g0 webSocket, b0 response) {
            super.a(webSocket, response);
            Log.i(logTag, "Socket onOpen response=" + response);
        }

        @Override
        public void a(g0 webSocket, String text) {
            super.a(webSocket, text);
            Message message = new Message();
            message.what = 1;
            message.obj = text;
            handler.sendMessage(message);
            Log.i(logTag, "onMessage text=" + text);
        }

        @Override
        public void a(g0 webSocket, d.h bytes) {
            super.a(webSocket, bytes);
            Log.i(logTag, "onMessage bytes=" + bytes);
        }

        @Override
        public void a(g0 webSocket, int code, String reason) {
            super.a(webSocket, code, reason);
            Log.i(logTag, "onClosing code=" + code);
        }

        @Override
        public void a(g0 webSocket, Throwable t, b0 response) {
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
            if (t.getMessage().equals("Expected HTTP 101 response but was '200 OK'")) {
                message.what = -2;
            } else {
                message.what = -1;
            }
            handler.sendMessage(message);
        }
    }

    public static void showNotification(ChatFragment fragment, String title, String content) {
        if (fragment.session.isNotify()) {
            Intent intent = new Intent(fragment.g(), MainFragActivity.class);
            intent.putExtra("notify", true);
            PendingIntent pi = PendingIntent.getActivity(fragment.g(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            a.e.d.f builder = new a.e.d.f(fragment.g(), "meet_msg");
            builder.d = a.e.d.f.a(title);
            builder.e = a.e.d.f.a(content);
            builder.O.flags |= Notification.FLAG_AUTO_CANCEL;
            builder.l = 2;
            long currentTimeMillis = System.currentTimeMillis();
            Notification base = builder.O;
            base.when = currentTimeMillis;
            base.icon = R.drawable.logo;
            builder.f = pi;
            builder.D = 1;
            builder.v = true;
            a.e.d.h compatBuilder = new a.e.d.h(builder);
            a.e.d.g style = compatBuilder.b.o;
            if (style != null) {
                throw null;
            }
            if (style != null) {
                throw null;
            }
            // 按系统版本构建通知
            int sdk = Build.VERSION.SDK_INT;
            Notification built;
            if (sdk >= 26) {
                built = compatBuilder.a_4.build();
            } else if (sdk >= 24) {
                built = compatBuilder.a_4.build();
                if (compatBuilder.g != 0) {
                    if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && compatBuilder.g == 2) {
                        compatBuilder.a(built);
                    }
                    if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && compatBuilder.g == 1) {
                        compatBuilder.a(built);
                    }
                }
            } else {
                compatBuilder.a_4.setExtras(compatBuilder.f);
                built = compatBuilder.a_4.build();
                RemoteViews contentView = compatBuilder.c;
                if (contentView != null) {
                    built.contentView = contentView;
                }
                RemoteViews bigContentView = compatBuilder.d;
                if (bigContentView != null) {
                    built.bigContentView = bigContentView;
                }
                RemoteViews headsUpContentView = compatBuilder.h;
                if (headsUpContentView != null) {
                    built.headsUpContentView = headsUpContentView;
                }
                if (compatBuilder.g != 0) {
                    if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && compatBuilder.g == 2) {
                        compatBuilder.a(built);
                    }
                    if (built.getGroup() != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && compatBuilder.g == 1) {
                        compatBuilder.a(built);
                    }
                }
            }
            RemoteViews views = compatBuilder.b.F;
            if (views != null) {
                built.contentView = views;
            }
            if (style != null) {
                throw null;
            }
            if (style != null) {
                throw null;
            }
            if (style != null && built.extras != null) {
                throw null;
            }
            fragment.notification = built;
            fragment.notificationManager.notify(notificationId, fragment.notification);
            notificationId++;
        }
    }
}
