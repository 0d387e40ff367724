/*
 * Checks for write access to external storage and, when it is missing, starts a request. The
 * answer comes back later to the activity, not as a return value.
 */
package com.valrozo.hls.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 存储权限检查
 */
public class PermissionUtils {

    /**
     * 是否有写SD卡权限；没有时申请存储权限（写、读）并返回false
     * (under PermissionsUtil's request code, which the activities' onRequestPermissionsResult handle)
     */
    public static boolean isSDcardPermission(Activity activity) {
        // Only the write permission is checked, but both write and read are requested.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Shares PermissionsUtil.REQUEST_CODE, so one onRequestPermissionsResult branch handles
        // both helpers.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                PermissionsUtil.REQUEST_CODE);
        // False means the request is now pending; the caller must wait for
        // onRequestPermissionsResult before touching storage.
        return false;
    }
}
