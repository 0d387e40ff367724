/*
 * Gives the display density factor; pixels equal dp times density, so 16dp at 2.0 is 32px.
 */
package com.obsadex.frame.view.widget;

import android.app.Activity;

/**
 * 屏幕信息
 */
public class SceenMannage {

    /**
     * 屏幕密度（DisplayMetrics.density，例如 1.0、2.0、3.0）
     */
    public static float getDefaultScreenDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
