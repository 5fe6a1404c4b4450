/*
 * Shows one image, taken from a URI in the launching intent, in one of two modes chosen by the
 * "isSelect" extra. In viewing mode the image fills the screen, a single tap shows or hides the
 * top and bottom bars, and a double tap closes the screen. In select mode the bars stay shown, so
 * the user can crop the image square through the system crop action or send it. Sending compresses
 * the current image into a new file and returns that file's name and path as the activity result.
 * Cropping and sending share selectedUri, and a finished crop replaces it with the crop file.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.StatusBarUtil;

import com.baidu.mobstat.StatService;
import com.calrolia.meet.selfview.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ImageActivity extends Activity {

	public LinearLayout topLayout;
	public LinearLayout bottomLayout;
	public ZoomImageView zoomImageView;
	
	public ImageButton backButton;
	public Button sendButton;
	public TextView resizeText;
	public Uri selectedUri;
	public Intent sourceIntent;
	public ProgressDialog progressDialog;
	/**
	 * Defaults to select mode. initViews overwrites it from the intent every time it runs.
	 */
	public boolean isSelectMode=true;
	/**
	 * Holds a bitmap only while it is being decoded. It is set back to null once the view has it,
	 * so the field never keeps the image.
	 */
	public Bitmap bitmap=null;
	public boolean cropDone=false;
	public Uri cropOutputUri;

	/**
	 * Builds the non-cancelable upload spinner, rereads the mode from the intent, then finds and
	 * wires every view. It must run after each setContentView, because the views it stores belong
	 * to the layout just inflated. That is why onActivityResult calls it again after a crop.
	 */
	public final void initViews() {
		progressDialog=new ProgressDialog(this);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progressDialog.setMessage("图片上传中");
		progressDialog.setCancelable(false);
		
		sourceIntent=getIntent();
		isSelectMode=sourceIntent.getBooleanExtra("isSelect", true);
		topLayout=(LinearLayout)findViewById(R.id.image_activity_top);
		bottomLayout=(LinearLayout)findViewById(R.id.image_activity_bottum);
		zoomImageView=(ZoomImageView) findViewById(R.id.image_activity_zoomImageView);
		zoomImageView.setOnSingleClickListener(new ZoomImageView.OnSingleClickListener(){
			@Override
			public void onSingleClick(){
				// Taps only toggle the bars in viewing mode. Each bar flips between GONE and
				// VISIBLE on its own.
				if(!isSelect()){
					topLayout.setVisibility(
							topLayout.getVisibility()==View.GONE?
							View.VISIBLE:View.GONE);
					bottomLayout.setVisibility(
							bottomLayout.getVisibility()==View.GONE?
							View.VISIBLE:View.GONE);
				}
			}
		});
		zoomImageView.setOnDoubleClickListener(new ZoomImageView.OnDoubleClickListener(){
			@Override
			public void onDoubleClick(View v) {
				finish();
			}
		});
		backButton=(ImageButton) findViewById(R.id.image_activity_backbt);
		backButton.setOnClickListener(new ImageClickListener());
		
		sendButton=(Button) findViewById(R.id.image_activity_sendbt);
		sendButton.setOnClickListener(new ImageClickListener());
		// Clips the send button to a rounded rectangle with a corner radius of 10 pixels.
		sendButton.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 10);
			}
		});
		sendButton.setClipToOutline(true);

		resizeText=(TextView) findViewById(R.id.image_activity_resize);
		resizeText.setOnClickListener(new ImageClickListener());


	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Runs after super.finish, so the slide-out animation applies to every way of closing: the
		// back button, a double tap and a send.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	/**
	 * Asks the system crop activity for a 1:1 crop of source. The JPEG is written to cropOutputUri
	 * rather than returned in the intent, because return-data is false. The result comes back
	 * under request code 1.
	 */
	public final void startCrop(Uri source){
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent,1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case 1:
				// Only request code 1 is handled. The crop file is decoded at full size, then the
				// layout is inflated again and initViews rewires it before the bitmap is shown.
				// From here on, sending uses the cropped file.
				try (InputStream in = getContentResolver().openInputStream(cropOutputUri)) {
					bitmap=null;
					bitmap=BitmapFactory
							.decodeStream(in);
					setContentView(R.layout.imageview_act_layout);
					initViews();
					zoomImageView.setImageBitmap(bitmap);
					bitmap=null;
					selectedUri=cropOutputUri;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imageview_act_layout);
		
		initViews();
		
		// Set after initViews, so it already exists before any crop can start. Every crop
		// overwrites the same temp_crop.jpg under external storage.
		cropOutputUri=Uri.fromFile(new File(
								Environment.getExternalStorageDirectory()
								+"/Meet/IMG/temp_crop.jpg"));
		// 抚摸/点击查看的图片
		if(!isSelect()) {
			StatusBarUtil.setFullScreen(this);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			// Viewing mode decodes the whole stream without sampling. An unreadable URI only shows
			// a toast and leaves the view empty.
			selectedUri=sourceIntent.getParcelableExtra("select_uri");
			try (InputStream in = getContentResolver().openInputStream(selectedUri)) {
				bitmap=null;
				bitmap=BitmapFactory
						.decodeStream(in);
				zoomImageView.setImageBitmap(bitmap);
				bitmap=null;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(ImageActivity.this, "图片未找到", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			StatusBarUtil.setTranslucentStatus(this);
			StatusBarUtil.setStatusBarLightMode(false, this);
			
			// is to select
			selectedUri=sourceIntent.getParcelableExtra("select_uri");
			try {
				bitmap=null;
				// Select mode decodes from a file path using the 1024 and 1080 bounds of
				// decodeSampledBitmap. A null bitmap and any exception both end in the same
				// failure toast.
				bitmap=HttpUtil
					.decodeSampledBitmap(
						HttpUtil.getImagePath(ImageActivity.this, selectedUri), 1024,1080);
				if(bitmap!=null) {
					zoomImageView.setImageBitmap(bitmap);
				} else {
					Toast.makeText(ImageActivity.this,
							"图片加载失败，请换张重试", Toast.LENGTH_SHORT).show();
				}
				bitmap=null;
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ImageActivity.this, "图片加载失败，请换张重试",
						 Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * One listener is shared by the back, resize and send views, and it dispatches on the view id.
	 */
	public class ImageClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.image_activity_backbt:
				finish();
				break;
			case R.id.image_activity_resize:
				startCrop(selectedUri);
				break;
			case R.id.image_activity_sendbt:
				progressDialog.show();
				// Every send gets a unique name. For example, name is "<uuid>.jpg" and finalPath
				// is external storage plus "/Meet/IMG/<uuid>.jpg". The image is compressed there
				// at quality 80 before the result extras isToSend, finalImageName and finalPath
				// are set.
				String name=UUID.randomUUID().toString()+".jpg";
				String unitPath=
						Environment.getExternalStorageDirectory()
						+"/Meet/IMG/";
				String finalPath=unitPath+name;
				HttpUtil
						.compressImage(HttpUtil
								.getImagePath(ImageActivity.this, selectedUri),80,
								finalPath);
				Intent data=new Intent();
				data.putExtra("isToSend", true);
				data.putExtra("finalImageName", name);
				data.putExtra("finalPath", finalPath);
				setResult(RESULT_OK, data);
				progressDialog.dismiss();
				finish();
				break;
			}
		}
		
	}
	
	private boolean isSelect() {
		return isSelectMode;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// StatService pause and resume calls are paired with the activity lifecycle.
		StatService.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

}
