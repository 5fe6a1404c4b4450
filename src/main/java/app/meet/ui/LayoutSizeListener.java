/*
 * After the first global layout, pins ChatFragment's homeLayout to the pixel width and height it
 * was just given, then unregisters itself so this happens only once.
 */
package app.meet.ui;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ChatFragment owner;

    public LayoutSizeListener(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }

    @Override
    public void onGlobalLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                owner.homeLayout.getWidth(), owner.homeLayout.getHeight()
        );
        owner.homeLayout.setLayoutParams(layoutParams);
        owner.homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
