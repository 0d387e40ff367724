/*
 * Toggles a SharePeopleWindow at the bottom of the activity. When no window is showing, a call
 * builds a new one, which starts its downloads at once, and dims the activity to 0.4 alpha until
 * dismissal sets it back to 1; a call while the window is showing dismisses it instead.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.json.JSONArray;

/**
 * 类描述： 达人分享控制窗口管理器
 */


public class SharePeoplewindowManager {
    private Activity activity;

    public SharePeoplewindowManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Holds the most recent window, which each call checks with isShowing.
     */
    public SharePeopleWindow sharePopupWindow = null;

    public void showSharePopUp(View parent, String shareUrl, JSONArray imagePaths) {
        if (sharePopupWindow == null || !sharePopupWindow.isShowing()) {// 显示分享windows
            sharePopupWindow = new SharePeopleWindow(activity, shareUrl, imagePaths);
            sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = 1f;
                    activity.getWindow().setAttributes(lp);
                }
            });
            // 设置背景颜色变暗
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.4f;
            activity.getWindow().setAttributes(lp);
            // 显示窗口
            sharePopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            sharePopupWindow.dismiss();// 隐藏分享windows
        }
    }

}
