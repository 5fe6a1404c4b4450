/*
 * Splits the 100 face drawables into five pages of 20 entries, each a map whose "imageId" key
 * holds a drawable id. Text keeps a face as its label, and ResourceCodes maps labels to drawable
 * entry names and back. replaceFaces draws the labels in a string as images, the click listener
 * inserts a label drawn as its image, and the delete listener removes a whole label at once.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.calrolia.meet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji faces f001 to f100 (codes of ResourceCodes), 20 to a page. A face is written in text
 * as its label "#N" and shown as its image.
 */
public class FaceData {
    /**
     * Static fields are set up in the order they are written, so this array must stay above faces0
     * to faces4. If it moved below them, page would read a null array.
     */
    private static final int[] FACES = {
            R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004, R.drawable.f005,
            R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009, R.drawable.f010,
            R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014, R.drawable.f015,
            R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019, R.drawable.f020,
            R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024, R.drawable.f025,
            R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029, R.drawable.f030,
            R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034, R.drawable.f035,
            R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039, R.drawable.f040,
            R.drawable.f041, R.drawable.f042, R.drawable.f043, R.drawable.f044, R.drawable.f045,
            R.drawable.f046, R.drawable.f047, R.drawable.f048, R.drawable.f049, R.drawable.f050,
            R.drawable.f051, R.drawable.f052, R.drawable.f053, R.drawable.f054, R.drawable.f055,
            R.drawable.f056, R.drawable.f057, R.drawable.f058, R.drawable.f059, R.drawable.f060,
            R.drawable.f061, R.drawable.f062, R.drawable.f063, R.drawable.f064, R.drawable.f065,
            R.drawable.f066, R.drawable.f067, R.drawable.f068, R.drawable.f069, R.drawable.f070,
            R.drawable.f071, R.drawable.f072, R.drawable.f073, R.drawable.f074, R.drawable.f075,
            R.drawable.f076, R.drawable.f077, R.drawable.f078, R.drawable.f079, R.drawable.f080,
            R.drawable.f081, R.drawable.f082, R.drawable.f083, R.drawable.f084, R.drawable.f085,
            R.drawable.f086, R.drawable.f087, R.drawable.f088, R.drawable.f089, R.drawable.f090,
            R.drawable.f091, R.drawable.f092, R.drawable.f093, R.drawable.f094, R.drawable.f095,
            R.drawable.f096, R.drawable.f097, R.drawable.f098, R.drawable.f099, R.drawable.f100
    };

    public static List<Map<String, Object>> faces0 = page(0);
    public static List<Map<String, Object>> faces1 = page(1);
    public static List<Map<String, Object>> faces2 = page(2);
    public static List<Map<String, Object>> faces3 = page(3);
    public static List<Map<String, Object>> faces4 = page(4);

    /**
     * Page n covers indices n*20 to n*20+19, so page 2 holds f041 to f060. Only pages 0 to 4
     * exist, because page 5 would run past the 100 entries.
     */
    private static List<Map<String, Object>> page(int page) {
        List<Map<String, Object>> faces = new ArrayList<>();
        for (int i = page * 20; i < page * 20 + 20; i++) {
            Map<String, Object> face = new HashMap<>();
            face.put("imageId", FACES[i]);
            faces.add(face);
        }
        return faces;
    }

    /**
     * Returns text with each match of regex that is a face label shown as that face's image.
     */
    public static SpannableString replaceFaces(Context context, String text, String regex) {
        SpannableString result = new SpannableString(text);
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            // A match that has no entry in labelToCode is left as plain text.
            String code = ResourceCodes.labelToCode.get(matcher.group());
            if (code != null) {
                // The code is used as a drawable entry name in this app's package and is turned
                // into its id at run time.
                int resId = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
                // The span only draws over the label's characters, and the text itself still holds
                // the label. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image.
                result.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Inserts the clicked face's label at the cursor, shown as the face's image.
     */
    public static class FaceItemClickListener implements AdapterView.OnItemClickListener {
        public Activity activity;
        public EditText editText;
        public List<Map<String, Object>> faces;

        public FaceItemClickListener(Activity activity, EditText editText, List<Map<String, Object>> faces) {
            this.activity = activity;
            this.editText = editText;
            this.faces = faces;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int imageId = (Integer) faces.get(position).get("imageId");
            // The drawable's entry name, such as f001, is the code that codeToLabel turns into the
            // label written into the field.
            String label = ResourceCodes.codeToLabel.get(activity.getResources().getResourceEntryName(imageId));
            SpannableString face = new SpannableString(label);
            // The image span covers the whole label, so the field shows one picture while its text
            // keeps the label's characters.
            face.setSpan(new ImageSpan(activity, imageId), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.getText().insert(editText.getSelectionStart(), face);
        }
    }

    /**
     * On touch, deletes the face or the character before the cursor.
     */
    public static class FaceDeleteTouchListener implements View.OnTouchListener {
        public EditText editText;

        public FaceDeleteTouchListener(Activity activity, EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // It acts only on ACTION_DOWN, so each press deletes once, and holding the finger down
            // does not repeat.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Editable text = editText.getText();
                int end = editText.getSelectionStart();
                if (end > 0) {
                    int start = end - 1;
                    // If an image span ends right at the cursor, start moves back to that span's
                    // start, so the whole label goes in one touch. For example, with a label span
                    // over 2 to 5 and the cursor at 5, characters 2 to 5 are deleted, not only the
                    // last one.
                    for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
                        if (text.getSpanEnd(span) == end) {
                            start = text.getSpanStart(span);
                        }
                    }
                    text.delete(start, end);
                }
            }
            // Every event is consumed, so this touch never reaches the view as a click.
            return true;
        }
    }
}
