/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.utils.UIUtils (the one served release, core 11.11.1, holds no such class).
 * Only the helper the app calls: showToast(Context, CharSequence, int), which shows a Toast.
 */
package com.sina.weibo.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {

    /**
     * Shows text in a Toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
