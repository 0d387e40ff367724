/*
 * A bottom popup plus a headless helper that download a JSON array of image URLs, register each
 * file in MediaStore, and then either open the com.tencent.mm launcher or hand all the files to
 * the system share chooser. Both entry points first copy the share URL to the clipboard, and then
 * dowloadPicture posts one download per URL to a Handler. The download callbacks share state:
 * index counts successes for the tips text and the progress bar, mFileUris collects file URIs, and
 * nCount counts down finished gallery inserts, so the chooser opens only after the last one when
 * bSystemShare is set. In the popup, the open button stays blocked until the last success sets
 * bHasDownloadDone.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.utils.DownLoadFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.Callback;

/**
 * 类描述： 达人分享窗口
 */


public class SharePeopleWindow extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View contentView;
    /**
     * share_group, mProgressBar and share_tips2 exist only in the popup constructor; the headless
     * constructor leaves them null.
     */
    private RelativeLayout share_group;
    private ProgressBar mProgressBar;
    private TextView share_tips2;
    /**
     * Set to the URL count before the downloads start and lowered once per finished gallery
     * insert; reaching 0 triggers the system share.
     */
    private final AtomicInteger nCount = new AtomicInteger();
    /**
     * Set once index reaches the URL count; onClick will not open the app before that.
     */
    private Boolean bHasDownloadDone = false;
    /**
     * True sends the result to the chooser and skips the popup's tips and progress updates; the
     * popup constructor leaves it false.
     */
    private Boolean bSystemShare = false;
    private String shareUrl = null;

    /**
     * Headless form used with downloadImageAndShareToWechat: no content view is inflated here.
     */
    public SharePeopleWindow(Activity activity) {
        this.activity = activity;
        mFileUris = new ArrayList<Uri>();
    }

    /**
     * please input share url
     */
    public SharePeopleWindow(Activity activity, String shareUrl, JSONArray imageUrls) {
        // Builds the popup and at once copies the link and starts the downloads, so they begin
        // before any showAtLocation call.
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.share_popup_people_window, null);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        setOutsideTouchable(true);

        mFileUris = new ArrayList<Uri>();

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置弹出窗体的宽
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的背景
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(contentView);
        setFocusable(true);
        setAnimationStyle(R.style.bottom_popup_animation);
        update();

        share_group = (RelativeLayout) contentView.findViewById(R.id.share_group);
        TextView share_tips1 = (TextView) contentView.findViewById(R.id.share__tips1);
        share_tips2 = (TextView) contentView.findViewById(R.id.share_tips2);
        mProgressBar = (ProgressBar) contentView.findViewById(R.id.download_progress);
        // One drawable instance with 36x36 pixel bounds goes on both tips; setCompoundDrawables
        // needs those bounds set first.
        Drawable drawable = this.activity.getResources().getDrawable(R.mipmap.radio_checked);
        drawable.setBounds(0, 0, 36, 36);
        share_tips1.setCompoundDrawables(drawable, null, null, null);
        share_tips2.setCompoundDrawables(drawable, null, null, null);

        RelativeLayout open_wechat = (RelativeLayout) contentView.findViewById(R.id.share_open_wechat);
        RelativeLayout cancle = (RelativeLayout) contentView.findViewById(R.id.share_delete);

        open_wechat.setOnClickListener(this);
        cancle.setOnClickListener(this);

        copyShareUrl(shareUrl);
        dowloadPicture(imageUrls);
    }

    /**
     * Without com.tencent.mm installed, it shows a toast and returns before touching the clipboard
     * or downloading.
     */
    public void downloadImageAndShareToWechat(String shareUrl, JSONArray imageUrls, Boolean bSystemShare) {
        this.bSystemShare = bSystemShare;

        boolean weixinInvk = isWeixinAvilible();
        if (!weixinInvk) {
            UtilsToast.showToast("未安装微信客户端");
            return;
        }

        copyShareUrl(shareUrl);
        dowloadPicture(imageUrls);
    }

    public void downloadImageAndShareToWechat(String shareUrl, JSONArray imageUrls) {
        // Defaults to the system chooser path.
        downloadImageAndShareToWechat(shareUrl, imageUrls, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_delete) {
            dismiss();
        } else if (v.getId() == R.id.share_open_wechat) {
            // The download check comes before the install check, so an unfinished download shows
            // its own toast first.
            if (!bHasDownloadDone) {
                UtilsToast.showToast("图片下载未完成");
                return;
            }

            boolean weixinInvk = isWeixinAvilible();
            if (weixinInvk) {
                // Only launches the com.tencent.mm launcher activity; no image or text is attached
                // to that intent.
                shareMultiToWechatOld();
            } else {
                UtilsToast.showToast("未安装微信客户端");
            }
        }
    }

    //调用微信分享（分享多张图片）
    private ArrayList<Uri> mFileUris = null;

    private void shareMultiToWechat(ArrayList<Uri> imageUris) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // All collected URIs go out in one ACTION_SEND_MULTIPLE intent through a chooser titled
        // 达人分享.
        Intent wxintent = Intent.createChooser(intent, "达人分享");
        activity.startActivity(wxintent);
    }

    // 打开微信主界面
    private void shareMultiToWechatOld() {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK starts the other app's launcher activity in its own task.
        ComponentName cop = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cop);
        activity.startActivity(intent);
    }

    /**
     * Successful downloads in the current batch; dowloadPicture resets it to 0 and each onSuccess
     * raises it.
     */
    private int index = 1;

    private void dowloadPicture(JSONArray jsonArray) {
        // Resets the batch state, so a new call drops the URIs from any earlier batch.
        index = 0;
        mFileUris.clear();
        // A URL whose download fails never lowers nCount, so it reaches 0 only when every item
        // succeeds.
        nCount.set(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String imageUrl = (String) jsonArray.get(i);
                ArrayList<String> imagePaths = new ArrayList<>();
                imagePaths.add(imageUrl);
                final int position = i;
                // Each download is posted to a Handler on the calling thread's Looper, so
                // downloads start after this loop returns, in array order; the calling thread must
                // have a Looper.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadPicture(imageUrl, position, jsonArray.length());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return boolean　微信客户端是否存在
     */
    public boolean isWeixinAvilible() {
        // Scans every installed package for com.tencent.mm; a null list gives false.
        PackageManager pm = activity.getPackageManager(); // 获取packagemanager
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String pn = packageInfos.get(i).packageName;
                if (pn.equals("com.tencent.mm")) { // com.tencent.mm 微信包名
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 复制分享链接到剪贴板
     */
    @SuppressWarnings("deprecation")
    private void copyShareUrl(String sharelink) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Uses the older text-only clipboard API that the deprecation warning above refers to.
        cmb.setText(sharelink);
    }

    private void downloadPicture(String imagePath, int position, final int length) {
        String imageName = DownLoadFileUtils.geFileName(imagePath);
        // Example: photo becomes photo.jpg, while a name containing png or jpg anywhere is kept as
        // it is.
        if (!imageName.contains("jpg") && !imageName.contains("png")) {
            imageName = imageName + ".jpg";
        }

        String filePath = new DownLoadFileUtils().savaSDcardSecooImage() + imageName;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = activity.getContentResolver();
        try {
            // Removes any MediaStore row already recorded for this path before downloading again;
            // a SecurityException is printed and ignored.
            cr.delete(imageUri, "_data=?", new String[]{filePath});
        } catch (SecurityException e) {
            // A row the app no longer owns (or no media provider) must not stop the download.
            e.printStackTrace();
        }
        updateMediaStore(activity, filePath);

        DownLoadFileUtils.downLoadFile(imagePath, filePath, new Callback.ProgressCallback<File>() {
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
                final int count = length;
                // index rises before formatting, so with 3 URLs the first success shows 1/3.
                if (index <= length) {
                    SharePeopleWindow.this.index++;
                    String format = String.format(SharePeopleWindow.this.activity.getResources().getString(R.string.share_people_picture),
                            SharePeopleWindow.this.index + "/" + length);

                    if (!bSystemShare)
                        share_tips2.setText(format);
                }

                // URIs are added in completion order, which may differ from the array order.
                Uri fileUri = Uri.fromFile(result);
                mFileUris.add(fileUri);

                // Completion is judged by the success count: with 3 URLs, the third success sets
                // the flag and shows the toast.
                if (index == count) {
                    bHasDownloadDone = true;
                    Toast.makeText(SharePeopleWindow.this.activity, "图片文案已下载", Toast.LENGTH_SHORT).show();
                }

                // Each file gets its own thread for the gallery insert; the atomic decrement lets
                // exactly one thread see 0 and start the chooser.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        saveImgToGallery(result.getAbsolutePath());
                        if (nCount.decrementAndGet() == 0) {
                            if (bSystemShare) {
                                shareMultiToWechat(mFileUris);
                            }
                        }
                    }
                }.start();

                if (!bSystemShare) {
                    // Integer percent: 2 of 3 done gives 200 / 3 = 66.
                    mProgressBar.setProgress((index * 100) / count);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failure only shows a toast; index, nCount and bHasDownloadDone stay unchanged.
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

        // Returns true whenever storage is mounted, even if the insert throws, since that
        // exception is only printed; otherwise false.
        String storageState = Environment.getExternalStorageState();

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            try {
                ContentValues values = new ContentValues();
                long current = System.currentTimeMillis();
                values.put(MediaStore.Images.Media.DATE_TAKEN, "" + current);
                // The MIME type is image/png for every file, and DATA points at the path given.
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.DATA, destFileName);
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * 插入到系统媒体库，通知刷新
     */
    public static void updateMediaStore(Context context, String filePath) {
        // From KITKAT on, the file is scanned directly and the URI the scan returns is broadcast;
        // older versions broadcast ACTION_MEDIA_MOUNTED for the file's parent folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(uri);
                            context.sendBroadcast(mediaScanIntent);
                        }
                    });
        } else {
            String relationDir = new File(filePath).getParent();
            File file = new File(relationDir);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file.getAbsoluteFile())));
        }
    }
}
