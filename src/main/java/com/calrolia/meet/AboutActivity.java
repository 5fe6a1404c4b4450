/*
 * Shows the app's version and a license link, and runs an in-app update. A background check
 * compares the installed versionCode with the server's; if the server's is newer, the user is
 * offered a download and install. Worker threads never touch views. They post integer-coded
 * Messages to messageHandler, which runs on the main thread and drives the toasts, the progress
 * dialog and installation. checkVersion stores versionUrl for downloadApk, and a finished download
 * stores apkDir and apkFileName for installApk. On Android 8+ the install-unknown-apps permission
 * is requested first, and installation is retried from the result callbacks.
 */
package com.calrolia.meet;

import android.app.Activity;
import app.util.HttpUtil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.meet.ui.LicenseSpan;
import app.support.DownloadListener;
import app.support.StatusBarUtil;
import app.support.UserSession;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {

    public UserSession userSession;
    public Button backButton;
    public TextView checkUpdateView;
    public TextView openSourceView;
    public TextView versionView;
    public String versionUrl;  //下载链接
    public String apkDir;      //apk存放的文件夹
    public String apkFileName; //apk文件名

    /**
     * Created only when the user accepts the update dialog. Handler codes 2, 3 and -2 dereference
     * it, and they are only posted by a download started after that point.
     */
    public ProgressDialog progressDialog;
    /**
     * Overwritten by each checkVersion or downloadApk call. The reference only keeps the latest
     * job, while earlier threads keep running.
     */
    public Runnable workerTask;

    /**
     * Stays -1 when the package lookup in onCreate fails. checkVersion then reports failure
     * without contacting the server.
     */
    public int versionCode = -1;
    /**
     * Stays empty when the lookup fails, which leaves the version label at its layout default.
     */
    public String versionName = "";

    /**
     * Constructed together with the activity on the main thread, so the no-argument Handler binds
     * to that Looper and every branch runs on the UI thread. Codes: -1 check failed, -2 download
     * failed, 0 already current, 1 newer version found, 2 progress value in obj, 3 download
     * finished.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            if (m.what == -1)
                Toast.makeText(getApplicationContext(), "获取最新版本失败", Toast.LENGTH_LONG).show();
            else if (m.what == -2) {
                Toast.makeText(getApplicationContext(), "下载安装包失败", Toast.LENGTH_LONG).show();
                progressDialog.cancel();
            } else if (m.what == 0) {
                Toast.makeText(getApplicationContext(), "您已经是最新版本", Toast.LENGTH_LONG).show();
            } else if (m.what == 1) {
                onNewVersionFound(AboutActivity.this);
            } else if (m.what == 2) {  //更新进度
                // obj is an Integer boxed in onProgress, so this cast depends on that listener's
                // type.
                progressDialog.setProgress((Integer) m.obj);
            }
            // On Android 8+ without permission to install unknown apps, the permission is
            // requested and installation waits for onRequestPermissionsResult. Otherwise
            // installApk runs at once.
            if (m.what == 3) {
                progressDialog.cancel();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {//是否有安装未知来源应用的权限
                        ActivityCompat.requestPermissions(AboutActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 0);
                        return;
                    }
                } else {
                    progressDialog.cancel();
                }
                installApk();
            }
        }
    };

    public static void onNewVersionFound(AboutActivity activity) {
        activity.showUpdateDialog();
    }

    public static void onCheckUpdateClicked(AboutActivity activity) {
        activity.checkVersion();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation also plays when the back button calls finish.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes back from the unknown-sources settings screen opened in
        // onRequestPermissionsResult. If installs are still not allowed, the permission prompt
        // repeats, so the settings dialog can come up again until the user grants or cancels.
        if (requestCode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls())
                installApk();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarLightMode(false, this);
        setContentView(R.layout.about_activity);

        userSession = new UserSession(this);
        backButton = (Button) findViewById(R.id.about_act_backbutton);
        backButton.setOnClickListener(new AboutActivity.BackClickListener());

        checkUpdateView = (TextView) findViewById(R.id.about_act_checkupdate);
        // Returning true consumes the gesture, so the view dims on press and starts the version
        // check on release.
        checkUpdateView.setOnTouchListener(new TextView.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (MotionEvent.ACTION_DOWN == e.getAction())
                    v.setAlpha(0.5f);
                if (MotionEvent.ACTION_UP == e.getAction()) {
                    v.setAlpha(1.0f);
                    onCheckUpdateClicked(AboutActivity.this);
                }
                return true;
            }
        });

        //获取版本号
        PackageManager pm = getPackageManager();
        // If this throws, versionCode stays -1 and versionName stays empty, which turns every
        // later update check into a failure toast.
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (Exception e) {
            Toast.makeText(this, "获取版本号出错", Toast.LENGTH_LONG).show();
        }

        versionView = (TextView) findViewById(R.id.version_tv);
        if (!versionName.equals(""))
            versionView.setText(new StringBuilder()
                    .append("Version ")
                    .append(versionName)
                    .toString());

        openSourceView = (TextView) findViewById(R.id.open_source_tv);
        openSourceView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("开源许可");
        // The span covers characters 0 to 4, which is exactly the four-character label appended
        // above. The LinkMovementMethod set earlier is what delivers taps to LicenseSpan.
        ssb.setSpan(new LicenseSpan(this), 0, 4, 0);
        openSourceView.setText(ssb, TextView.BufferType.SPANNABLE);

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles any request code and looks only at the first result. A grant goes straight to
        // installApk. A denial offers the per-app unknown-sources settings, whose return arrives
        // in onActivityResult with request code 0.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            installApk();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.logo);
            builder.setTitle("温馨提示");
            builder.setMessage("请前往设置开启程序所需权限");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The package: URI opens the settings screen for this app only, not the global
                    // list.
                    Uri packageURI = Uri.parse(new StringBuilder().append("package:").append(getPackageName()).toString());
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 0);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    //下载APK
    public final void downloadApk() {
        // The download runs off the main thread. Its listener callbacks only set fields and post
        // messages, so all UI work happens in messageHandler, whichever thread HttpUtil uses to
        // call them.
        workerTask = new Runnable() {
            public void run() {
                String rootPath = Environment.getExternalStorageDirectory() + "/Meet/APK";
                // Depends on versionUrl set by checkVersion's newer-version path, which is the
                // only way the update dialog appears. Files are placed under Meet/APK on external
                // storage.
                HttpUtil.download("https://www.app-server.example:6688/api/download", userSession.getToken(), versionUrl, "apk", rootPath,
                        versionUrl, new DownloadListener() {
                            @Override
                            public void onError(String error) {
                                Message m = new Message();
                                m.what = -2;
                                messageHandler.sendMessage(m);
                            }

                            @Override
                            public void onComplete(File file, String name, String fullPath) {
                                // Both fields are written before code 3 is posted, so installApk,
                                // run when the handler sees 3, reads this download's location.
                                apkDir = fullPath;
                                apkFileName = name;
                                Message m = new Message();
                                m.what = 3;
                                messageHandler.sendMessage(m);
                            }

                            @Override
                            public void onProgress(int p) {
                                Message m = new Message();
                                m.what = 2;
                                m.obj = p;
                                messageHandler.sendMessage(m);
                            }
                        });
            }
        };
        new Thread(workerTask).start();
    }

    /**
     * Called after a finished download, after a granted permission, and on return from settings,
     * always with apkDir and apkFileName from the last completed download. Only a file that exists
     * and passes hasSameSigner reaches the system installer.
     */
    public final void installApk() {
        File file = new File(apkDir, apkFileName);
        String cue;
        if (file.exists() && hasSameSigner(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Android 7+ refuses file: URIs in intents; the installer reads the file through FileProvider.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
            // Without this grant, the installer could not read the content URI that FileProvider
            // returned.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Preset before launching, so a startActivity failure falls through to the app-store
            // hint. Success returns before any toast.
            cue = "安装失败，请前往应用商店更新";
            try {
                startActivity(intent);
                return;
            } catch (Exception e) {
            }
        } else
            cue = "解析安装包出错";
        Toast.makeText(this, cue, Toast.LENGTH_LONG).show();
    }

    //校验安装包的包名与签名是否与当前应用一致
    private boolean hasSameSigner(File file) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES fills signatures for both the archive and the installed app. A
            // missing archive, empty archive signatures, null installed signatures or a different
            // package name rejects the file.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName))
                return false;
            // Compares element by element in order. For example, [A] against [A] passes, but [A,
            // B] against [B, A] fails.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            // Any lookup failure, such as an unparsable archive, counts as a mismatch.
            return false;
        }
    }

    //版本检查
    public final void checkVersion() {
        workerTask = new Runnable() {
            public void run() {
                Message m = new Message();
                // Checked inside the worker, so this failure still reaches the user through the
                // handler like every other result.
                if (versionCode == -1) {
                    m.what = -1;
                    messageHandler.sendMessage(m);
                    return;
                }
                JSONObject req = new JSONObject();
                try {
                    // The request body is fixed; only the server's reply decides the outcome.
                    req.put("id", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String res = HttpUtil.postJsonWithToken("https://www.app-server.example:6688/api/getversion", userSession.getToken(), req, "UTF-8");
                try {
                    JSONObject result = new JSONObject(res);
                    // A status other than 200 posts -1 here. Unparsable text or a missing field
                    // throws JSONException and also ends in -1.
                    int status = result.getInt("status");

                    if (status != 200) {
                        m.what = -1;
                        messageHandler.sendMessage(m);
                        return;
                    }
                    JSONObject body = result.getJSONObject("data");

                    int newVersionCode = body.getInt("version_code");

                    // An equal or older server code counts as current. For example, installed 12
                    // with server 12 posts 0, while server 13 stores version_url and posts 1.
                    if (newVersionCode <= versionCode) {
                        m.what = 0;
                        messageHandler.sendMessage(m);
                    } else if (newVersionCode > versionCode) {
                        versionUrl = body.getString("version_url");
                        m.what = 1;
                        messageHandler.sendMessage(m);
                    } else
                        messageHandler.sendMessage(m);

                } catch (JSONException e) {
                    m.what = -1;
                    e.printStackTrace();
                    messageHandler.sendMessage(m);
                }
            }
        };
        new Thread(workerTask).start();
    }

    //提示升级
    public final void showUpdateDialog() {
        // Runs on the main thread, reached only from handler code 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("此时");
        builder.setMessage("有新版本，是否立即更新?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Built before downloadApk starts, so progress, failure and completion messages
                // always find it. Because it is non-cancelable, it stays up until code 3 or -2
                // closes it.
                progressDialog = new ProgressDialog(AboutActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("下载中");
                progressDialog.setMessage("正在下载");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                downloadApk();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //按钮监听
    public class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The id check means this listener only closes the screen when the view is the back
            // button.
            if (v.getId() == R.id.about_act_backbutton)
                finish();
        }
    }
}
