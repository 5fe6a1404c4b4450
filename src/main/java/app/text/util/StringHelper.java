/*
 * Static helpers for reading trimmed EditText input and concatenating values. String concatenation
 * renders a null argument as "null" and turns the int and Fragment arguments into text with
 * toString.
 */
package app.text.util;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    public static String getTrimmedText(EditText target) {
        // trim removes leading and trailing characters up to U+0020, so spaces, tabs and newlines
        // are all dropped.
        return target.getText().toString().trim();
    }

    public static String concatInt(String prefix, int postfix) {
        return prefix + postfix;
    }

    public static String concatWithFragment(String prefix, Fragment middle, String postfix) {
        return prefix + middle + postfix;
    }

    public static String concat(String prefix, String postfix) {
        return prefix + postfix;
    }

    public static String concat3(String prefix, String middle, String postfix) {
        return prefix + middle + postfix;
    }

    /**
     * Appends to the caller's builder in place and returns its whole contents, including any text
     * that was already in it.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String postfix) {
        builder.append(parser.getPositionDescription());
        builder.append(postfix);
        return builder.toString();
    }

    public static StringBuilder toBuilder(String target) {
        return new StringBuilder().append(target);
    }

}
