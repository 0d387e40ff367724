/*
 * Carries the product share settings that a weex page passes as JSON. Gson fills it through its
 * fields, since the class has no setters. Any key absent from the JSON leaves its field null, so
 * each getter can return null. Because it is Serializable, it can be passed in an Intent extra or
 * a Bundle.
 */
package com.valrozo.hls.mvp.model;

import java.io.Serializable;

/**
 * 商品分享参数（weex页面传入的JSON）
 * Every field is read as a string; Gson also turns JSON numbers and booleans into their text.
 */
public class GoodsShareModel implements Serializable {
    private String productId;
    private String title;
    private String subTitle;
    private String thumburl;
    private String sharelink;
    /**
     * Held as text, like createImage; its value is whatever string the page sends.
     */
    private String isWXMiniPro;
    private String path;
    private String wxMiniUsername;
    private String createImage;
    private String originImageUrl;
    private String qrCodeImageUrl;

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getThumburl() {
        return thumburl;
    }

    public String getSharelink() {
        return sharelink;
    }

    public String getIsWXMiniPro() {
        return isWXMiniPro;
    }

    public String getPath() {
        return path;
    }

    public String getWxMiniUsername() {
        return wxMiniUsername;
    }

    public String getCreateImage() {
        return createImage;
    }

    public String getOriginImageUrl() {
        return originImageUrl;
    }

    public String getQrCodeImageUrl() {
        return qrCodeImageUrl;
    }
}
