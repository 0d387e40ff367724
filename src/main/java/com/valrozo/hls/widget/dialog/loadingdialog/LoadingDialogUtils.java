/*
 * Keeps at most one blocking progress dialog for the whole app in a static field. showLoading
 * always dismisses the current dialog before creating a new one. dismissLoading both hides the
 * dialog and drops the reference, so callers can pair the two calls from any screen.
 */
package com.valrozo.hls.widget.dialog.loadingdialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 全局加载框：showLoading 显示一个不可取消的加载框（带提示文字），dismissLoading 关闭它。
 * 同一时间只有一个加载框，再次 showLoading 会先关闭上一个。
 */
public class LoadingDialogUtils {
    /**
     * Shared across all activities; it holds the dialog's activity until dismissLoading clears it.
     */
    private static ProgressDialog mLoadingDialog;

    public static void showLoading(Activity activity, String message) {
        // Runs before the activity check, so even a call with a null or finishing activity closes
        // the previous dialog.
        dismissLoading();
        // No dialog is created for a missing or finishing activity, and the field stays null.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mLoadingDialog = new ProgressDialog(activity);
        mLoadingDialog.setMessage(message);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    public static void dismissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so a second dismissLoading call
            // does nothing.
            mLoadingDialog = null;
        }
    }
}
