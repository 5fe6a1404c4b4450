/*
 * Runs the phone-number sign-up screen in two network steps. The get-code button validates the
 * number, disables itself and has submitRequest(0) post it to send_sms_code. The register button
 * validates all four fields on the main thread, then submitRequest(1) posts them to register. Each
 * worker thread puts the raw reply in a Bundle under "value" and sends it to resultHandler with
 * what 0 or 1. There the reply code decides the toast, the countdown, a switch to the login tab,
 * or saving the session and moving on to ImproveFilesActivity.
 */
package app.meet.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.calrolia.meet.ImproveFilesActivity;
import com.calrolia.meet.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.UserSession;
import app.text.util.StringHelper;
import app.util.HttpUtil;

public class SignUpFragment extends Fragment {

    public EditText mobileInput;
    public EditText smsCodeInput;
    public EditText passwordInput;
    public EditText passwordAgainInput;
    public Button getCodeButton;
    public Button registerButton;


    /**
     * The click listener fills these from the inputs just before submitRequest(1), which reads
     * them from its worker thread; step 0 sets mobile itself.
     */
    public String mobile;
    public String smsCode;
    public String expectedSmsCode = "";
    public String password;
    public String rePassword;

    /**
     * Only the latest request's Runnable is kept; starting a new request replaces the reference
     * and does not stop an older thread.
     */
    public Runnable pendingTask;

    /**
     * Counts down 120000 ms in 1000 ms ticks, the same two minutes the server enforces per number,
     * reported as code 2. It is started only after a successful send, so the button stays disabled
     * until onFinish re-enables it.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(120000, 1000) {//第一个参数是一共的时间，第二个参数是间隔的时间
        @Override
        public void onTick(long millisUntilFinished) {//每隔1s，会自动调用该方法
            // Integer division gives whole seconds, e.g. 119500 / 1000 = 119, shown before the
            // resend label.
            getCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
        }

        @Override
        public void onFinish() {//倒计时的时间完成后，会自动调用该方法
            getCodeButton.setEnabled(true);
            getCodeButton.setText("获取验证码");
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getContext(), "sign_up_frag");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mobileInput = getActivity().findViewById(R.id.et_user_name_signup);
        smsCodeInput = getActivity().findViewById(R.id.et_rsw_signup);
        passwordInput = getActivity().findViewById(R.id.et_psw_signup);
        passwordAgainInput = getActivity().findViewById(R.id.et_psw_again_signup);

        getCodeButton = getActivity().findViewById(R.id.login_signup_getmsgbtn);
        getCodeButton.setOnClickListener(new SignUpClickListener());

        registerButton = getActivity().findViewById(R.id.btn_register_signup);
        registerButton.setOnClickListener(new SignUpClickListener());

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getContext(), "sign_up_frag");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so onTick and onFinish don't touch the button after the fragment is
        // destroyed.
        countDownTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup, container, false);
    }

    /**
     * Flag 0 requests an SMS code and flag 1 registers; any other value does nothing. Both do the
     * HTTP post on a new thread and hand the reply to resultHandler, because views may only be
     * changed on the main thread.
     */
    public final void submitRequest(int flag) {
        switch (flag) {
            case 0:
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        // Reads the input on the worker thread, unlike step 1, which uses values
                        // the click listener captured on the main thread.
                        mobile = mobileInput.getText().toString().trim();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("mobile", mobile);
                            json.put("sms_tpye", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String resultStr = HttpUtil.postJson("https://api.service.example:6688/api/send_sms_code", json, "UTF-8");
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle bundle = new Bundle();
                        bundle.putString("value", resultStr);
                        msg.setData(bundle);
                        resultHandler.sendMessage(msg);
                    }
                };
                new Thread(pendingTask).start();
                break;
            case 1:
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("mobile", mobile);
                            // smsCode has already matched \d{1,9}, so its largest value,
                            // 999999999, fits in an int; leading zeros are dropped, e.g. "0123"
                            // goes out as 123.
                            json.put("sms_code", Integer.parseInt(smsCode));
                            json.put("password", password);
                            json.put("re_password", rePassword);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String resultStr = HttpUtil.postJson("https://api.service.example:6688/api/register", json, "UTF-8");
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("value", resultStr);
                        msg.setData(bundle);
                        resultHandler.sendMessage(msg);
                    }
                };
                new Thread(pendingTask).start();
                break;
        }
    }

    public class SignUpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The keyboard is hidden first for both buttons, even when validation then fails.
            HttpUtil.hideKeyboard(getActivity());
            switch (v.getId()) {
                //点击获取验证码
                case R.id.login_signup_getmsgbtn:
                    if (!HttpUtil.isValidPhone(mobileInput.getText().toString().trim())) {
                        Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Disabled before the request so repeated taps don't send more codes;
                    // resultHandler re-enables it on failure, and the countdown's onFinish does so
                    // after success.
                    getCodeButton.setEnabled(false);
                    submitRequest(0);
                    break;
                //点击注册
                case R.id.btn_register_signup:
                    // These values, captured here on the main thread, are what submitRequest(1)
                    // sends.
                    mobile = StringHelper.getTrimmedText(mobileInput);
                    smsCode = StringHelper.getTrimmedText(smsCodeInput);
                    password = StringHelper.getTrimmedText(passwordInput);
                    rePassword = StringHelper.getTrimmedText(passwordAgainInput);
                    // the server checks the code at registration; here only that it is a number
                    boolean smsValid = smsCode.matches("\\d{1,9}");
                    // Checks run in the order phone, code, password, match; the first one that
                    // fails shows its toast and returns without sending a request.
                    if (!HttpUtil.isValidPhone(mobile)) {
                        Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!smsValid) {
                        Toast.makeText(getActivity(), "您输入的验证码不正确", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!HttpUtil.isValidPassword(password)) {
                        Toast.makeText(getActivity(), "密码必须包含数字和字母且长度在6~16位之间，首位不能为数字", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!rePassword.equals(password)) {
                        Toast.makeText(getActivity(), "两次输入的密码不一致，请重新输入", Toast.LENGTH_LONG).show();
                        return;
                    }
                    submitRequest(1);
                    break;
            }
        }
    }

    /**
     * Runs on the Looper of the thread that created the fragment. It returns early when the
     * fragment is no longer attached, because every branch needs getActivity.
     */
    @SuppressLint("HandlerLeak")
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            Bundle bundle = msg.getData();
            String resultString = bundle.getString("value");
            JSONObject resultObj;
            switch (msg.what) {
                case 0:
                    try {
                        resultObj = new JSONObject(resultString);
                        // Code 1 is a failed send and code 2 means the number already got a code
                        // within two minutes; both re-enable the button. Any other code counts as
                        // sent and starts the countdown.
                        if (resultString.equals("-1") || resultObj.getInt("code") == 1) {
                            expectedSmsCode = "";
                            Toast.makeText(getActivity(), "请求发送短信失败", Toast.LENGTH_LONG).show();
                            getCodeButton.setEnabled(true);
                        } else if (resultObj.getInt("code") == 2) {
                            expectedSmsCode = "";
                            getCodeButton.setEnabled(true);
                            Toast.makeText(getActivity(), "相同手机号两分钟内只发一次", Toast.LENGTH_LONG).show();
                        } else {
                            countDownTimer.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        expectedSmsCode = "";
                        Toast.makeText(getActivity(), "请求发送短信失败", Toast.LENGTH_LONG).show();
                        getCodeButton.setEnabled(true);
                    }
                    break;
                case 1:
                    // Looked up before parsing, because case 10003 checks this radio button to
                    // switch the screen to login.
                    RadioButton switchLogin = getActivity().findViewById(R.id.radio_button_login);
                    try {
                        resultObj = new JSONObject(resultString);
                        switch (resultObj.getInt("code")) {
                            // On code 0 the whole reply goes to UserSession.loadLoginResponse. The
                            // profile-completion screen then opens, and this activity finishes so
                            // that Back does not return to sign-up.
                            case 0:
                                Toast.makeText(getActivity(), "注册成功，请完善资料", Toast.LENGTH_LONG).show();
                                UserSession userSession = new UserSession(getActivity());
                                userSession.loadLoginResponse(resultString);

                                Intent improveIntent = new Intent(getActivity(), ImproveFilesActivity.class);
                                startActivity(improveIntent);
                                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                getActivity().finish();
                                break;
                            // 10003 is an already registered number and 10025 a wrong SMS code;
                            // any other code appends the server's msg to the generic failure text.
                            case 10003:
                                Toast.makeText(getActivity(), "您已注册，请登录", Toast.LENGTH_LONG).show();
                                switchLogin.setChecked(true);
                                break;
                            case 10025:
                                Toast.makeText(getActivity(), "您输入的短信验证码有误", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getActivity(), "注册失败，请重试" + "  " + resultObj.getString("msg"), Toast.LENGTH_LONG).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "注册失败，请重试", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };
}
