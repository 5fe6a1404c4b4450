/*
 * Confirm-button listener for ModifyMeActivity. It uploads the avatar when avatarChanged is set,
 * and otherwise calls the static onAvatarUploaded with the activity straight away.
 */
package app.meet.ui;

import android.content.DialogInterface;

import com.calrolia.meet.ModifyMeActivity;

public class ModifyMeConfirmListener implements DialogInterface.OnClickListener {
    public final ModifyMeActivity activity;

    public ModifyMeConfirmListener(ModifyMeActivity target) {
        activity = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.avatarChanged) {
            activity.uploadAvatar();
        } else {
            ModifyMeActivity.onAvatarUploaded(activity);
        }
    }

}
