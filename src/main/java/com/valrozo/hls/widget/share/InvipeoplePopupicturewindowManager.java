/*
 * Shows an InvipeoplePopupPictureWindow for one image and turns its share callbacks into a
 * download, a gallery insert and a hand-off to WeiXinDataManager. showSharePopUp builds a new
 * window only when none is showing, dims the activity to 0.4 alpha, and the window's dismiss
 * listener sets it back to 1. When the window reports a share type, the image at imagePath is
 * downloaded into the folder given by savaSDcardSecooImage, inserted into MediaStore on a
 * background thread, and shared for every type except 2, which only tells the user the picture is
 * in the album. The sharePopupWindow field links the show step to the download callback, which
 * dismisses it.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.ImageUtils;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;
import com.sina.weibo.sdk.utils.UIUtils;

import java.io.File;

import org.xutils.common.Callback;

/**
 * 类描述： 邀请控制窗口管理器
 */


public class InvipeoplePopupicturewindowManager {
    private Activity activity;

    /**
     * Single-image form: qrCodeImageUrl and title stay null, so showSharePopUp takes the plain
     * window branch and never writes to the clipboard.
     */
    public InvipeoplePopupicturewindowManager(Activity activity, String image) {
        this.activity = activity;
        this.imagePath = image;
    }

    private String imagePath;
    private String qrCodeImageUrl;
    private String title;

    public InvipeoplePopupicturewindowManager(Activity activity, String image, String qrCodeImageUrl, String title) {
        this.activity = activity;
        this.imagePath = image;
        this.qrCodeImageUrl = qrCodeImageUrl;
        this.title = title;
    }

    /**
     * Replaced on each showSharePopUp call that gets past the isShowing check; the download's
     * onSuccess dismisses whichever instance is stored here when it finishes.
     */
    public InvipeoplePopupPictureWindow sharePopupWindow = null;

    public void showSharePopUp(View parent) {
        // A call while the window is still showing does nothing, so this manager shows one window
        // at a time.
        if (sharePopupWindow == null || !sharePopupWindow.isShowing()) {// 显示分享windows
            // An empty imagePath shows an error toast instead, and the activity is not dimmed.
            if (!TextUtils.isEmpty(imagePath)) {
                if (!TextUtils.isEmpty(qrCodeImageUrl)) {
                    sharePopupWindow = new InvipeoplePopupPictureWindow(activity, imagePath, qrCodeImageUrl);
                    // The title reaches the clipboard only on the QR-code path, when the window is
                    // created.
                    copyText();
                } else {
                    sharePopupWindow = new InvipeoplePopupPictureWindow(activity, imagePath);
                }
                sharePopupWindow.setOnShareClick(mOnShareClickListener);
                // Undoes the 0.4 dim set just below; both steps change the same window attributes
                // object.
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
                UIUtils.showToast(activity, "图片信息有误", Toast.LENGTH_LONG);
            }
        }

    }

    private void copyText() {
        // A null or empty title leaves the clipboard as it is.
        if (!TextUtils.isEmpty(title)) {
            //获取剪贴板管理器：
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            ClipData mClipData = ClipData.newPlainText("title", title);
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData);
        }
    }

    /**
     * Two entry points: setOnShareItemClick downloads the image first, while setOnSave2Native
     * works from a bitmap the window already holds.
     */
    private InvipeoplePopupPictureWindow.OnShareClick mOnShareClickListener = new InvipeoplePopupPictureWindow.OnShareClick() {

        @Override
        public void setOnShareItemClick(int shareType) {

            // The loading dialog stays up until the download's onSuccess or onError closes it.
            LoadingDialogUtils.showLoading(activity, "加载中");

            downloadPicture(imagePath, shareType);

        }

        @Override
        public void setOnSave2Native(int shareType, Bitmap bitmap) {
            if (bitmap == null) {
                UtilsToast.showToast("图片获取未完成");
                return;
            }
            // Writes the bitmap through ImageUtils and inserts it into the gallery on the calling
            // thread, unlike the download path, which inserts on a new thread.
            String path = ImageUtils.saveBitmap(activity, bitmap);
            saveImgToGallery(path);
            // Type 2 stops after saving; every other type passes the saved file path to
            // WeiXinDataManager.
            if (shareType != 2) {
                new WeiXinDataManager().shareWechat(activity, shareType, null, null, path, true);
            } else {
                UtilsToast.showToast("图片已保存至相册，请在相册查看");
            }
        }
    };

    private void downloadPicture(String path, final int index) {
        final DownLoadFileUtils downLoadFileUtils = new DownLoadFileUtils();
        String savePath = downLoadFileUtils.savaSDcardSecooImage();
        String imageName = DownLoadFileUtils.geFileName(path);
        savePath = savePath + imageName;
        // The check looks for jpg or png anywhere in the whole path, not just at the end; a file
        // named abc in a folder without either string becomes abc.jpg.
        if (!savePath.contains("jpg") && !savePath.contains("png")) {
            savePath = savePath + ".jpg";
        }
        DownLoadFileUtils.downLoadFile(path, savePath, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(final File result) {
                LoadingDialogUtils.dismissLoading();
                // The gallery insert runs on its own thread, so the share call below does not wait
                // for it and may start before the insert ends.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        saveImgToGallery(result.getAbsolutePath());
                    }
                }.start();

                if (index != 2) {
                    new WeiXinDataManager().shareWechat(activity, index, null, null, result.getAbsolutePath(), true);
                } else {
                    UtilsToast.showToast("图片已保存至相册，请在相册查看");
                }

                // The window closes only on success; after an error it stays open.
                sharePopupWindow.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LoadingDialogUtils.dismissLoading();
                UtilsToast.showToast("下载失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 保存图片到相册
     */
    public boolean saveImgToGallery(String destFileName) {

        // Returns true when the image went into the gallery, false when the insert below failed or
        // storage is not mounted.
        String storageState = Environment.getExternalStorageState();

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            try {
                // The gallery title is the current time in milliseconds plus .jpg, for example
                // 1234567890123.jpg.
                String albumName = System.currentTimeMillis() + ".jpg";

                // Any failure from the insert through the broadcast is caught here, printed and
                // returned as false.
                try {
                    String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), destFileName, albumName, null);
                    // Turns the content URI returned by insertImage into a file path so the
                    // scanner broadcast can point at the real file.
                    String realPathFromURI = getRealPathFromURI(Uri.parse(url), activity);
                    File file = new File(realPathFromURI);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);//发送广播
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return true;
        }

        return false;
    }

    /**
     * Returns the DATA column of the first row, or an empty string when the query gives back no
     * cursor.
     */
    private String getRealPathFromURI(Uri contentUri, Context context) {
        String realPath = "";
        Uri filePathUri = contentUri;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(filePathUri, filePathColumn, null, null, null);
        if (cursor == null) {
            return realPath;
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        realPath = cursor.getString(columnIndex);
        cursor.close();
        return realPath;
    }

}
