/*
 * Collects a new user's profile (nickname, signature, age, sex and an optional avatar) and saves
 * it to the server before opening the main screen. The avatar path goes through a storage
 * permission check, the gallery picker (request 2), the system crop into tempCropUri (request 3)
 * and compression into avatar.jpg, which is then shown in avatarView. Network calls run on plain
 * threads that report to resultHandler by message code. Upload results 2 and -2 both lead on to
 * saveProfile, and saveProfile results 1 and -1 end in the main screen or a failure toast. The UI
 * thread fills the text fields and sex, the upload thread fills avatarUrl, and the save thread
 * reads them all.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.meet.ui.ImproveFilesCancelListener;
import app.meet.ui.ImproveFilesConfirmListener;
import app.support.StatusBarUtil;
import app.support.UserSession;
import app.text.util.StringHelper;

import com.baidu.mobstat.StatService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImproveFilesActivity extends Activity {
	public UserSession userSession;
	public LinearLayout rootLayout;
	
	public EditText nicknameEdit;
	public EditText signatureEdit;
	public EditText ageEdit;
	public String nickname;
	public String signature;
	public String age;
	public RadioGroup sexGroup;
	public ImageView avatarView;
	public ImageButton okButton;
	/**
	 * Holds 1 or 2, as set by the sex radio group. It starts at 1, the same value the boy option
	 * sets.
	 */
	public int sex=1;
	/**
	 * Stays empty until an upload succeeds, and saveProfile leaves the avatar key out while it is
	 * empty.
	 */
	public String avatarUrl="";
	public Runnable uploadAvatarTask;
	public Runnable saveProfileTask;
	/**
	 * Becomes true only when the compressed avatar file decodes into a bitmap.
	 */
	public boolean avatarChanged=false;
	public Uri tempCropUri;
	
	@SuppressLint("HandlerLeak")
	public Handler resultHandler=new Handler(){
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch(message.what){
			case -1:
				Toast.makeText(ImproveFilesActivity.this, "资料保存失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(ImproveFilesActivity.this, "个人资料保存成功", Toast.LENGTH_SHORT).show();
				String serverReturn=(String)message.obj;
				// The server reply is loaded into the session before the main screen starts and
				// this screen finishes.
				userSession.loadUserInfo(serverReturn);
				Intent intent=new Intent(ImproveFilesActivity.this, MainFragActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				finish();
				break;
			case -2:
				// A failed upload still saves the other fields. avatarUrl is left unchanged, so
				// with no earlier upload no avatar is sent.
				Toast.makeText(ImproveFilesActivity.this, "头像上传失败,其它资料正在保存", Toast.LENGTH_SHORT).show();
				submitProfile(ImproveFilesActivity.this);
				break;
			case 2:
				Toast.makeText(ImproveFilesActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
				submitProfile(ImproveFilesActivity.this);
				break;
			}
		}
	};
	
	/**
	 * Uploads the avatar.jpg that onActivityResult writes, together with the session token, on a
	 * new thread.
	 */
	public final void uploadAvatar() {
		uploadAvatarTask=new Runnable(){
			Message message=new Message();
			String fileName;
			@Override
			public void run() {
				String result=HttpUtil.upload(
						"https://api.example:6688/api/upload",
						userSession.getToken(),
						Environment.getExternalStorageDirectory()
						+"/Meet/IMG/avatar.jpg",
						"avatar.jpg",
						"image");
				// A null reply or "-1" counts as failure. Otherwise the reply must contain
				// data.file_name, and any parse error also reports -2. The file name itself
				// becomes avatarUrl and is stored in the session.
				if(result!=null&&!result.equals("-1")){
					try {
						JSONObject jsonData=new JSONObject(result);
						jsonData=jsonData.getJSONObject("data");
						fileName=jsonData.getString("file_name");
						avatarUrl=fileName;
						userSession.setAvatarUrl(avatarUrl);
						message.what=2;
						message.obj=fileName;
						resultHandler.sendMessage(message);
					} catch (Exception e) {
						message.what=-2;
						resultHandler.sendMessage(message);
						e.printStackTrace();
					}
				} else {
					message.what=-2;
					resultHandler.sendMessage(message);
				}
			}
		};
		new Thread(uploadAvatarTask).start();
	}

	/**
	 * A static entry point that takes the activity explicitly. The handler calls it after either
	 * upload outcome.
	 */
	public static void submitProfile(ImproveFilesActivity activity) {
		activity.saveProfile();
	}
	
	public final void saveProfile(){
		saveProfileTask=new Runnable(){
			@Override
			public void run() {
				// Only non-empty fields go into the body, so a blank signature or age is left out
				// rather than sent empty. Sex is added only when it is 1 or 2. For example,
				// nickname "a" with blank signature and age and sex 2 produces a body holding only
				// sex 2 and nickname "a".
				JSONObject json=new JSONObject();
				try {
					if (sex == 1) json.put("sex", 1);
					if (sex == 2) json.put("sex", 2);
					if (!nickname.equals("")) json.put("nickname", nickname);
					if (!signature.equals("")) json.put("signature", signature);
					if (!age.equals("")) json.put("age", age);
					if (!avatarUrl.equals("")) json.put("avatar", avatarUrl);
					String result=
							HttpUtil.updateUser(
								"https://api.example:6688/api/user",
								userSession.getToken(),
								json,
								"UTF-8");
					// "-1" is not a JSON object, so this constructor throws and the catch reports
					// -1. A status of 400 also reports -1. Any other reply counts as success and
					// is passed on as message.obj.
					JSONObject jsonData=new JSONObject(result);
					if(result.equals("-1")||(jsonData.getInt("status")) == 400) {
						Message message=new Message();
						message.what=-1;
						resultHandler.sendMessage(message);
					} else {
						Message message=new Message();
						message.what=1;
						message.obj=result;
						resultHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message=new Message();
					message.what=-1;
					resultHandler.sendMessage(message);
				}
			}
		};
		new Thread(saveProfileTask).start();
	}
	
	/**
	 * Asks for a 1:1 crop scaled to 700 by 700, written as JPEG to tempCropUri. The result returns
	 * under request code 3.
	 */
	public void startCrop(Uri source){
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 700);
		intent.putExtra("outputY", 700);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempCropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 3);
	}
	
	public class IconClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.improve_files_icon:
				// Until both flags are cached, every tap rechecks the two storage permissions and
				// requests only the ones still missing, under code 100.
				if (!(hasReadStorage&&hasWriteStorage)) {
					pendingPermissions.clear();
					for (String permission : permissions) {
						if (ContextCompat.checkSelfPermission(ImproveFilesActivity.this, permission)!= PackageManager.PERMISSION_GRANTED) {
							pendingPermissions.add(permission);
						}
					}
					if (!pendingPermissions.isEmpty()) {
						String[] permissionsToRequest = new String[pendingPermissions.size()];
						for (int i = 0; i < permissionsToRequest.length; i++) {
							permissionsToRequest[i] = pendingPermissions.get(i);
						}
						ActivityCompat.requestPermissions(ImproveFilesActivity.this, permissionsToRequest, 100);
					} else {
						// Everything is already granted, so the flags are cached and onClick runs
						// again, which this time takes the gallery branch.
						hasReadStorage=true;
						hasWriteStorage=true;	
						onClick(v);
					}
				} else {
					// The picked image comes back under request code 2, and onActivityResult
					// passes it straight into the crop.
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 2);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
				break;
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.improve_files);
		StatusBarUtil.setTranslucentStatus(this);
		StatusBarUtil.setStatusBarLightMode(false, this);

		userSession=new UserSession(ImproveFilesActivity.this);
		
		rootLayout=(LinearLayout)findViewById(R.id.improve_files_all_ly);
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press outside the focused view hides the keyboard. Returning false lets the
				// touch carry on to normal handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (HttpUtil.isTouchOutside(getCurrentFocus(), event)) {
						HttpUtil.hideKeyboard(ImproveFilesActivity.this);
					}
				}
				return false;
			}
		});
		
		sexGroup=(RadioGroup)findViewById(R.id.improve_files_sex_RG);
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the two known ids change sex; any other id leaves it as it is.
				switch (checkedId) {
					case R.id.boy:
						sex=1;
						break;
					case R.id.girl:
						sex=2;
						break;
					}
				}
		});
		
		avatarView = (ImageView) findViewById(R.id.improve_files_icon);
		avatarView.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		avatarView.setClipToOutline(true);
		avatarView.setOnClickListener(new IconClickListener());

		nicknameEdit=(EditText)findViewById(R.id.improve_files_nickname);
		signatureEdit=(EditText)findViewById(R.id.improve_files_signature);
		ageEdit=(EditText)findViewById(R.id.improve_files_age);
		
		okButton=(ImageButton)findViewById(R.id.improve_files_ok);
		okButton.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		okButton.setClipToOutline(true);
		okButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Press feedback is handled by hand. Returning true consumes every event on this
				// button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.setAlpha(0.5f);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					view.setAlpha(1f);
					nickname = StringHelper.getTrimmedText(nicknameEdit);
					signature = StringHelper.getTrimmedText(signatureEdit);
					age = StringHelper.getTrimmedText(ageEdit);
					// Nickname is the only required field. Otherwise a confirmation dialog warns
					// that sex cannot be changed later, and its confirm and cancel listeners take
					// the next step.
					if(nickname.equals("")) Toast.makeText(ImproveFilesActivity.this, "请输入您的昵称", Toast.LENGTH_LONG).show();
					else {
						AlertDialog.Builder builder=new AlertDialog.Builder(ImproveFilesActivity.this);
						builder.setIcon(R.drawable.logo);
						builder.setTitle("此时");
						builder.setMessage("是否确定提交?性别不能修改哦~");
						builder.setPositiveButton("确定", new ImproveFilesConfirmListener(ImproveFilesActivity.this));
						builder.setNegativeButton("取消", new ImproveFilesCancelListener(ImproveFilesActivity.this));
						builder.show();
					}
				}
				return true;
			}

		});
		okButton.setOnClickListener(new IconClickListener());
		
		StringBuilder sbInnerSdcardPath = new StringBuilder();  
        boolean isMountedExternalStorage = false;  
        Process process = null;  
        BufferedInputStream bis = null;  
        InputStreamReader isr = null;  
        BufferedReader br = null;  
        String line = null;  
        String[] result = null;  
        String path = null;  
        Runtime runtime = Runtime.getRuntime();  
        try {  
            // Looks through /proc/mounts for the mount that holds .android_secure and uses its
            // directory as the storage root.
            process = runtime.exec("cat /proc/mounts");  
            InputStream is = process.getInputStream();  
            bis = new BufferedInputStream(is);  
            isr = new InputStreamReader(bis);  
            br = new BufferedReader(isr);  
            while ((line = br.readLine()) != null) {  
                // The second space-separated field of a mounts line is the mount point. For
                // example, "/mnt/sdcard/.android_secure" becomes "/mnt/sdcard".
                if (line.contains("sdcard") && line.contains(".android_secure")) {  
                    result = line.split(" ");  
                    if (result != null && result.length >= 5) {  
                        path = result[1].replace("/.android_secure", "");  
                        isMountedExternalStorage = true;  
                        break;  
                    }  
                }  
            }  
            br.close();  
            bis.close();  
            // wait only once the output is read and closed, so a full pipe can't block cat
            if(process.waitFor() != 0) {  
                process.exitValue();  
            }  
        } catch(Exception e){  
            // fall back to the default external storage path below
        } finally {
            if (process != null) process.destroy();
        }  
          
        // If no matching line is found, or reading fails, the root falls back to the standard
        // external storage directory.
        if (!isMountedExternalStorage) {  
            sbInnerSdcardPath.append(Environment.getExternalStorageDirectory().getPath());  
        } else {  
            sbInnerSdcardPath.append(path);  
        }
        
		// The crop output sits under the root found above, while avatar.jpg is always written
		// under the standard external storage directory.
		tempCropUri
				=Uri.fromFile(
						new File(
								sbInnerSdcardPath.toString()
								+"/Meet"
								+"/IMG"
								+"/temp_crop.jpg"));
		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			if(requestCode==2){
				// The gallery reply's data URI is the picked image, and it goes straight to the
				// crop.
				Uri source=data.getData();
				startCrop(source);
			}
			if(requestCode==3){
				try {
					// Compresses the crop to avatar.jpg at quality 80, then reads the file back to
					// confirm it decodes. Only then is the avatar shown and marked as changed.
					String path=
							Environment.getExternalStorageDirectory()
							+"/Meet/IMG/avatar.jpg";
					HttpUtil.compressImage(HttpUtil.getImagePath(this, tempCropUri), 80, path);
					InputStream in=this.getContentResolver()
									.openInputStream(
											Uri.fromFile(new File(path)));
					Bitmap bitmap=BitmapFactory
							.decodeStream(in);
					in.close();
					if(bitmap!=null){
						avatarView.setPadding(0, 0, 0, 0);
						avatarView.setImageBitmap(bitmap);
						avatarChanged=true;
					} else {
						avatarChanged=false;
						Toast.makeText(ImproveFilesActivity.this, "图片加载失败，请换张重试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					avatarChanged=false;
					e.printStackTrace();
					Toast.makeText(ImproveFilesActivity.this, "图片加载失败，请换张重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back only logs a message and cannot leave this screen.
		System.out.println("完善资料中，请勿退出");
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
	
	/**
	 * The storage permissions that the avatar tap checks and requests.
	 */
	public String[] permissions = new String[]{ 
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Rebuilt on each avatar tap to hold only the permissions not yet granted.
	 */
	public List<String> pendingPermissions=new ArrayList<String>();
	/**
	 * Cached grant flags. Once both are true, avatar taps skip the permission check.
	 */
	public boolean hasWriteStorage=false;
	public boolean hasReadStorage=false;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 100 is handled. The dialog is built up front but shown only after a
		// denial, and its confirm button opens this app's system settings page.
		if (100 == requestCode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ImproveFilesActivity.this);
			builder.setIcon(R.drawable.logo);
			builder.setTitle("温馨提示");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
				}
			});
			builder.setMessage("此时运行需要读写权限来访问您的相册，请前往设置开启");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri packageURI = Uri.parse("package:" + getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
					startActivityForResult(intent, 0);
					dialog.cancel();
				}
			});
			boolean denied=false;
			// Each granted entry sets its own flag and makes sure the Meet/RECORD_AUDIOS and
			// Meet/IMG directories exist.
			for(int i=0;i<grantResults.length;i++){
				if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
					if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) hasWriteStorage=true;
					if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) hasReadStorage=true;
						HttpUtil.createDir(Environment.getExternalStorageDirectory()
								+"/Meet"
								+"/RECORD_AUDIOS");
						HttpUtil.createDir(Environment.getExternalStorageDirectory()
								+"/Meet"
								+"/IMG");
				} else {
					denied=true;
				}
			}
			// With no denial, both flags are set and performClick goes back into
			// IconClickListener, which now opens the gallery.
			if(!denied){
				hasReadStorage=true;
				hasWriteStorage=true;
				avatarView.performClick();
			} else {
				builder.show();
			}
		}
	}
}
