/*
 * Shows a downloaded advertising image in a full-screen, transparent dialog and opens a page when
 * the image is tapped. The constructor wires the views and starts downloading imageUrl to a fixed
 * file in the folder given by savaSDcardSecooImage. On success, createDialogView decodes that
 * file, sizes the image to two thirds of the screen width with its aspect ratio kept, centres it,
 * and places the close button above it. Tapping the image passes navUrl to requestVolley, which
 * builds its launch map with jsonRequest, and then dismisses the dialog. Tapping the close button
 * or the root container only dismisses.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrozo.hls.R;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.LogUtils;
import com.valrozo.hls.utils.ScreenUtils;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.widget.imateView.CustomRoundAngleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;

public class AdImageDialog extends BaseDialog {

    private RelativeLayout rlRootContainer;
    private CustomRoundAngleImageView ivAdvertise;
    private ImageView ivClose;
    private Bitmap bitmap;
    private String imageUrl;
    private String navUrl;
    private int visibleNavigateBar;
    private int transparentStatusBar;
    private int retryNum = 3;
    /**
     * Target image width in pixels, fixed in the constructor from the screen width at that moment
     * and reused for the scale and the margins in createDialogView.
     */
    private int wantWidth;

    public AdImageDialog(Context context, String imageUrl, String navUrl, int visibleNavigateBar, int transparentStatusBar) {
        super(context, R.layout.dialog_advertise_layout);
        this.navUrl = navUrl;
        this.retryNum = 3;
        this.visibleNavigateBar = visibleNavigateBar;
        this.transparentStatusBar = transparentStatusBar;
        this.imageUrl = imageUrl;

        // The division happens before the multiply. A 1080-pixel-wide screen gives 1080 / 3 * 2 =
        // 720, and a 1081-pixel screen also gives 720.
        this.wantWidth = (ScreenUtils.getScreenWidth(context) / 3) * 2;
        ivAdvertise = findViewById(R.id.iv_advertisement);
        rlRootContainer = findViewById(R.id.rl_dialog_root_container);
        ivClose = findViewById(R.id.iv_dialog_close);
        // After onStart the window fills the screen and this container fills the window. A tap
        // that misses the image and the close button lands here and closes the dialog.
        rlRootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
        // The download starts as soon as the dialog is constructed, whether or not it has been
        // shown. The picture and the click handlers for the image and close button appear only
        // once onSuccess runs createDialogView.
        downLoadImage();
    }

    private void downLoadImage() {
        DownLoadFileUtils mFileUtils = new DownLoadFileUtils();
        // The file name is fixed, so every AdImageDialog downloads to the same path.
        final String saveFilePath = mFileUtils.savaSDcardSecooImage() + "adImage.png";
        DownLoadFileUtils.downLoadFile(imageUrl, saveFilePath, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File file) {
                return false;
            }

            @Override
            public void onSuccess(File file) {
                // The bitmap is decoded from saveFilePath, not from the File passed to the
                // callback.
                Bitmap mBitmap = BitmapFactory.decodeFile(saveFilePath);
                createDialogView(mBitmap);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Retries only while retryNum is above zero. The check comes before the decrement,
                // so with the start value 3 the counter reads 3, 2 and 1 at the failures that
                // trigger a retry. At the next failure it reads 0, and no further attempt is
                // started.
                if (retryNum > 0) downLoadImage();
                retryNum--;
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtils.eLog("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtils.eLog("onFinished");
            }
        });
    }


    //根据图片生成Dialog样式
    private void createDialogView(Bitmap mBitmap) {
        bitmap = mBitmap;
        RelativeLayout.LayoutParams ivAdvertiseLayoutParam = (RelativeLayout.LayoutParams) ivAdvertise.getLayoutParams();
        // The scale keeps the aspect ratio. A 500×750 bitmap on a 1080-wide screen gives multiple
        // = 720 / 500 = 1.44 and a height of 750 × 1.44 = 1080, truncated to int.
        float multiple = this.wantWidth * 1.000f / mBitmap.getWidth();
        float wantHeight_float = mBitmap.getHeight() * multiple;
        int wantHeight = (int) wantHeight_float;
        if (ivAdvertiseLayoutParam == null) {
            ivAdvertiseLayoutParam = new RelativeLayout.LayoutParams(wantWidth, wantHeight);
        } else {
            ivAdvertiseLayoutParam.width = wantWidth;
            ivAdvertiseLayoutParam.height = wantHeight;
        }

        FrameLayout.LayoutParams rlRootContainerLayoutParams = (FrameLayout.LayoutParams) rlRootContainer.getLayoutParams();
        if (rlRootContainerLayoutParams == null) {
            rlRootContainerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            rlRootContainerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rlRootContainerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        rlRootContainer.setLayoutParams(rlRootContainerLayoutParams);
        // The left margin is one sixth of the screen width, which centres the image. For example,
        // 180 + 720 + 180 = 1080 on a 1080-wide screen.
        ivAdvertiseLayoutParam.leftMargin = (ScreenUtils.getScreenWidth(getContext()) / 3) / 2;
        // This centres the image vertically. On a 1920-tall screen with a 1080-tall image the top
        // margin is (1920 − 1080) / 2 = 420.
        ivAdvertiseLayoutParam.topMargin = (ScreenUtils.getScreenHeight(getContext()) - wantHeight) / 2;
        ivAdvertise.setLayoutParams(ivAdvertiseLayoutParam);
        ivAdvertise.setImageBitmap(mBitmap);

        RelativeLayout.LayoutParams ivCloseLayoutParam = (RelativeLayout.LayoutParams) ivClose.getLayoutParams();
        if (ivCloseLayoutParam != null) {
            // Puts the close button's top edge ScreenUtils.dip2px(36) pixels above the image's top
            // edge. This only happens when the close view already has layout params.
            ivCloseLayoutParam.topMargin = (ScreenUtils.getScreenHeight(getContext()) - wantHeight) / 2 - ScreenUtils.dip2px(getContext(), 36);
            ivClose.setLayoutParams(ivCloseLayoutParam);
        }

        ivAdvertise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty navUrl opens nothing, so the tap then only closes the dialog.
                requestVolley(navUrl, getContext());
                dismiss();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
        });

    }

    private void requestVolley(final String url, final Context context) {
        // An empty or null url opens nothing. A url containing ".js" (not ".jsp" or ".json") opens
        // WeexActivity; anything else opens WebViewActivity.
        if (!TextUtils.isEmpty(url)) {
            if (url.matches(".*\\.js\\b.*")) {
                String path;
                // A url with a slash, such as "dir/a.js", is used as it is. A bare file name such
                // as "home.js" is taken to live under WEEXFILE_SDCARD_MADER and gets that prefix.
                if (url.contains("/")) {
                    path = url;
                } else {
                    path = DownLoadFileUtils.WEEXFILE_SDCARD_MADER + url;
                }
                WeexActivity.startAct(context, jsonRequest(path));
            } else {
                WebViewActivity.startAct(context, jsonRequest(url));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog is shown. It replaces BaseDialog's wrap-content window size
        // with full screen, so the root container sized in createDialogView can cover the whole
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(true);
        getWindow().setGravity(Gravity.CENTER);
    }


    private Map<String, Object> jsonRequest(String path) {
        Map<String, Object> map = new HashMap<>();
        // Only path and the two bar flags from the constructor vary. Animation and pageType are
        // always 0, and title is always empty.
        map.put("animation", 0);
        map.put("pageType", 0);
        map.put("title", "");
        map.put("path", path);
        map.put("transparentStatusBar", transparentStatusBar);
        map.put("visibleNavigateBar", visibleNavigateBar);
        return map;
    }


}
