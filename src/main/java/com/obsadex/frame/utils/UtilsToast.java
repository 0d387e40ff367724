package com.obsadex.frame.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 提示工具
 * Uses the context given to init (EnterApplication does it). Null or empty text shows nothing.
 * A call from a background thread is posted to the main thread.
 */
public class UtilsToast {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    public static void showToast(final String msg) {
        if (TextUtils.isEmpty(msg) || appContext == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
