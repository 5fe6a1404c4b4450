/*
 * Click listener for a ModifyMeActivity dialog button; it keeps no reference to the activity, and
 * a click runs no code of its own.
 */
package app.meet.ui;

import android.content.DialogInterface;

import com.calrolia.meet.ModifyMeActivity;

public class ModifyMeCancelListener implements DialogInterface.OnClickListener {

    public ModifyMeCancelListener(ModifyMeActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
