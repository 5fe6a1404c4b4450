/*
 * Swaps ChatFragment's send button and picture button as the input text changes, showing the send
 * button only while the text holds something other than whitespace.
 */
package app.meet.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class InputVisibilityWatcher implements TextWatcher {
    public final ChatFragment owner;

    public InputVisibilityWatcher(ChatFragment chatFragment) {
        this.owner = chatFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimming makes input such as three spaces count as empty, so the picture button stays
        // shown.
        if (s.toString().trim().length() != 0) {
            owner.sendButton.setVisibility(View.VISIBLE);
            owner.sendPicView.setVisibility(View.GONE);
        } else {
            owner.sendButton.setVisibility(View.GONE);
            owner.sendPicView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
