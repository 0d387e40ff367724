/*
 * Stores strings, booleans, ints and longs in one private SharedPreferences file through a lazily
 * built singleton. init only records the context. getInstance opens the file on its first call and
 * keeps it, so a later init does not change the instance already made.
 */
package com.obsadex.frame.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存（SharedPreferences）
 * Values survive restarts. init(Context) must run first; EnterApplication.onCreate does it. A
 * missing String reads as "", never null.
 */
public class UtilsCache {
    private static final String CACHE_NAME = "obsadex_cache";
    private static Context appContext;
    private static UtilsCache instance;
    private SharedPreferences preferences;

    private UtilsCache(Context context) {
        preferences = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static synchronized UtilsCache getInstance() {
        if (instance == null) {
            instance = new UtilsCache(appContext);
        }
        return instance;
    }

    public String getString(String key) {
        String value = preferences.getString(key, "");
        return value == null ? "" : value;
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value; a null value removes the key, which then reads back
        // as "".
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        // A key stored under another type makes SharedPreferences throw ClassCastException rather
        // than return defValue.
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * 清除所有缓存
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
