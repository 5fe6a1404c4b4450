/*
 * Login screen fragment. It checks the phone and password on the main thread, sends them from a
 * background thread through LoginRequestTask, and receives the raw reply through messageHandler
 * back on the main thread. The task reads the phone and password fields, so those fields are
 * written before its thread starts. handleLoginResult maps the reply's code to a toast; on code 0
 * it builds a UserSession from the reply and replaces this activity with MainFragActivity. Page
 * start and end are reported to StatService as the fragment resumes and pauses.
 */
package app.meet.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.HttpUtil;
import app.support.UserSession;
import app.text.util.StringHelper;

import com.baidu.mobstat.StatService;
import com.calrolia.meet.MainFragActivity;
import com.calrolia.meet.ModifyPwdFirstActivity;
import com.calrolia.meet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment{
    public EditText userNameInput;
    public EditText passwordInput;
    public Button findPasswordButton;
    public Button loginButton;
    public UserSession userSession;

    /**
     * Written on each valid login click and read by LoginRequestTask from its worker thread.
     */
    public String phone;
    public String password;
    /**
     * Replaced with a new task on every valid click.
     */
    public Runnable loginTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up through the activity here, once the layout from onCreateView is
        // attached to it.
        super.onActivityCreated(savedInstanceState);
        // 获取界面组件
        userNameInput = getActivity().findViewById(R.id.et_user_name);
        passwordInput = getActivity().findViewById(R.id.et_psw);

        // 找回密码button
        findPasswordButton = getActivity().findViewById(R.id.bt_find_psw);
        findPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HttpUtil.hideKeyboard(getActivity());
                Intent intent = new Intent(getActivity(), ModifyPwdFirstActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        // 登录button
        loginButton = getActivity().findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 隐藏键盘
                HttpUtil.hideKeyboard(getActivity());
                // 获取输入框输入的电话号码和密码
                phone = StringHelper.getTrimmedText(userNameInput);
                password = StringHelper.getTrimmedText(passwordInput);
                // 检验格式
                if (!HttpUtil.isValidPhone(phone)) {
                    Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_LONG).show();
                } else if (!HttpUtil.isValidPassword(password)) {
                    Toast.makeText(getActivity(), "密码必须包含数字和字母且长度在6~16位之间，首位不能为数字", Toast.LENGTH_LONG).show();
                } else {
                    loginTask = new LoginRequestTask(LoginFragment.this);
                    new Thread(loginTask).start();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same page name as onPause so that the start and end calls pair up.
        StatService.onPageStart(getContext(), "login_frag");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getContext(), "login_frag");
    }

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that arrives after the fragment has been detached is dropped, since the
            // toasts and navigation below need the activity.
            if (getActivity() == null) {
                return;
            }
            // 子线程完成请求后通知主线程登录的结果
            String value = msg.getData().getString("value");
            handleLoginResult(value);
        }
    };

    public void handleLoginResult(String value) {
        try {
            // The string -1 is treated as a failed connection. value must be non-null, because a
            // NullPointerException here is not caught by the JSONException handler.
            if (value.equals("-1")) {
                Toast.makeText(getActivity(), "联网访问服务器失败", Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject jsonObject = new JSONObject(value);
            // A reply with no code field throws JSONException and ends in the generic failure
            // toast.
            int code = jsonObject.getInt("code");
            Toast toast;
            switch (code) {
                case 0:
                    toast = Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_LONG);
                    toast.show();
                    // An existing session is kept; otherwise one is built from the raw reply
                    // string.
                    if (userSession == null) {
                        userSession = new UserSession(getActivity(), value);
                    }

                    // 登录成功，跳转到主界面
                    Intent it = new Intent(getActivity(), MainFragActivity.class);
                    startActivity(it);
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                    // Finishing removes the login screen, so Back does not return to it from the
                    // main screen.
                    getActivity().finish();
                    break;
                // Codes 10006 and 10007 show the same message.
                case 10006:
                    Toast.makeText(getActivity(), "用户不存在或密码不正确", Toast.LENGTH_LONG).show();
                    break;
                case 10007:
                    Toast.makeText(getActivity(), "用户不存在或密码不正确", Toast.LENGTH_LONG).show();
                    break;
                // Any other code, including an unexpected one, gets the generic retry message.
                default:
                    Toast.makeText(getActivity(), "登录失败，请重试", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "登录失败，请重试", Toast.LENGTH_LONG).show();
        }

    }
}
