/*
 * Builds a fresh title-less dialog from R.layout.dialog_record on every show. It keeps the icon,
 * volume and label views in public fields, which stay null until show has run.
 */
package app.meet.ui.view.record;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolia.meet.R;

/**
 * The dialog shown while recording: an icon, the volume level and a hint.
 */
public class RecordDialog {
    public Dialog dialog;
    public Context context;
    public ImageView iconView;
    public ImageView voiceView;
    public TextView labelView;

    public RecordDialog(Context context) {
        this.context = context;
    }

    public void show() {
        dialog = new Dialog(context);
        // A window feature must be requested before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_record, null);
        dialog.setContentView(view);
        iconView = view.findViewById(R.id.record_dialog_icon);
        voiceView = view.findViewById(R.id.record_dialog_voice);
        labelView = view.findViewById(R.id.record_dialog_label);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Dropping the reference makes any later dismiss call stop at the null check.
            dialog = null;
        }
    }
}
