/*
 * Writes debug messages to Logcat under one fixed tag, printing null as "null".
 */
package com.obsadex.frame.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class SysoutUtils {
    private static final String TAG = "ObsaDex";

    public static void out(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
