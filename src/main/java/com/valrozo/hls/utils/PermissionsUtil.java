/*
 * Runtime permission helper for activities. A check either reports success at once through the
 * callback or starts a system request for just the missing permissions, whose answer the activity
 * gets in onRequestPermissionsResult under code 1. A separate helper shows a dialog that sends the
 * user to this app's settings page, where they can grant permissions themselves.
 */
package com.valrozo.hls.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时权限申请
 * When every permission is already granted, onPermissionsGranted is called at once. Otherwise
 * the missing ones are requested under request code 1, and the answer arrives in the activity's
 * onRequestPermissionsResult (the activities handle code 1, with storage listed first).
 */
public class PermissionsUtil {
    /**
     * Package-private so PermissionUtils can send its storage request under the same code.
     */
    static final int REQUEST_CODE = 1;
    /**
     * 默认申请的权限，存储权限在第一位
     */
    private static final String[] DEFAULT_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };

    /**
     * onPermissionsGranted runs when nothing is missing. The user's answer to a request goes to
     * the activity's onRequestPermissionsResult, not to these callbacks.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted();

        /**
         * Not called anywhere in this class; denials reach the activity's
         * onRequestPermissionsResult instead.
         */
        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * 申请默认权限
     */
    public static void checkAndRequestPermissions(Activity activity, PermissionCallbacks callbacks) {
        // Arrays.asList gives a fixed-size view, which is only iterated here.
        checkAndRequestPermissions(activity, Arrays.asList(DEFAULT_PERMISSIONS), callbacks);
    }

    /**
     * 申请指定权限
     */
    public static void checkAndRequestPermissions(Activity activity, List<String> permissions, PermissionCallbacks callbacks) {
        // Missing permissions keep the order of the input list, so with the defaults storage stays
        // first in the request.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty input list also lands here and counts as fully granted.
        if (missing.isEmpty()) {
            if (callbacks != null) {
                // A null callbacks is allowed, and then nothing is reported.
                callbacks.onPermissionsGranted();
            }
            return;
        }
        // No callback runs on this path; the request is asynchronous and its result goes to the
        // activity. For example, with storage granted but INTERNET missing, only INTERNET is
        // requested.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * 提示并跳转到应用设置页面
     */
    public static void enterSetting(final Activity activity, String message) {
        // Showing a dialog on a finishing activity fails with a bad window token, so the method
        // skips it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: uri built from this app's own package name opens its
                        // application details page.
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
