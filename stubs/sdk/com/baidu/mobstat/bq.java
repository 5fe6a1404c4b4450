/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): the preferences where the
 * device id provider keeps its record, written from what app.device.id.CuidManager calls.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class bq {
    final SharedPreferences prefs;

    public bq(Context context) {
        prefs = context.getSharedPreferences("mobstat_cuid", Context.MODE_PRIVATE);
    }
}
