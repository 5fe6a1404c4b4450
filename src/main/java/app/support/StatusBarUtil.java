/*
 * Changes a window's status-bar flags. Each method reads the current flags and adds or removes
 * only its own, so the calls can be combined in any order.
 */
package app.support;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar settings of a screen, made with the window's own flags.
 */
public class StatusBarUtil {

    /**
     * Lets the content reach under the status bar and leaves the bar without colour of its own.
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // FLAG_TRANSLUCENT_STATUS would draw its own tint over the bar, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lays the content out beneath the bar, and LAYOUT_STABLE keeps the
        // reported insets the same whether the bar is shown or hidden.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * dark: dark text and icons on the status bar (for a light background); otherwise light ones.
     */
    public static void setStatusBarLightMode(boolean dark, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
