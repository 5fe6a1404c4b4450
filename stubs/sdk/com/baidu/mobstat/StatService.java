/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): its analytics service,
 * with the members the app calls. Each call is logged and nothing else is done.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    /**
     * The SDK's start begins collecting and sending usage statistics; here it only logs.
     */
    public static void start(Context context) {
        Log.d(TAG, "start");
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        Log.d(TAG, "setAuthorizedState " + authorized);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context);
    }

    public static void onPageStart(Context context, String page) {
        Log.d(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.d(TAG, "onPageEnd " + page);
    }
}
