/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): its file helper, written from
 * what app.device.id.CuidManager calls.
 */
package com.baidu.mobstat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class bu {
    /** The file's text; null when it can't be read. */
    public static String a(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
