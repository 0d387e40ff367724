/*
 * Checks whether the app may post notifications, and sends the user to settings to enable them at
 * most once every three days. isNotificationEnabled queries AppOpsManager through reflection.
 * showAlertToOpenPush keeps the time of the last prompt in UtilsCache and calls
 * PermissionsUtil.enterSetting.
 */
package com.valrozo.hls.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 处理通知栏工具
 */

public class NotificationsUtils {

    //通过反射 OP_POST_NOTIFICATION 检测是否开启
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    //用于记录第一次获取提示的时间戳
    private static final String CACHE_TIMESTAMP = "CACHE_TIMESTAMP";
    //缓存有效期为三天
    private static final long MAX_WAIT_ALERT = 3 * 24 * 60 * 60;

    /**
     * Reads the hidden OP_POST_NOTIFICATION op code and calls checkOpNoThrow with it plus the
     * app's uid and package; any reflection failure counts as disabled.
     */
    public static boolean isNotificationEnabled(Context context) {
        final AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final ApplicationInfo appInfo = context.getApplicationInfo();
        final String pkg = context.getApplicationContext().getPackageName();
        final int uid = appInfo.uid;
        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static void showAlertToOpenPush(Context context) {
        long nowTimeStemp = System.currentTimeMillis();
        long timeStemp = UtilsCache.getInstance().getLong(CACHE_TIMESTAMP, 0);
        // MAX_WAIT_ALERT is in seconds while the timestamps are in milliseconds, hence the
        // division; for example, 259,201 s after the last prompt it shows again. A stored 0 means
        // the user has never been prompted.
        if (timeStemp == 0 || (nowTimeStemp - timeStemp) / 1000 > MAX_WAIT_ALERT) {
            UtilsCache.getInstance().putLong(CACHE_TIMESTAMP, nowTimeStemp);
            // The cast requires the context to be an Activity.
            PermissionsUtil.enterSetting((Activity) context, "在设置-应用-" + context.getString(R.string.app_name) + "-通知中开启允许通知，以获取更好的体验");
        }
    }

}
