/*
 * First step of a password change: the user enters a phone number, requests an SMS code, types the
 * code and moves on to ModifyPwdSecondActivity with the phone and code as extras. The SMS request
 * runs on a background thread and its raw result returns through messageHandler as what 0. When
 * the server accepts it, a 120-second countdown keeps the get-code button disabled. The static
 * instance exposes the live activity to other code and is cleared in onDestroy only while it still
 * points here.
 */
package com.calrolia.meet;

import app.util.HttpUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.support.StatusBarUtil;

import com.baidu.mobstat.StatService;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdFirstActivity extends Activity
{
	public EditText phoneEdit;
	public EditText codeEdit;
	public Button getCodeButton;
	public Button nextButton;
	public Button backButton;
	public LinearLayout rootLayout;

	public String smsCode;
	/**
	 * Assigned in the constructor, so it always refers to the most recently created instance.
	 */
	public static ModifyPwdFirstActivity instance = null;
	public Runnable sendCodeRunnable;
	public String phone;
	public String expectedCode = "";

	public ModifyPwdFirstActivity()
	{
		instance = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd_first);

		StatusBarUtil.setTranslucentStatus(this);
		StatusBarUtil.setStatusBarLightMode(false, this);

		this.rootLayout = (LinearLayout)this.findViewById(R.id.modify_paw_first_all_ly);
		this.rootLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(HttpUtil.isTouchOutside(getCurrentFocus(), motionEvent))
						HttpUtil.hideKeyboard(ModifyPwdFirstActivity.this);
				}
				return false;
			}
		});

		this.backButton = (Button)this.findViewById(R.id.modify_psw_back);
		this.backButton.setOnClickListener(new ModifyPwdClickListener());

		this.phoneEdit = (EditText)this.findViewById(R.id.modify_psw_first_et_phone);
		this.codeEdit  = (EditText)this.findViewById(R.id.modify_psw_et_rsw);

		this.getCodeButton = (Button)this.findViewById(R.id.modify_psw_getmsgbtn);
		this.getCodeButton.setOnClickListener(new ModifyPwdClickListener());

		this.nextButton = (Button)this.findViewById(R.id.modify_psw_first_btn_next);
		this.nextButton.setOnClickListener(new ModifyPwdClickListener());
	}

	public class ModifyPwdClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			HttpUtil.hideKeyboard(ModifyPwdFirstActivity.this);
			Intent intent;
			switch(view.getId())
			{
				case R.id.modify_psw_back:
					ModifyPwdFirstActivity.this.finish();
					break;
				case R.id.modify_psw_first_btn_next:
					// The phone number is checked before the code. Both are trimmed, and the
					// trimmed values are what get passed on.
					if(HttpUtil.isValidPhone(phoneEdit.getText().toString().trim()))
					{
						smsCode = codeEdit.getText().toString().trim();
						// Only the format is checked here, so a well-formed but wrong code still
						// moves on to the second step.
						if(isSmsCodeValid(smsCode))
						{
							intent = new Intent(ModifyPwdFirstActivity.this, ModifyPwdSecondActivity.class);
							intent.putExtra("phonenum", phoneEdit.getText().toString().trim());
							intent.putExtra("smscode", smsCode);
							ModifyPwdFirstActivity.this.startActivity(intent);
							ModifyPwdFirstActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
						}
						else
						{
							Toast.makeText(ModifyPwdFirstActivity.this, "您输入的验证码不正确", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(ModifyPwdFirstActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.modify_psw_getmsgbtn:
					if(HttpUtil.isValidPhone(phoneEdit.getText().toString().trim()))
					{
						// The button is disabled before the request so it cannot be sent twice. It
						// is enabled again on failure or when the countdown ends.
						getCodeButton.setEnabled(false);
						sendSmsCode();
					}
					else
					{
						Toast.makeText(ModifyPwdFirstActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	}

	/**
	 * Runs for 120 s with one tick per second. The label shows whole seconds left, for example
	 * 119400 ms becomes 119.
	 */
	public CountDownTimer countDownTimer = new CountDownTimer(120*1000, 1000)
	{
		public void onTick(long millisUntilFinished)
		{
			getCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
		}
		public void onFinish()
		{
			getCodeButton.setEnabled(true);
			getCodeButton.setText("获取验证码");
		}
	};

	public final void sendSmsCode()
	{
		sendCodeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The phone is read again on the worker thread and kept in the phone field.
				phone = phoneEdit.getText().toString().trim();
				JSONObject param = new JSONObject();
				try
				{
					param.put("mobile",phone);
					param.put("sms_tpye",2);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				String result = HttpUtil.postJson("https://www.app-server.example:6688/api/send_sms_code", param, "UTF-8");
				Message msg = new Message();
				msg.what = 0;
				// The raw result travels in the bundle under "value", and the handler parses it on
				// the main thread.
				Bundle bundle = new Bundle();
				bundle.putString("value", result);
				msg.setData(bundle);
				messageHandler.sendMessage(msg);
			}
		};
		new Thread(sendCodeRunnable).start();
	}

	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			String result = msg.getData().getString("value");
			if(msg.what == 0)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					// "-1" or code 1 is a failed send, and code 2 means the number was already
					// sent a code within the rate window. Any other code counts as success and
					// starts the countdown. A parse error is handled the same as a failure.
					if(result.equals("-1") || json.getInt("code") == 1)
					{
						expectedCode = "";
						Toast.makeText(ModifyPwdFirstActivity.this, "请求发送短信失败", Toast.LENGTH_LONG).show();
						getCodeButton.setEnabled(true);
					}
					else if(json.getInt("code") == 2)
					{
						expectedCode = "";
						getCodeButton.setEnabled(true);
						Toast.makeText(ModifyPwdFirstActivity.this, "相同手机号两分钟内只发一次", Toast.LENGTH_LONG).show();
					}
					else
					{
						countDownTimer.start();
					}
				}
				catch(JSONException e1)
				{
					e1.printStackTrace();
					expectedCode = "";
					Toast.makeText(ModifyPwdFirstActivity.this, "请求发送短信失败", Toast.LENGTH_LONG).show();
					getCodeButton.setEnabled(true);
				}
			}
		}
	};

	public final boolean isSmsCodeValid(String inputCode)
	{
		// Accepts 1 to 9 digits: "123456" passes, while "12a4", "" and a 10-digit string fail.
		if(inputCode.isEmpty())
		{
			return false;
		}
		// the server checks the code with the new password; here only that it is a number
		else if(inputCode.matches("\\d{1,9}"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling the timer stops onTick and onFinish from touching the button after the
		// activity is destroyed.
		countDownTimer.cancel();
		if(instance == this) instance = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}
}
