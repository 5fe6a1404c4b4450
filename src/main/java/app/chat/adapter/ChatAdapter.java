/*
 * Turns a list of Tally messages into list rows, using a view holder kept in each row's tag.
 * getView inflates one layout that holds both a left and a right set of text, voice and image
 * panels. It fills only the panels for the message's type and side, then shows that side and hides
 * the other. Avatars load only when a row is first inflated, so recycled rows keep them. Voice
 * rows get a VoiceClickListener, which plays through a static MediaPlayer in AudioHelper and
 * writes a played mark into the shared UserSession preferences; getView reads that mark to show or
 * hide the unread dot. Image rows get an ImageClickListener that opens the picture's file.
 */
package app.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.HttpUtil;

import app.meet.ui.ChatFragment;
import app.meet.ui.chat.audio.AudioHelper;
import app.meet.ui.chat.audio.PlayerErrorListener;
import app.support.FaceData;
import app.support.Tally;
import app.support.UserSession;

import com.calrolia.meet.ImageActivity;
import com.calrolia.meet.MainFragActivity;
import com.calrolia.meet.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Builds rows for a list of Tally messages. type picks text (0), voice (1) or image (2). A
 * direction of 1 fills the right-side panels, and any other value fills the left-side ones.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to open image files through its content resolver and to convert dp
     * values to pixels.
     */
    public Context context;

    /**
     * Kept by reference as passed in, not copied; getCount, getItem and getView read it directly,
     * so the caller's changes appear the next time rows are built.
     */
    public List<Tally> messages;
    /**
     * Static, so every ChatAdapter and the static VoiceClickListener share it; each constructor
     * call replaces it with a new session on the same "userdata" preferences.
     */
    public static UserSession userSession;

    public ChatAdapter(Context ctx, List<Tally> data) {
        context = ctx;
        messages = data;
        userSession = new UserSession(context);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not follow a message when items are inserted or
        // removed above it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        Tally message = messages.get(position);
        int msgContentType = message.type;
        int msgDirectionType = message.direction;
        // Lookups, outline clipping and avatar loading happen only here, on first inflation; a
        // recycled row reuses them through its tag, so an avatar file that changes later shows
        // only on newly inflated rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chatlistcontent, null);
            vh = new ViewHolder();

            System.out.println("消息内容类型 "+ msgContentType+"发送接收类型 "+msgDirectionType);
            vh.rightLayout = (LinearLayout) convertView.findViewById(R.id.right_layout);
            vh.rightTextLayout = (LinearLayout) convertView.findViewById(R.id.right_text_ly);
            vh.rightVoiceLayout = (LinearLayout) convertView.findViewById(R.id.right_voice_ly);
            vh.rightImageLayout = (LinearLayout) convertView.findViewById(R.id.right_image_ly);

            vh.leftLayout = (LinearLayout) convertView.findViewById(R.id.left_layout);
            vh.leftTextLayout = (LinearLayout) convertView.findViewById(R.id.left_text_ly);
            vh.leftVoiceLayout = (LinearLayout) convertView.findViewById(R.id.left_voice_ly);
            vh.leftImageLayout = (LinearLayout) convertView.findViewById(R.id.left_image_ly);

            vh.leftTextContent = (TextView) convertView.findViewById(R.id.left_text_content);
            vh.leftUserHead = (ImageView) convertView.findViewById(R.id.left_text_userhead);
            // An oval outline plus setClipToOutline(true) crops the avatar to a circle sized to
            // the view's current width and height.
            vh.leftUserHead.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.leftUserHead.setClipToOutline(true);
            vh.leftVoiceIcon = (ImageView) convertView.findViewById(R.id.left_voice_icon);
            vh.leftVoiceIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.leftVoiceIcon.setClipToOutline(true);
            convertView.findViewById(R.id.left_voice_an);
            vh.leftVoiceTime = (TextView) convertView.findViewById(R.id.left_voice_time);
            vh.leftVoiceContent = (LinearLayout) convertView.findViewById(R.id.left_voice_content);
            vh.leftVoiceNew = (ImageView) convertView.findViewById(R.id.left_voice_new);
            vh.leftImageIcon = (ImageView) convertView.findViewById(R.id.left_image_icon);
            vh.leftImageIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.leftImageIcon.setClipToOutline(true);
            vh.leftImageView = (ImageView) convertView.findViewById(R.id.left_image_iv);
            vh.leftImageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The radius 20 is in pixels, not dp, so the corner rounding looks smaller on
                    // denser screens.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 20);
                }
            });
            vh.leftImageView.setClipToOutline(true);

            // The chat mate's picture always comes from the fixed file ChatMateImg.jpg;
            // ChatFragment.avatarPath is only tested for being empty, and both flags are read at
            // inflate time.
            if (!ChatFragment.avatarPath.equals("") && ChatFragment.hasAvatar) {
                String imgName = Environment.getExternalStorageDirectory() + "/Meet/IMG/" + "ChatMateImg.jpg";
                if (HttpUtil.fileExists(imgName)) {
                    File f = new File(imgName);
                    // try-with-resources closes the stream; on IOException the trace is printed
                    // and the left avatar views keep their layout images.
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(f))) {
                        Bitmap leftIcon = BitmapFactory.decodeStream(in);
                        // One decoded bitmap is shared by the three left avatar views instead of
                        // being decoded three times.
                        vh.leftUserHead.setImageBitmap(leftIcon);
                        vh.leftVoiceIcon.setImageBitmap(leftIcon);
                        vh.leftImageIcon.setImageBitmap(leftIcon);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            vh.rightTextContent = (TextView) convertView.findViewById(R.id.right_text_content);
            vh.rightUserHead = (ImageView) convertView.findViewById(R.id.right_text_userhead);
            vh.rightUserHead.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.rightUserHead.setClipToOutline(true);
            vh.rightVoiceIcon = (ImageView) convertView.findViewById(R.id.right_voice_icon);
            vh.rightVoiceIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.rightVoiceIcon.setClipToOutline(true);
            convertView.findViewById(R.id.right_voice_an);
            vh.rightVoiceTime = (TextView) convertView.findViewById(R.id.right_voice_time);
            vh.rightVoiceContent = (LinearLayout) convertView.findViewById(R.id.right_voice_content);
            vh.rightImageIcon = (ImageView) convertView.findViewById(R.id.right_image_icon);
            vh.rightImageIcon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            vh.rightImageIcon.setClipToOutline(true);
            vh.rightImageView = (ImageView) convertView.findViewById(R.id.right_image_iv);
            vh.rightImageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 20);
                }
            });
            vh.rightImageView.setClipToOutline(true);

            // 设置自己头像
            if (!userSession.getAvatarUrl().equals("")) {

                // The stored "avatarurl" value is appended as a file name under the same Meet/IMG
                // folder, and the three right avatar views are set only when that file exists.
                String imgName = Environment.getExternalStorageDirectory() + "/Meet/IMG/" + userSession.getAvatarUrl();
                if (HttpUtil.fileExists(imgName)) {
                    File f = new File(imgName);
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(f))) {
                        Bitmap rightIcon = BitmapFactory.decodeStream(in);
                        vh.rightUserHead.setImageBitmap(rightIcon);
                        vh.rightVoiceIcon.setImageBitmap(rightIcon);
                        vh.rightImageIcon.setImageBitmap(rightIcon);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The else branch reads this tag back; without it, a recycled row would give a null
            // holder.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Only the panels for the message's own side are filled. The other side keeps what a
        // recycled row left there and is hidden by the block after the switch. A type other
        // than 0, 1 or 2 changes no panel.
        switch (msgContentType) {

            case 0: // 文本
                if (msgDirectionType != 1) {
                    // The pattern's alternatives are tried left to right, so "#100" is taken whole
                    // before "#10" can match, "#42" matches as two digits and "#7" as one, while a
                    // lone "#0" matches nothing.
                    vh.leftTextContent.setText(FaceData.replaceFaces(context, message.content,"#100|#[0-9][0-9]|#[1-9]"));
                    vh.leftTextLayout.setVisibility(View.VISIBLE);
                    vh.leftVoiceLayout.setVisibility(View.GONE);
                    vh.leftImageLayout.setVisibility(View.GONE);
                }else{
                    vh.rightTextContent.setText(FaceData.replaceFaces(context,message.content,"#100|#[0-9][0-9]|#[1-9]"));
                    vh.rightTextLayout.setVisibility(View.VISIBLE);
                    vh.rightVoiceLayout.setVisibility(View.GONE);
                    vh.rightImageLayout.setVisibility(View.GONE);
                }
                break;
            case 2: // 图片
                if (msgDirectionType != 1) {
                    // For image messages, content holds a local file path, used both to load the
                    // picture and, through ImageClickListener, to open it.
                    String imgName = message.content;
                    // A recycled row must not keep the previous message's picture or click.
                    vh.leftImageView.setImageDrawable(null);
                    vh.leftImageView.setOnClickListener(null);
                    // When the file is missing, the cleared view stays empty, but the image panel
                    // is still made visible below.
                    if (HttpUtil.fileExists(imgName)) {
                        File f = new File(imgName);
                        try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(f))) {
                            Bitmap leftImg = BitmapFactory.decodeStream(in);
                            // A file that is not a picture decodes to null and shows nothing.
                            if (leftImg != null) {
                                ViewGroup.LayoutParams param = vh.leftImageView.getLayoutParams();
                                // Width grows linearly with the bitmap's pixel width. A 1000-pixel
                                // image passes 90 and 30 (1000×60/2000) to HttpUtil.dpToPx. From 2000 pixels on,
                                // the single argument 150 is used.
                                if (leftImg.getWidth() < 2000) {
                                    param.width = HttpUtil.dpToPx(context, 90.0f) + HttpUtil.dpToPx(context, (leftImg.getWidth() * 60) / 2000.0f);
                                } else {
                                    param.width = HttpUtil.dpToPx(context, 150.0f);
                                }
                                // Setting the params again applies the new width; the height stays
                                // as the layout defined it.
                                vh.leftImageView.setLayoutParams(param);
                                vh.leftImageView.setImageBitmap(leftImg);
                                // Only rows whose bitmap decoded get a click that opens the full
                                // picture.
                                vh.leftImageView.setOnClickListener(new ImageClickListener(message));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println("消息中的图片文件找不到");
                        }
                    }
                    vh.leftTextLayout.setVisibility(View.GONE);
                    vh.leftVoiceLayout.setVisibility(View.GONE);
                    vh.leftImageLayout.setVisibility(View.VISIBLE);
                } else {
                    String imgName = message.content;
                    // Cleared for the same reason as on the left, since right rows are recycled
                    // too.
                    vh.rightImageView.setImageDrawable(null);
                    vh.rightImageView.setOnClickListener(null);
                    if (HttpUtil.fileExists(imgName)) {
                        File f = new File(imgName);
                        try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(f))) {
                            Bitmap rigtImg = BitmapFactory.decodeStream(in);
                            if (rigtImg != null) {
                                ViewGroup.LayoutParams param = vh.rightImageView.getLayoutParams();
                                // Uses the same width rule as the left side, so a picture gets the
                                // same width on either side.
                                if (rigtImg.getWidth() < 2000) {
                                    param.width = HttpUtil.dpToPx(context, 90.0f) + HttpUtil.dpToPx(context, (rigtImg.getWidth() * 60) / 2000.0f);
                                } else {
                                    param.width = HttpUtil.dpToPx(context, 150.0f);
                                }
                                vh.rightImageView.setLayoutParams(param);
                                vh.rightImageView.setImageBitmap(rigtImg);
                                vh.rightImageView.setOnClickListener(new ImageClickListener(message));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println("消息中的图片文件找不到");
                        }
                    }
                    vh.rightTextLayout.setVisibility(View.GONE);
                    vh.rightVoiceLayout.setVisibility(View.GONE);
                    vh.rightImageLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 1: // 语音
                if (msgDirectionType != 1) {
                    ViewGroup.LayoutParams param = vh.leftVoiceContent.getLayoutParams();
                    // The bubble width takes the argument 75 plus 125 for each 60 units of
                    // message.duration, capped at the result for 200. A duration of 30 adds 62.5. Durations
                    // from about 60 upward reach the cap.
                    float base = 75.0f;
                    // The base and the duration part each go through dpToPx on their own, and the
                    // two pixel values are added.
                    int load = HttpUtil.dpToPx(context, base);
                    param.width = HttpUtil.dpToPx(context, (125.0f * message.duration) / 60) + load;
                    // Comparing against dpToPx(200) keeps the cap in the same pixel units as the
                    // sum.
                    if (param.width > HttpUtil.dpToPx(context, 200.0f)) {
                        param.width = HttpUtil.dpToPx(context, 200.0f);
                    }
                    System.out.println(new StringBuilder("计算后的收到宽度是 ").append(param.width).append(" long ").append(message.duration));
                    vh.leftVoiceContent.setLayoutParams(param);

                    System.out.println(new StringBuilder(" 名称是 ").append(message.content)
                            .append("缓存的内容是").append(userSession.getPreference(message.content)));
                    // A non-empty preference under the message's content means the clip has been
                    // played. VoiceClickListener writes "played" there, so the dot stays hidden
                    // afterwards.
                    if (!userSession.getPreference(message.content).equals("")) {
                        vh.leftVoiceNew.setVisibility(View.GONE);
                    }else{
                        vh.leftVoiceNew.setVisibility(View.VISIBLE);
                    }
                    // Only left rows get the dot, so a click hides it at once, without waiting for
                    // the list to be rebuilt.
                    VoiceClickListener voiceListener = new VoiceClickListener(message, R.id.left_voice_an);
                    voiceListener.unreadDot = vh.leftVoiceNew;
                    // The listener sits on the bubble, and onClick looks up left_voice_an inside
                    // the clicked view, so that view has to be found within left_voice_content.
                    vh.leftVoiceContent.setOnClickListener(voiceListener);
                    // The value is rounded to a whole number: a duration of 4.6 shows 5''.
                    vh.leftVoiceTime.setText(Math.round(message.duration) + "''");
                    vh.leftTextLayout.setVisibility(View.GONE);
                    vh.leftVoiceLayout.setVisibility(View.VISIBLE);
                    vh.leftImageLayout.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams param = vh.rightVoiceContent.getLayoutParams();
                    float base = 75.0f;
                    int load = HttpUtil.dpToPx(context, base);
                    param.width = HttpUtil.dpToPx(context, (125.0f * message.duration) / 60) + load;
                    if (param.width > HttpUtil.dpToPx(context, 200.0f)) {
                        param.width = HttpUtil.dpToPx(context, 200.0f);
                    }
                    vh.rightVoiceContent.setLayoutParams(param);
                    // Right rows have no unread dot and no played check; the listener's unreadDot
                    // stays null, which onClick skips.
                    vh.rightVoiceContent.setOnClickListener(new VoiceClickListener(message, R.id.right_voice_an));
                    vh.rightVoiceTime.setText(Math.round(message.duration) + "''");
                    vh.rightTextLayout.setVisibility(View.GONE);
                    vh.rightVoiceLayout.setVisibility(View.VISIBLE);
                    vh.rightImageLayout.setVisibility(View.GONE);
                }

                break;
        }

        // Only Tally.LEFT or 1 switch sides. Other direction values leave both visibilities as the
        // recycled row had them.
        if (msgDirectionType == Tally.LEFT) {
            vh.leftLayout.setVisibility(View.VISIBLE);
            vh.rightLayout.setVisibility(View.GONE);
        } else if (msgDirectionType == 1) {
            vh.leftLayout.setVisibility(View.GONE);
            vh.rightLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Plays the file whose path is message.content and animates the view with the given id inside
     * the clicked bubble. One MediaPlayer and one playing view are shared by all rows.
     */
    public static class VoiceClickListener implements View.OnClickListener {
        /**
         * content is both the audio file path given to MediaPlayer and the preference key of the
         * played mark.
         */
        public Tally message;
        /**
         * Id of the view inside the clicked bubble whose background is swapped for the play
         * animation.
         */
        public int viewId;

        /**
         * Set after construction for left rows only; it stays null for right rows.
         */
        public ImageView unreadDot;
        /**
         * Static, so at most one bubble shows the animation: each click first restores the
         * previous one.
         */
        public static View playingView;

        public VoiceClickListener(Tally message, int viewId) {
            this.message = message;
            this.viewId = viewId;
        }

        @Override
        public void onClick(View v) {
            if (unreadDot != null)
                unreadDot.setVisibility(View.GONE);

            System.out.println(new StringBuilder(" onclick名称是 ").append(message.content)
                    .append("缓存的内容是").append(userSession.getPreference(message.content)));
            // Storing "played" under the content in the shared "userdata" preferences keeps the
            // unread dot hidden after rows are rebuilt. UserSession.clear() also removes these
            // marks.
            userSession.editor.putString(message.content, "played");
            // commit() writes synchronously, so the mark is stored before playback starts and
            // before any rebuilt row reads it.
            userSession.editor.commit();

            System.out.println(new StringBuilder(" onclick名称是 ").append(message.content)
                    .append("缓存的修改后的内容是").append(userSession.getPreference(message.content)));

            // Restoring adj on the old view before reassigning keeps two bubbles from animating
            // when a second clip is clicked during playback.
            if (playingView != null) {
                playingView.setBackgroundResource(R.drawable.adj);
                playingView = null;
            }
            playingView = v.findViewById(viewId);
            // The cast needs play_anim to be an animation-list drawable, and start() is required
            // because an AnimationDrawable does not run on its own.
            playingView.setBackgroundResource(R.drawable.play_anim);
            ((AnimationDrawable) playingView.getBackground()).start();

            String fileName = message.content;
            // Reads the static playingView when playback ends, so it restores whichever bubble is
            // current then; because each click resets the player, only the latest clip's
            // completion fires.
            MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingView.setBackgroundResource(R.drawable.adj);
                }
            };

            // AudioHelper.userSession re-reads "isSpeeker" on every click, so a changed setting
            // applies to the next clip played.
            if (AudioHelper.userSession.isSpeeker()) {
                AudioHelper.setSpeakerMode();
            } else {
                AudioHelper.setEarpieceMode();
            }

            // The shared player is created once and gets its error listener only then; later
            // clicks call reset(), which stops any clip in progress and returns it to the idle
            // state that setDataSource needs.
            if (AudioHelper.player == null) {
                AudioHelper.player = new MediaPlayer();
                AudioHelper.player.setOnErrorListener(new PlayerErrorListener());
            } else {
                AudioHelper.player.reset();
            }

            try {
                // The order matters: stream type and completion listener first, then
                // setDataSource, then the synchronous prepare(), which must succeed before
                // start().
                AudioHelper.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AudioHelper.player.setOnCompletionListener(completion);
                AudioHelper.player.setDataSource(fileName);
                AudioHelper.player.prepare();
                AudioHelper.player.start();
            } catch (IOException e) {
                e.printStackTrace();
                playingView.setBackgroundResource(R.drawable.adj);
            }
        }

    }

    /**
     * Caches one row's views so recycled rows skip findViewById; every row holds both sides'
     * panels, and getView only switches which side is visible.
     */
    public class ViewHolder {
        public LinearLayout leftLayout;
        public LinearLayout leftTextLayout;
        public LinearLayout leftVoiceLayout;
        public LinearLayout leftImageLayout;

        public LinearLayout rightLayout;
        public LinearLayout rightTextLayout;
        public LinearLayout rightVoiceLayout;
        public LinearLayout rightImageLayout;

        public TextView rightTextContent;
        public TextView rightVoiceTime;

        public ImageView rightUserHead;
        public ImageView rightVoiceIcon;
        public ImageView rightImageIcon;
        public ImageView rightImageView;

        public LinearLayout leftVoiceContent;
        public TextView leftVoiceTime;
        public ImageView leftVoiceIcon;
        public ImageView leftVoiceNew;
        public ImageView leftImageIcon;
        public ImageView leftImageView;

        public TextView leftTextContent;
        public ImageView leftUserHead;

        public LinearLayout rightVoiceContent;

    }


    /**
     * Opens ImageActivity through MainFragActivity.getInstance() rather than the adapter's
     * context.
     */
    public class ImageClickListener implements View.OnClickListener {
        public Tally message;

        public ImageClickListener(Tally message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainFragActivity.getInstance(), ImageActivity.class);
            intent.putExtra("isSelect", false);
            // The local path in content becomes a file Uri for the "select_uri" extra, and
            // "isSelect" false is passed with it.
            intent.putExtra("select_uri", Uri.fromFile(new File(message.content)));
            MainFragActivity.getInstance().startActivity(intent);
        }
    }

}
