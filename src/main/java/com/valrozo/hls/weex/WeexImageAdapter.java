package com.valrozo.hls.weex;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

/**
 * weex图片加载（Picasso）
 * An empty url clears the view. A protocol-relative url ("//host/...") is loaded over http.
 * Picasso must be called on the main thread, so calls from other threads are posted there.
 */
public class WeexImageAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(final String url, final ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
        if (view == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load(url, view);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    load(url, view);
                }
            });
        }
    }

    private void load(String url, ImageView view) {
        if (TextUtils.isEmpty(url)) {
            view.setImageDrawable(null);
            return;
        }
        String imageUrl = url;
        if (imageUrl.startsWith("//")) {
            imageUrl = "http:" + imageUrl;
        }
        Picasso.with(view.getContext()).load(imageUrl).into(view);
    }
}
