/*
 * Sends error-level log messages under one fixed tag so they can be filtered together.
 */
package com.valrozo.hls.utils;

import android.util.Log;

/**
 * Description: Log管理工具类
 */

public class LogUtils {

    private static final String TAG = "Debug------------->>>>>";

    /**
     * ERROR日志
     */
    public static void eLog(String msg) {
        Log.e(TAG, msg);
    }
}
