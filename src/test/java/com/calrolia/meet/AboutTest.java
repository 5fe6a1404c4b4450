/*
 * Robolectric tests of AboutActivity, each started for a logged-in user. One checks the version
 * label, the up-to-date toast and the licence dialog. The other puts an APK in the test server's
 * store and follows it through the update dialog, the download progress, the install permission
 * request and the install check.
 */
package com.calrolia.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The about screen's version, update check, APK download and licence dialog. */
public class AboutTest extends MeetTestBase {
    private AboutActivity about;

    @Before
    public void open() throws Exception {
        loggedIn("13800000017", "abc123");
        about = start(AboutActivity.class, new Intent());
    }

    private void checkUpdate() {
        View v = about.findViewById(R.id.about_act_checkupdate);
        // A down and an up go through dispatchTouchEvent, the path a real tap takes, so both touch
        // listeners and click handling see it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void showsVersionNewestAndLicence() {
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        checkUpdate();
        // The toast appears only after the check's reply, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> "您已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // The licence text's first clickable span is invoked directly, as a tap on the link would
        // invoke it.
        TextView licence = about.findViewById(R.id.open_source_tv);
        ((Spanned) licence.getText()).getSpans(0, licence.length(), ClickableSpan.class)[0].onClick(licence);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("开源许可协议", Shadows.shadowOf(dialog).getTitle());
    }

    @Test
    public void newerApkIsDownloadedWithProgressThenInstallChecked() throws Exception {
        File apk = new File(server.storeDir(), "apk/meet-7.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = new byte[5000];
        // A non-zero last byte means a zero-filled file of the right length can't pass as the
        // download.
        bytes[4999] = 7;
        Files.write(apk.toPath(), bytes);
        checkUpdate();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the update dialog starts the download, which shows a ProgressDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        ShadowActivity shadow = Shadows.shadowOf(about);
        // The test waits for the permission request and then expects the download to be finished:
        // progress at 100, the dialog closed and the file equal byte for byte.
        waitFor(() -> shadow.getLastRequestedPermission() != null);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, asked);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertArrayEquals(bytes, Files.readAllBytes(new File(about.apkDir, about.apkFileName).toPath()));
        // The granted permission leads to the signer check, which this unsigned file fails.
        about.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("解析安装包出错", ShadowToast.getTextOfLatestToast());
    }
}
