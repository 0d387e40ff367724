/*
 * Stand-in for the Weex SDK's com.taobao.weex.adapter.IWXImgLoaderAdapter: the app supplies an
 * implementation (through InitConfig) that loads an image URL into an ImageView.
 */
package com.taobao.weex.adapter;

import android.widget.ImageView;

import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

public interface IWXImgLoaderAdapter {

    void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy);
}
