/*
 * Adds both fragments to the same container once, with login visible and sign-up hidden. After
 * that it only hides and shows them as the radio buttons change, so each fragment keeps its views
 * and typed input across switches.
 */
package com.calrolia.meet;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import app.meet.ui.LoginFragment;
import app.meet.ui.SignUpFragment;
import app.support.StatusBarUtil;

/**
 * 登录/注册页面: the RadioGroup shows one of the two fragments and hides the other.
 */
public class LoginActivity extends FragmentActivity {

    public LoginFragment loginFragment;
    public SignUpFragment signUpFragment;
    public RadioGroup tabGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The content is laid out under a transparent status bar with light icons.
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false, this);

        loginFragment = new LoginFragment();
        signUpFragment = new SignUpFragment();
        // Both adds and the hide go in one transaction, so the sign-up fragment is never shown on
        // its own at start.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.login_container, loginFragment)
                .add(R.id.login_container, signUpFragment)
                .hide(signUpFragment)
                .commit();

        tabGroup = findViewById(R.id.login_radio_group);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than these two buttons leaves the fragments as they are.
                if (checkedId == R.id.radio_button_login) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(signUpFragment).show(loginFragment).commit();
                } else if (checkedId == R.id.radio_button_signup) {
                    getSupportFragmentManager().beginTransaction()
                            .hide(loginFragment).show(signUpFragment).commit();
                }
            }
        });
    }
}
