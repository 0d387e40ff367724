/*
 * Opens a share popup built from a map of share parameters and dims the activity window while it
 * is shown. It sends item clicks to copy the link, to open a picture-share popup, or to share to
 * WeChat as a mini program, a link or a downloaded image. showSharePopUp copies the map into
 * fields that the click listener and the download callback read later, so it must run before any
 * click is handled. An image download saves the file to the gallery on a background thread and
 * shares its local path.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;

import java.io.File;
import java.util.Map;

import org.xutils.common.Callback;

public class InviPeoplePopuwindowManager {
    private String createImage;

    public InviPeoplePopuwindowManager(Activity activity) {
        this.activity=activity;
    }

    public InvipeoplePopupWindow mInvipeoplePopupWindow = null;
    /**
     * Filled from the parameter map on each showSharePopUp call and read when an item is clicked.
     */
    private String shareSubDisicription, shareImageUrl, shareUrl, path, wxMiniUsername, title, isWXMiniPro;
    private Activity activity;
    private View view;

    /**
     * @param view       弹窗显示所依附的视图
     * @param headInfoEn 分享参数
     */
    public void showSharePopUp(View view, Map<String, String> headInfoEn) {
        // The fields are updated even when a popup is already showing. A click in that popup then
        // uses these newer values.
        this.view = view;
        title = headInfoEn.get("title");
        shareSubDisicription = headInfoEn.get("subTitle");
        shareImageUrl = headInfoEn.get("thumburl");
        shareUrl = headInfoEn.get("sharelink");
        isWXMiniPro = headInfoEn.get("isWXMiniPro");
        path = headInfoEn.get("path");
        wxMiniUsername = headInfoEn.get("wxMiniUsername");
        createImage = headInfoEn.get("createImage");
        // A new popup is created only when none exists or the previous one is no longer visible,
        // so repeated calls never stack popups.
        if (mInvipeoplePopupWindow == null || !mInvipeoplePopupWindow.isShowing()) {
            mInvipeoplePopupWindow = new InvipeoplePopupWindow(activity, view, headInfoEn);
            mInvipeoplePopupWindow.setOnShareClick(mOnShareClickListener);
            mInvipeoplePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Restores full window opacity whenever the popup closes, however it was
                    // dismissed.
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = 1f;
                    activity.getWindow().setAttributes(lp);
                }
            });
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Dims the activity to 40% opacity behind the popup. The dismiss listener above undoes
            // this.
            lp.alpha = 0.4f;
            activity.getWindow().setAttributes(lp);
            mInvipeoplePopupWindow.showAtLocation(view,
                    Gravity.BOTTOM, 0, 0);
        }
    }

    private InvipeoplePopupWindow.OnShareClick mOnShareClickListener = new InvipeoplePopupWindow.OnShareClick() {
        @Override
        public void setOnShareItemClick(int positon) {
            // Position 2 copies the share link. copyShareUrl closes the popup itself.
            if (positon == 2) {
                copyShareUrl(shareUrl);
            } else if (positon == 3) {
                // Position 3 closes this popup and opens the picture-share popup with the
                // createImage URL, using the same anchor view.
                mInvipeoplePopupWindow.dismiss();
                InvipeoplePopupicturewindowManager invipeoplemanager = new InvipeoplePopupicturewindowManager(activity, createImage);
                invipeoplemanager.showSharePopUp(view);
            } else {
                // Every other position closes the popup before sharing.
                if (mInvipeoplePopupWindow != null && mInvipeoplePopupWindow.isShowing()) {
                    mInvipeoplePopupWindow.dismiss();
                }
                // A mini-program share happens only for position 0 with isWXMiniPro equal to "1".
                // Position 1 with the same flag falls through to a link share.
                if ("1".equals(isWXMiniPro) && positon == 0) {
                    WeiXinDataManager weiXinDataManager = new WeiXinDataManager();
                    weiXinDataManager.shareMiniProject(activity, wxMiniUsername, path, shareUrl, title, shareSubDisicription, shareImageUrl);
                } else if (!TextUtils.isEmpty(shareUrl)) {
                    WeiXinDataManager weiXinDataManager = new WeiXinDataManager();
                    // Link share passes the thumbnail URL and false. The download path below
                    // passes a local file path and true instead.
                    weiXinDataManager.shareWechat(activity, positon, title, shareSubDisicription, shareUrl,
                            shareImageUrl, false);
                } else if (!TextUtils.isEmpty(createImage)) {
                    // When there is no link but there is an image URL, a loading dialog stays up
                    // until the download succeeds or fails.
                    LoadingDialogUtils.showLoading(activity, "加载中");
                    downloadPicture(createImage, positon);
                }
            }
        }

        @Override
        public void setOnShareCancle() {

        }
    };

    /**
     * 复制分享地址
     */
    private void copyShareUrl(String text) {
        // Uses the android.text ClipboardManager, which stores plain text only.
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        cmb.setText(text);
        UtilsToast.showToast("已复制链接到剪切板");
        if (mInvipeoplePopupWindow != null && mInvipeoplePopupWindow.isShowing()) {
            mInvipeoplePopupWindow.dismiss();
        }
    }


    /**
     * 下载图片
     */
    public void downloadPicture(String imageUrl,final int code) {
        // The save path is the directory from savaSDcardSecooImage followed by a file name taken
        // from the image URL.
        DownLoadFileUtils.downLoadFile(imageUrl, new DownLoadFileUtils().savaSDcardSecooImage() + DownLoadFileUtils.geFileName(imageUrl), new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The loading dialog shown before the download is closed on success and on error.
                // The other callbacks leave it alone.
                LoadingDialogUtils.dismissLoading();
                //保存到相册
                new Thread() {
                    // The MediaStore insert runs off the callback thread. The share below may
                    // therefore start before the gallery entry exists.
                    public void run() {
                        super.run();
                        saveImgToGallery(result.getAbsolutePath());
                    }
                }.start();
                //分享
                WeiXinDataManager weiXinDataManager = new WeiXinDataManager();
                // Shares the downloaded local file, using the position captured as code when the
                // download began.
                weiXinDataManager.shareWechat(activity, code, title, shareSubDisicription, shareUrl,
                        result.getAbsolutePath(), true);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LoadingDialogUtils.dismissLoading();
                UtilsToast.showToast("下载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });
    }

    /**
     * 保存图片到相册
     */
    public boolean saveImgToGallery(String url) {
        String extStorageState = Environment.getExternalStorageState();

        // Returns false without inserting anything when external storage is not mounted.
        if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        try {
            // The gallery row points at the existing file by its path and is labelled image/png
            // with the current time as date taken.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.DATA, url);
            activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Exceptions from the insert are printed and swallowed, so the result only shows whether
        // storage was mounted.
        return true;
    }

}
