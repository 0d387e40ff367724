/*
 * Chooses which picture-sharing popup to show for a goods share model. Null fields are first
 * turned into empty strings. When both the original image and the QR code URL are present, the
 * popup gets those two plus the title; otherwise it gets only the ready-made share image.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.valrozo.hls.mvp.model.GoodsShareModel;

/**
 * 类描述： 商品图片分享窗口管理器。交给图片分享窗口（InvipeoplePopupicturewindowManager）：
 * 有原图和二维码图时用两者合成的海报（并复制标题），否则用 createImage。
 */
public class SharePopupicturewindowManager {
    private Activity activity;

    public SharePopupicturewindowManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both branches build a new popup manager for each call and show it anchored to view; an empty
     * createImage is still passed on when the image pair is incomplete.
     */
    public void showSharePopUp(View view, GoodsShareModel model) {
        String originImage = text(model.getOriginImageUrl());
        String qrCodeImageUrl = text(model.getQrCodeImageUrl());
        if (!TextUtils.isEmpty(originImage) && !TextUtils.isEmpty(qrCodeImageUrl)) {
            new InvipeoplePopupicturewindowManager(activity, originImage, qrCodeImageUrl, text(model.getTitle())).showSharePopUp(view);
        } else {
            new InvipeoplePopupicturewindowManager(activity, text(model.getCreateImage())).showSharePopUp(view);
        }
    }

    /**
     * Maps null to "" so that the isEmpty checks and the popup constructors never see null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
