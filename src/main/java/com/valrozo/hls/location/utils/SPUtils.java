package com.valrozo.hls.location.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 页面存储（JsBridge setStorage/getStorage）
 * Kept in the app's default preferences file, apart from UtilsCache, so a logout's
 * UtilsCache.clear() leaves it alone. A missing key reads as "".
 */
public class SPUtils {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
