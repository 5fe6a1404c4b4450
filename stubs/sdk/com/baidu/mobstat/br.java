/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): the device id record kept in
 * the libcuid.so file, written from what app.device.id.CuidManager calls.
 */
package com.baidu.mobstat;

/** The record: the id, which is also the file's whole text. */
public class br {
    public final String a;

    br(String a) {
        this.a = a;
    }

    /** Parses a record from the file's text; null when the text holds no id. */
    public static br b(String text) {
        if (text == null || !text.trim().matches("[0-9A-F]{32}")) {
            return null;
        }
        return new br(text.trim());
    }
}
