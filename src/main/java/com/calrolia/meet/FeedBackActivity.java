/*
 * Collects a feedback report made of a category, title, contact and body, and posts it with the
 * session token on a background thread. The form also shows the user's name and, when the file is
 * found on external storage, a circular local avatar. A submit click copies the three text fields
 * into fields, rejects the first empty one and asks for confirmation. submitFeedback then builds
 * the request from those fields and kind. The worker posts 0 or -1 to messageHandler on the main
 * thread, which either thanks the user and closes the screen or reports failure and leaves the
 * form for another try.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.support.StatusBarUtil;
import app.support.UserSession;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity {

    public UserSession userSession;
    public Button backButton;
    public Button submitButton;
    public ImageView avatarView;
    public Spinner kindSpinner;
    public EditText titleEdit;
    public EditText contactEdit;
    public EditText contentEdit;
    public TextView nicknameView;
    public LinearLayout rootLayout;
    public ScrollView scrollView;

    /**
     * These are filled from the edit texts only on a submit click. The worker thread reads these
     * strings, never the views.
     */
    public String title = "";
    public String contact = "";
    public String content = "";
    /**
     * Set to the spinner position plus one, so the first entry is 1. It stays 1 until a selection
     * arrives.
     */
    public int kind = 1; //意见种类

    public Runnable workerTask;

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            if (m.what == 0) {
                Toast.makeText(getApplicationContext(), "您的反馈已接收，非常感谢", Toast.LENGTH_LONG).show();
                finish();
            } else
                Toast.makeText(getApplicationContext(), "反馈上传失败", Toast.LENGTH_LONG).show();
        }
    };

    public final void submitFeedback() {
        workerTask = new Runnable() {
            public void run() {

                JSONObject req = new JSONObject();
                try {
                    // The user id goes in the body, while the session token is passed separately
                    // to the request helper.
                    req.put("uid", userSession.getUserDid());
                    req.put("kind", kind);
                    req.put("title", title);
                    req.put("contact", contact);
                    req.put("content", content);
                } catch (JSONException e) {
                    // A put failure is only logged. The request is still sent with whatever fields
                    // were added before it.
                    e.printStackTrace();
                }

                String res = HttpUtil.postJsonWithToken("https://www.app-server.example:6688/api/addfeedback", userSession.getToken(), req, "UTF-8");
                Message m = new Message();
                try {
                    JSONObject j = new JSONObject(res);

                    // Only status 200 counts as success. A non-JSON reply or a missing status
                    // field lands in the catch and posts -1.
                    if (j.getInt("status") == 200)
                        m.what = 0;
                    else
                        m.what = -1;

                    messageHandler.sendMessage(m);
                } catch (JSONException e) {
                    e.printStackTrace();
                    m.what = -1;
                    messageHandler.sendMessage(m);
                }
            }
        };
        new Thread(workerTask).start();
    }

    public static void submitFromDialog(FeedBackActivity activity) {
        activity.submitFeedback();
    }

    /**
     * Reached only after title, contact and content are all non-empty. Cancelling sends nothing
     * and leaves the typed text in place.
     */
    public final void confirmSubmit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("此时");
        builder.setMessage("是否提交反馈?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitFromDialog(FeedBackActivity.this);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false, this);
        setContentView(R.layout.feedback_activity);
        userSession = new UserSession(this);

        rootLayout = (LinearLayout) findViewById(R.id.feedback_act_all_ly);
        rootLayout.setOnTouchListener(new LinearLayout.OnTouchListener() {
            // Returning false lets the touch continue to children and scrolling. A down event that
            // HttpUtil.isTouchOutside reports as outside the focused view only hides the keyboard.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View v2 = getCurrentFocus();
                    if (HttpUtil.isTouchOutside(v2, event)) {
                        HttpUtil.hideKeyboard(FeedBackActivity.this);
                    }
                }
                return false;
            }
        });

        scrollView = (ScrollView) findViewById(R.id.feedback_act_scrollview);
        // Repeats the root layout's keyboard dismissal for touches delivered to the scroll view.
        scrollView.setOnTouchListener(new ScrollView.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View v2 = getCurrentFocus();
                    if (HttpUtil.isTouchOutside(v2, event)) {
                        HttpUtil.hideKeyboard(FeedBackActivity.this);
                    }
                }
                return false;
            }
        });

        avatarView = (ImageView) findViewById(R.id.tab_me_feedback_icon);

        // Outline可用于制作各种形状的View；
        // setOutlineProvider方法用于自定义View的轮廓；
        // 若不设置，则会通过背景图像来定义
        avatarView.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View v, Outline outline) {
                // The oval fills the view's bounds, so a square view clips the avatar to a circle.
                // setClipToOutline below is what applies the clip.
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        avatarView.setClipToOutline(true);

        // 加载本地头像
        if (!userSession.getAvatarUrl().equals("")) {
            // The avatar value is used as a file name under Meet/IMG on external storage. If it is
            // empty or the file is missing, the layout's default image stays.
            String root = String.valueOf(Environment.getExternalStorageDirectory());
            String imgDir = "/Meet/IMG/";
            String pic = userSession.getAvatarUrl();
            if (HttpUtil.fileExists(root + imgDir + pic)) {
                File imageFile = new File(root + imgDir + pic);
                // try-with-resources closes the stream even when decoding fails. An IOException is
                // only logged and the default image remains.
                try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(imageFile))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    avatarView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        nicknameView = (TextView) findViewById(R.id.feedback_nicknameT);
        nicknameView.setText(userSession.getUserName());

        backButton = (Button) findViewById(R.id.feedback_act_backbutton);
        // The back button shares SubmitClickListener, which branches on the view id.
        backButton.setOnClickListener(new FeedBackActivity.SubmitClickListener());
        submitButton = (Button) findViewById(R.id.feedback_submit);

        submitButton.setOnClickListener(new FeedBackActivity.SubmitClickListener());
        titleEdit = (EditText) findViewById(R.id.et_feed_title);
        contactEdit = (EditText) findViewById(R.id.et_feed_contact);
        contentEdit = (EditText) findViewById(R.id.et_feed_content);


        kindSpinner = (Spinner) findViewById(R.id.feedback_spinner);
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // Positions start at 0; for example, position 2 gives kind 3.
                kind = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                kind = 1;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    public class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.feedback_submit) {
                // All three fields are captured on every submit click, then checked in the order
                // title, contact, content. Only the first empty one is reported.
                title = titleEdit.getText().toString();
                contact = contactEdit.getText().toString();
                content = contentEdit.getText().toString();
                if (title.equals(""))
                    Toast.makeText(getApplicationContext(), "请填写意见主题", Toast.LENGTH_LONG).show();
                else if (contact.equals(""))
                    Toast.makeText(getApplicationContext(), "请填写您的联系方式", Toast.LENGTH_LONG).show();
                else if (content.equals(""))
                    Toast.makeText(getApplicationContext(), "请填写意见内容", Toast.LENGTH_LONG).show();
                else
                    confirmSubmit();
            } else if (id == R.id.feedback_act_backbutton)
                finish();
        }
    }

}
