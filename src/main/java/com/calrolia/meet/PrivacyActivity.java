/*
 * Shows the privacy policy page in a WebView, with a progress bar that follows loading and a back
 * button that finishes the screen with a slide animation. Links with the "scheme:" prefix are
 * handed to an external app through an ACTION_VIEW Intent instead of loading in the WebView.
 */
package com.calrolia.meet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import app.support.StatusBarUtil;

import com.baidu.mobstat.StatService;

/**
 * 隐私政策
 */
public class PrivacyActivity extends Activity {

    public WebView webView;
    public Button backButton;
    public ProgressBar progressBar;
    /**
     * This address is loaded once, at the end of onCreate.
     */
    public String privacyUrl = "https://www.server.example:6688/api/privacy";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(true,this);
        progressBar = (ProgressBar) findViewById(R.id.privacy_act_load_progressBar);
        webView = (WebView) findViewById(R.id.privacy_webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the policy page's scripts run inside the WebView.
        webSettings.setJavaScriptEnabled(true);
        /** 允许javascript自动打开窗口 */
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only 100 hides the bar. Any lower value shows it again and sets its progress, so
                // a later navigation brings the bar back, for example at 35 for a page still
                // loading.
                if (newProgress == 100) {
                    // 网页加载完成
                    progressBar.setVisibility(View.GONE);

                } else {
                    // 加载中
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A matching URL is given to another app. If no app can handle it, the exception
                // is only logged and true is still returned, so the WebView stays on the current
                // page.
                if (url.startsWith("scheme:") || url.startsWith("scheme:")) {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // 已交给外部应用处理，WebView 不再加载
                    return true;
                }
                // Returning false lets the WebView load every other URL itself, so ordinary links
                // stay inside this screen.
                return false;
            }
        });

        webView.loadUrl(privacyUrl);
        // The back button is bound after loading starts, and it only finishes the activity.
        backButton = (Button) findViewById(R.id.privacy_act_backbutton);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation matches the other screens: this one slides out to the right.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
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
}
