/*
 * Copies a goods share model's text fields into a string map and hands it to the invite share
 * popup, anchored to the given view. Every key is always present and holds an empty string when
 * the model field is null, so the popup can read any key without a null check.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.view.View;

import com.valrozo.hls.mvp.model.GoodsShareModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述： 商品分享窗口管理器。商品的分享字段交给邀请分享窗口（InviPeoplePopuwindowManager），
 * 字段名与页面 share 接口相同，空值传空字符串。
 */
public class SharePopuwindowManager {
    private Activity activity;

    public SharePopuwindowManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * A fresh map and popup manager are created on every call; nothing is kept between shares.
     */
    public void showSharePopUp(View view, GoodsShareModel model) {
        Map<String, String> map = new HashMap<>();
        map.put("title", text(model.getTitle()));
        map.put("subTitle", text(model.getSubTitle()));
        map.put("thumburl", text(model.getThumburl()));
        map.put("sharelink", text(model.getSharelink()));
        // isWXMiniPro is passed through as text, not parsed; the receiving popup decides how to
        // read it.
        map.put("isWXMiniPro", text(model.getIsWXMiniPro()));
        map.put("path", text(model.getPath()));
        map.put("wxMiniUsername", text(model.getWxMiniUsername()));
        map.put("createImage", text(model.getCreateImage()));
        new InviPeoplePopuwindowManager(activity).showSharePopUp(view, map);
    }

    /**
     * Replaces null with "" before the value is put in the map.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
