/*
 * Lets the signed-in user edit their profile: nickname, age and signature in text fields, plus an
 * avatar that is picked from the gallery, cropped and compressed. Each editable field has a
 * TextWatcher that sets a change flag, and the submit button only opens the confirmation dialog
 * when at least one flag is set. Network calls run on background threads and report back through
 * messageHandler: 1 and -1 for the profile update, 2 and -2 for the avatar upload. A successful
 * upload chains into submitProfile, so the new avatar name is sent along with the other changed
 * fields. The change flags and avatarName are shared between the UI thread and these worker
 * threads.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.meet.ui.ModifyMeCancelListener;
import app.meet.ui.ModifyMeConfirmListener;
import app.support.StatusBarUtil;
import app.support.UserSession;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyMeActivity extends Activity
{
	public UserSession userInfo;
	public Button backButton;
	public FrameLayout avatarFrame;
	public ImageView avatarView;
	public EditText nicknameEdit;
	public TextView uidText;
	public TextView sexText;
	public EditText ageEdit;
	public EditText signatureEdit;
	public TextView addressText;
	public Button submitButton;
	public LinearLayout rootLayout;
	public ScrollView scrollView;
	/**
	 * Each flag is true while its field holds non-blank text the user entered after loading. All
	 * are cleared after a successful save.
	 */
	public boolean avatarChanged = false;
	public boolean nicknameChanged = false;
	public boolean ageChanged = false;
	public boolean signatureChanged = false;
	public Runnable submitRunnable;
	public Runnable uploadRunnable;
	/**
	 * Server file name from the last successful upload. While it is empty, submitProfile sends no
	 * avatar key.
	 */
	public String avatarName = "";
	/**
	 * Fixed file that the crop activity writes into. It is read back when request 3 returns.
	 */
	public Uri cropUri;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_me_activity);

		StatusBarUtil.setTranslucentStatus(this);
		StatusBarUtil.setStatusBarLightMode(false, this);

		userInfo = new UserSession(this);

		rootLayout = (LinearLayout)findViewById(R.id.modify_act_all_ly);
		// On touch-down outside the focused view the keyboard is hidden. Returning false lets the
		// touch still reach child views, and the scroll view below does the same so it keeps
		// scrolling.
		rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(HttpUtil.isTouchOutside(getCurrentFocus(), motionEvent))
						HttpUtil.hideKeyboard(ModifyMeActivity.this);
				}
				return false;
			}
		});

		scrollView = (ScrollView)findViewById(R.id.modify_act_scrollview);
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(HttpUtil.isTouchOutside(getCurrentFocus(), event))
						HttpUtil.hideKeyboard(ModifyMeActivity.this);
				}
				return false;
			}
		});

		backButton = (Button)findViewById(R.id.modify_act_backbutton);
		backButton.setOnClickListener(new ModifyMeClickListener());

		avatarView = (ImageView)findViewById(R.id.modify_act_icon);
		// 对用头像进行圆角处理
		avatarView.setOutlineProvider(new ViewOutlineProvider()
		{
			@Override
			public void getOutline(View view, Outline outline)
			{
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		avatarView.setClipToOutline(true);
		// The avatar is loaded only from the local copy under /Meet/IMG, named by the stored
		// avatar file name. If that file is absent, the layout's default image stays.
		if(!userInfo.getAvatarUrl().equals(""))
		{
			String avatar_path = Environment.getExternalStorageDirectory() + "/Meet/IMG/" + userInfo.getAvatarUrl();
			if(HttpUtil.fileExists(avatar_path))
			{
				File avatar_file = new File(avatar_path);
				try(InputStream in = getContentResolver().openInputStream(Uri.fromFile(avatar_file)))
				{
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					avatarView.setImageBitmap(bitmap);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		avatarFrame = (FrameLayout)findViewById(R.id.modify_me_icon_framelayout);
		avatarFrame.setOnClickListener(new ModifyMeClickListener());

		submitButton = (Button)findViewById(R.id.modify_me_submit);
		submitButton.setOnClickListener(new ModifyMeClickListener());

		nicknameEdit = (EditText)findViewById(R.id.modify_act_nickname_et);
		// The text is set before the watcher is attached, so the stored nickname does not set
		// nicknameChanged.
		nicknameEdit.setText(userInfo.getUserName());
		nicknameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Blank or whitespace-only text clears the flag, so an emptied field is left out
				// of the update instead of being sent as an empty string.
				if(s.toString().trim().length() != 0) nicknameChanged = true;
				else nicknameChanged = false;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		uidText = (TextView)findViewById(R.id.modify_act_uid_tv);
		uidText.setText("" + userInfo.getUserId());

		sexText = (TextView)findViewById(R.id.modify_act_sex_et);
		// Sex is read straight from prefs, with a default value, and is only displayed, never
		// submitted.
		userInfo.sex = userInfo.prefs.getString("sex", "未知");
		sexText.setText(userInfo.sex);

		ageEdit = (EditText)findViewById(R.id.modify_act_age_et);
		ageEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.toString().trim().length() != 0) ageChanged = true;
				else ageChanged = false;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		// The age watcher is already attached here, so setText fires onTextChanged and sets
		// ageChanged. The reset below undoes that, so a loaded age does not count as an edit.
		userInfo.age = userInfo.prefs.getString("age", "");
		if(!userInfo.age.equals(""))
		{
			userInfo.age = userInfo.prefs.getString("age", "");
			ageEdit.setText(userInfo.age);
			ageChanged = false;
		}

		addressText = (TextView)findViewById(R.id.modify_act_address_tv);
		if(!userInfo.getAddress().equals("")) addressText.setText(userInfo.getAddress());

		signatureEdit = (EditText)findViewById(R.id.modify_act_signature_et);
		signatureEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.toString().trim().length() != 0) signatureChanged = true;
				else signatureChanged = false;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		if(!userInfo.getSignature().equals("")) signatureEdit.setText(userInfo.getSignature());
		// The signature watcher was attached before setText, so the flag is reset unconditionally
		// after loading.
		signatureChanged = false;

		cropUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Meet/IMG/temp_crop.jpg"));
	}

	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The Handler is created with the activity, so these cases run on the main thread and
			// can safely touch views and show toasts.
			switch(msg.what)
			{
				case 1:
					Toast.makeText(ModifyMeActivity.this, "资料保存成功", Toast.LENGTH_LONG).show();
					String result = (String)msg.obj;
					// The server response string is handed to the session to refresh the cached
					// user data. Then every flag is cleared and the screen closes.
					userInfo.loadUserInfo(result);
					avatarChanged = false;
					ageChanged = false;
					nicknameChanged = false;
					signatureChanged = false;
					ModifyMeActivity.this.finish();
					break;
				case -1:
					Toast.makeText(ModifyMeActivity.this, "资料保存失败", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(ModifyMeActivity.this, "头像上传成功", Toast.LENGTH_LONG).show();
					// The upload thread has already stored the returned file name in avatarName,
					// so the profile submit that follows includes it.
					onAvatarUploaded(ModifyMeActivity.this);
					break;
				case -2:
					Toast.makeText(ModifyMeActivity.this, "头像上传失败", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	public static void onAvatarUploaded(ModifyMeActivity avatarActivity)
	{
		avatarActivity.submitProfile();
	}

	public final void submitProfile()
	{
		// The JSON body holds only the flagged fields, each trimmed, plus avatar when avatarName
		// is non-empty. For example, editing only the age sends just {"age": ...}.
		this.submitRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject param = new JSONObject();
				try
				{
					if(nicknameChanged) param.put("nickname", nicknameEdit.getText().toString().trim());
					if(ageChanged) param.put("age", ageEdit.getText().toString().trim());
					if(signatureChanged) param.put("signature", signatureEdit.getText().toString().trim());
					if(!avatarName.equals("")) param.put("avatar", avatarName);

					// The request is authenticated with the session token.
					String result = HttpUtil.updateUser("https://www.app-server.example:6688/api/user", userInfo.getToken(), param, "UTF-8");
					JSONObject json = new JSONObject(result);
					// Failure is the literal "-1" or status 400, and any other status counts as
					// success. Any JSONException, including a response that does not parse, also
					// ends as -1.
					if(result.equals("-1") || json.getInt("status") == 400)
					{
						Message msg = new Message();
						msg.what = -1;
						messageHandler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						messageHandler.sendMessage(msg);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Message msg = new Message();
					msg.what = -1;
					messageHandler.sendMessage(msg);
				}
			}
		};
		new Thread(this.submitRunnable).start();
	}

	/**
	 * Uploads the fixed avatar.jpg that the crop step wrote. On success it reads data.file_name
	 * from the response, stores it in avatarName and in the session, and posts 2 with the name in
	 * obj. A null result, "-1" or a missing field posts -2 instead.
	 */
	public final void uploadAvatar()
	{
		this.uploadRunnable = new Runnable()
		{
			// A new Runnable, with its own Message, is built on every call, so one Message is
			// never sent twice.
			public Message msg = new Message();
			public String fileName;

			@Override
			public void run()
			{
				String result = HttpUtil.upload("https://www.app-server.example:6688/api/upload", userInfo.getToken(), Environment.getExternalStorageDirectory() + "/Meet/IMG/avatar.jpg", "avatar.jpg", "image");
				if(result == null || result.equals("-1"))
				{
					msg.what = -2;
					messageHandler.sendMessage(msg);
				}
				else
				{
					try
					{
						JSONObject json = new JSONObject(result);
						JSONObject objSub = json.getJSONObject("data");
						fileName = objSub.getString("file_name");

						avatarName = fileName;
						userInfo.setAvatarUrl(avatarName);
						msg.what = 2;
						msg.obj = fileName;
						messageHandler.sendMessage(msg);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						msg.what = -2;
						messageHandler.sendMessage(msg);
					}
				}
			}
		};
		new Thread(this.uploadRunnable).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is ignored. Request 2 is the gallery pick from the click listener, which
		// starts a crop. Request 3 is that crop finishing. Cancelled results fall through and do
		// nothing.
		if(requestCode == 1) return;
		else if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 2:
					Uri uri = data.getData();
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(uri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 700);
					intent.putExtra("outputY", 700);
					// The crop is 1:1, scaled to 700x700. With return-data off and EXTRA_OUTPUT
					// set, the cropped image goes to cropUri instead of the Intent extras.
					intent.putExtra("return-data", false);
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					intent.putExtra("noFaceDetection", true);
					startActivityForResult(intent, 3);
					break;
				case 3:
					try
					{
						String avatar_path = Environment.getExternalStorageDirectory() + "/Meet/IMG/avatar.jpg";
						// The crop output is resolved to a file path and compressed into
						// avatar.jpg, which is the file uploadAvatar later sends.
						HttpUtil.compressImage(HttpUtil.getImagePath(this, cropUri), 80, avatar_path);
						InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(avatar_path)));
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// avatarChanged is set only when avatar.jpg decodes to a bitmap. Otherwise
						// the previous preview stays and the change is not counted.
						if(bitmap != null)
						{
							avatarView.setImageBitmap(bitmap);
							avatarChanged = true;
						}
						else
						{
							Toast.makeText(ModifyMeActivity.this, "图片加载失败，请换张重试", Toast.LENGTH_SHORT).show();
							avatarChanged = false;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Toast.makeText(ModifyMeActivity.this, "图片加载失败，请换张重试", Toast.LENGTH_SHORT).show();
						avatarChanged = false;
					}
			}
		}
	}

	/**
	 * One listener class serves the back button, the avatar frame and submit. The keyboard is
	 * hidden first on every click.
	 */
	public class ModifyMeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			HttpUtil.hideKeyboard(ModifyMeActivity.this);

			switch(view.getId())
			{
				case R.id.modify_act_backbutton:
					ModifyMeActivity.this.finish();
					break;
				case R.id.modify_me_icon_framelayout:
					Intent intentPickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intentPickImage, 2);
					break;
				case R.id.modify_me_submit:
					// With no change flag set, pressing submit does nothing and shows no message.
					if(ageChanged || nicknameChanged || signatureChanged || avatarChanged)
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(ModifyMeActivity.this);
						dialog.setIcon(R.drawable.logo);
						dialog.setTitle("此时");
						dialog.setMessage("是否提交修改?");
						dialog.setPositiveButton("确定", new ModifyMeConfirmListener(ModifyMeActivity.this));
						dialog.setNegativeButton("取消", new ModifyMeCancelListener(ModifyMeActivity.this));
						dialog.show();
					}
					break;
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Applies the slide-out animation on every close, including the one after a successful
		// save.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pause and resume are reported as a pair so the statistics service can measure time on
		// this screen.
		StatService.onPause(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}
}
