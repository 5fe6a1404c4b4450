/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): the device id's file store,
 * the libcuid.so file in the app's files folder, written from what app.device.id.CuidManager calls.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class bv {
    final File file;
    final bl cache;

    public bv(Context context, bl cache) {
        file = new File(context.getFilesDir(), "libcuid.so");
        this.cache = cache;
    }

    /** The stored record, or null. The caller's CUID v3 is not kept by this stand-in, so it is unused. */
    public br a(String cuidV3) {
        if (cache.fileRecord == null) {
            cache.fileRecord = br.b(bu.a(file));
        }
        return cache.fileRecord;
    }

    /** Stores the record in the file and in memory. */
    public void a(br record) {
        try {
            Files.write(file.toPath(), record.a.getBytes(StandardCharsets.UTF_8));
            cache.fileRecord = record;
        } catch (IOException e) {
            Log.w("bv", "can't write " + file, e);
        }
    }
}
