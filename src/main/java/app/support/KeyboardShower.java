/*
 * When run, focuses the given view and asks the input method service to show the soft keyboard for
 * it, so it can be posted to run later.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardShower implements Runnable {
    public final Activity activity;

    public final View view;

    public KeyboardShower(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service lookup gives null, neither focus nor the keyboard is requested.
        if (imm != null) {
            this.view.requestFocus();
            imm.showSoftInput(this.view, 0);
        }
    }
}
