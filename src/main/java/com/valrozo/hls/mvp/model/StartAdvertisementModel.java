/*
 * A response model for the launch advertisement with no setters, so its values come only from
 * deserializing the JSON: retCode and retMsg come from BaseResult, and retData holds the image
 * plus what a tap on it opens.
 */
package com.valrozo.hls.mvp.model;

import com.obsadex.frame.net.biz.BaseResult;

import java.io.Serializable;

/**
 * 启动广告
 * JSON: {"retCode": 0, "retMsg", "retData": {"image", "pageType": "Web"|"Weex", "params" (a
 * string), "isAnimation", "title", "url", "isShowStatusBar", "isShowNavigationBar"}}.
 */
public class StartAdvertisementModel extends BaseResult implements Serializable {
    /**
     * Null when the response carries no retData object, so callers should check it before reading
     * the advertisement.
     */
    private RetDataBean retData;

    public RetDataBean getRetData() {
        return retData;
    }

    public static class RetDataBean implements Serializable {
        private String image;
        private String pageType;
        /**
         * Kept as the raw JSON string; any structure inside it is left for the caller to parse.
         */
        private String params;
        private int isAnimation;
        private String title;
        private String url;
        private int isShowStatusBar;
        private int isShowNavigationBar;

        public String getImage() {
            return image;
        }

        public String getPageType() {
            return pageType;
        }

        public String getParams() {
            return params;
        }

        public int getIsAnimation() {
            return isAnimation;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public int getIsShowStatusBar() {
            return isShowStatusBar;
        }

        public int getIsShowNavigationBar() {
            return isShowNavigationBar;
        }
    }
}
