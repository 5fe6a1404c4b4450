/*
 * Shows the signed-in user's profile tab: nickname, signature, a round avatar, and menu rows that
 * open other screens. The session is built in onActivityCreated, and refreshProfile runs there and
 * again on every onResume. refreshProfile loads the avatar from the external Meet/IMG folder or,
 * when the file is absent, starts an AvatarDownloadTask. That task's completion comes back through
 * avatarHandler, which reloads the same path. Page start and end are reported to StatService on
 * resume and pause.
 */
package app.meet.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.calrolia.meet.AboutActivity;
import com.calrolia.meet.FeedBackActivity;
import com.calrolia.meet.ModifyMeActivity;
import com.calrolia.meet.PrivacyActivity;
import com.calrolia.meet.R;
import com.calrolia.meet.SettingActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.support.UserSession;
import app.util.HttpUtil;

public class MeFragment extends Fragment {
    public ImageView avatarView;
    public TextView nicknameView;
    public TextView signatureView;

    public RelativeLayout feedbackLayout;
    public RelativeLayout privacyLayout;
    public RelativeLayout aboutLayout;
    public RelativeLayout updateLayout;
    public RelativeLayout settingLayout;

    /**
     * Set in onActivityCreated, which the fragment lifecycle runs before onResume, so
     * refreshProfile and avatarHandler find it there.
     */
    public UserSession session;
    /**
     * Holds the last download task started; each refresh that finds no local file replaces it with
     * a new one on a new thread.
     */
    public Runnable avatarTask;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getContext(), "tab_me_frag");
        refreshProfile();
    }

    /**
     * The nickname is always overwritten, but the signature only when non-empty, so an empty
     * signature leaves the view's earlier text. An empty avatar name skips the avatar entirely. An
     * existing file at Meet/IMG/<avatar name> is decoded onto the view; otherwise a download
     * starts and the image arrives later through avatarHandler.
     */
    public final void refreshProfile() {
        nicknameView.setText(session.getUserName());
        if (!session.getAvatarUrl().equals("")) {
            String localAvatarPath = Environment.getExternalStorageDirectory() + "/Meet/IMG/" + session.getAvatarUrl();
            if (HttpUtil.fileExists(localAvatarPath)) {
                File avatarFile = new File(localAvatarPath);
                // Try-with-resources closes the stream; if BitmapFactory cannot decode the file it
                // returns null and setImageBitmap clears the view.
                try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.fromFile(avatarFile))) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    avatarView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if (!session.getAvatarUrl().equals("") && !HttpUtil.fileExists(Environment.getExternalStorageDirectory() + "/Meet/IMG/" + session.getAvatarUrl())) {
                    // The avatar name is also passed as the saved file name, so the download lands
                    // at exactly the path checked above; the transfer runs on its own thread, off
                    // the main thread.
                    avatarTask = new AvatarDownloadTask(this, "image", session.getAvatarUrl());
                    new Thread(avatarTask).start();
                }
            }
        }
        if (!session.getSignature().equals("")) {
            signatureView.setText(session.getSignature());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        session = new UserSession(getActivity());

        avatarView = getActivity().findViewById(R.id.tab_me_id_pic);
        // Clips the avatar to an oval the size of the view, so a square view shows as a circle;
        // setClipToOutline is what makes the outline take effect.
        avatarView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0,0, view.getWidth(),view.getHeight());
            }
        });
        avatarView.setClipToOutline(true);

        nicknameView = getActivity().findViewById(R.id.tab_me_nickname_textview);
        signatureView = getActivity().findViewById(R.id.tab_me_signture_textview);

        feedbackLayout = getActivity().findViewById(R.id.tab_me_feedback_RelativeLayout);
        // Each row gets its own listener instance; the listener tells the rows apart only by view
        // id.
        feedbackLayout.setOnClickListener(new MeMenuClickListener());
        privacyLayout = getActivity().findViewById(R.id.tab_me_private_RelativeLayout);
        privacyLayout.setOnClickListener(new MeMenuClickListener());
        aboutLayout = getActivity().findViewById(R.id.tab_me_about_RelativeLayout);
        aboutLayout.setOnClickListener(new MeMenuClickListener());
        updateLayout = getActivity().findViewById(R.id.tab_me_up_relativeLayout);
        updateLayout.setOnClickListener(new MeMenuClickListener());
        settingLayout = getActivity().findViewById(R.id.tab_me_seting_RelativeLayout);
        settingLayout.setOnClickListener(new MeMenuClickListener());

        refreshProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getContext(), "tab_me_frag");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_me, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    /**
     * Maps the clicked row's id to a screen and opens it with a slide animation; an unknown id
     * returns before anything starts. As a non-static inner class it uses this fragment's
     * getActivity and startActivity.
     */
    public class MeMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.tab_me_private_RelativeLayout:
                    intent = new Intent(getActivity(), PrivacyActivity.class);
                    break;
                case R.id.tab_me_up_relativeLayout:
                    intent = new Intent(getActivity(), ModifyMeActivity.class);
                    break;
                case R.id.tab_me_seting_RelativeLayout:
                    intent = new Intent(getActivity(), SettingActivity.class);
                    break;
                case R.id.tab_me_about_RelativeLayout:
                    intent = new Intent(getActivity(), AboutActivity.class);
                    break;
                case R.id.tab_me_feedback_RelativeLayout:
                    intent = new Intent(getActivity(), FeedBackActivity.class);
                    break;
                default:
                    return;
            }
            startActivity(intent);
            // Must come right after startActivity to replace the default transition for that
            // launch.
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment, so handleMessage can update
     * avatarView even though AvatarDownloadTask posts from a worker thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler avatarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only what == 1, sent by AvatarDownloadTask on completion, is handled; the path is
            // rebuilt from the session so it matches the name the task saved under.
            switch (msg.what) {
                case 1:
                    String localAvatarPath = Environment.getExternalStorageDirectory() + "/Meet/IMG/" + session.getAvatarUrl();
                    if (HttpUtil.fileExists(localAvatarPath)) {
                        File avatarFile = new File(localAvatarPath);
                        try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.fromFile(avatarFile))) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            avatarView.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
}
