/*
 * Clickable text span for AboutActivity that opens a dialog showing the open_source_dialog layout
 * under the license heading, with an ok button that only dismisses it.
 */
package app.meet.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.calrolia.meet.AboutActivity;
import com.calrolia.meet.R;

public class LicenseSpan extends ClickableSpan {

    public final AboutActivity activity;

    public LicenseSpan(AboutActivity target) {
        super();
        activity = target;
    }

    @Override
    public void onClick(View widget) {
        new AlertDialog.Builder(activity)
                .setTitle("开源许可协议")
                .setPositiveButton("ok", null)
                .setView(R.layout.open_source_dialog)
                .create()
                .show();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after super so it replaces the link colour set by the base span. An alpha of 204
        // out of 255 gives 80% opacity over a light grey.
        ds.setColor(Color.argb(204, 204, 204, 204));
        ds.setUnderlineText(true);
    }

}
