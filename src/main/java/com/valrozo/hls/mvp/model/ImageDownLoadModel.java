/*
 * Holds one text value, null until setContent runs; Serializable, so it fits in an Intent.
 */
package com.valrozo.hls.mvp.model;

import java.io.Serializable;

/**
 * 图片下载分享的文案
 */
public class ImageDownLoadModel implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
