/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): the device id provider and its
 * record, written from what app.device.id.CuidManager calls. The provider keeps one generated id in
 * preferences; bv keeps the same id in the libcuid.so file.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class bw {
    /** Taken by c() and given back by d(), which may run on another thread; shared by all providers. */
    private static final Semaphore LOCK = new Semaphore(1);

    final SharedPreferences prefs;
    final bl cache;

    public bw(Context context, bq store, bl cache) {
        prefs = store.prefs;
        this.cache = cache;
    }

    /** Takes the provider; waits while another caller holds it. */
    public void c() {
        LOCK.acquireUninterruptibly();
    }

    /** Gives the provider back. */
    public void d() {
        if (LOCK.availablePermits() == 0) {
            LOCK.release();
        }
    }

    /** The stored record, from memory or else from preferences; null when there is none. */
    public a_2 a() {
        if (cache.record == null && prefs.contains("id")) {
            String id = prefs.getString("id", null);
            a_2 record = new a_2(id, prefs.getString("cuid", id), prefs.getString("device", ""));
            record.bound = prefs.getBoolean("bound", false);
            cache.record = record;
        }
        return cache.record;
    }

    /** A record for the id read from the file. */
    public a_2 a(br record) {
        return new a_2(record.a, record.a, "");
    }

    /** A record for the id, or for a newly generated one when id is null. */
    public a_2 b(String id) {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        }
        return new a_2(id, id, "");
    }

    /** The stored record when it has this id, else null. */
    public a_2 c(String id) {
        a_2 record = a();
        return record != null && record.id.equals(id) ? record : null;
    }

    /** Stores the record in preferences: at once when now, and not over a stored one when keep. */
    public void a(a_2 record, boolean now, boolean keep) {
        if (keep && prefs.contains("id")) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().putString("id", record.id).putString("cuid", record.cuid)
                .putString("device", record.device).putBoolean("bound", record.bound);
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Keeps the record in memory. */
    public void a(a_2 record) {
        cache.record = record;
    }

    /** This device's id, made from its build fields. */
    public static String b() {
        String build = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The id record: the id, the CUID string handed out, and the device it is bound to. */
    public static class a_2 {
        final String id;
        String cuid;
        String device;
        boolean bound;

        a_2(String id, String cuid, String device) {
            this.id = id;
            this.cuid = cuid;
            this.device = device;
        }

        public String a() {
            return id;
        }

        /** Sets whether the record is bound to its device. */
        public void a(boolean bound) {
            this.bound = bound;
        }

        /** Sets the CUID string. */
        public void a(String cuid) {
            this.cuid = cuid;
        }

        public boolean d() {
            return bound;
        }

        /** The device the record is bound to. */
        public String e() {
            return device;
        }

        /** Binds the record to this device. */
        public void h() {
            device = bw.b();
            bound = true;
        }

        /** The record as the file keeps it. */
        public br i() {
            return new br(id);
        }

        /** The CUID string. */
        public String k() {
            return cuid;
        }
    }
}
