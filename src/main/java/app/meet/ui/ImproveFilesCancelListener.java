/*
 * Click listener for an ImproveFilesActivity dialog button; it keeps no reference to the activity,
 * and a click runs no code of its own.
 */
package app.meet.ui;

import android.content.DialogInterface;

import com.calrolia.meet.ImproveFilesActivity;

public class ImproveFilesCancelListener implements DialogInterface.OnClickListener {
    public ImproveFilesCancelListener(ImproveFilesActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
