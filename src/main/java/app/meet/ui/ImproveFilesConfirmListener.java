/*
 * Confirm-button listener for an ImproveFilesActivity dialog. It uploads the avatar when
 * avatarChanged is set, and otherwise saves the profile directly.
 */
package app.meet.ui;

import android.content.DialogInterface;

import com.calrolia.meet.ImproveFilesActivity;

public class ImproveFilesConfirmListener implements DialogInterface.OnClickListener {

    public final ImproveFilesActivity activity;

    public ImproveFilesConfirmListener(ImproveFilesActivity target) {
        activity = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.avatarChanged) {
            activity.uploadAvatar();
        } else {
            activity.saveProfile();
        }
    }
}
