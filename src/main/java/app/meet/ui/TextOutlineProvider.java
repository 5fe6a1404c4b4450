/*
 * Gives the view a rounded-rectangle outline of its full size to clip to. The corner radius of 10
 * is in pixels, not dp, so the corners look smaller on denser screens.
 */
package app.meet.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips the partner's age tag in the chat tab to a round rect.
 */
public class TextOutlineProvider extends ViewOutlineProvider {
    public final ChatFragment owner;

    public TextOutlineProvider(ChatFragment chat) {
        owner = chat;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 10);
    }
}
