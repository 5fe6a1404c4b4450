/*
 * Supplies an oval outline that spans the view's full current size, so a square view clips to a
 * circle once clipping to its outline is switched on.
 */
package app.meet.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips the partner's picture in the chat tab to an oval.
 */
public class ImageOutlineProvider extends ViewOutlineProvider {
    public final ChatFragment owner;

    public ImageOutlineProvider(ChatFragment chat) {
        owner = chat;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
    }
}
