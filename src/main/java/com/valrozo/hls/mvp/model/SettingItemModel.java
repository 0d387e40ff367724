package com.valrozo.hls.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 设置项列表
 * JSON: {"retCode": 0, "retMsg", "retData": {"list": [{"show", "title", "url", "navigate",
 * "statusBar"}]}}. It declares its own retCode/retMsg, so it does not extend BaseResult (Gson
 * rejects two fields with one JSON name).
 */
public class SettingItemModel implements Serializable {
    private int retCode;
    private String retMsg;
    private RetDataBean retData;

    public int getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public RetDataBean getRetData() {
        return retData;
    }

    public static class RetDataBean implements Serializable {
        private List<SettingItemDetails> list;

        public List<SettingItemDetails> getList() {
            return list;
        }
    }

    public static class SettingItemDetails implements Serializable {
        /**
         * 0 表示不显示
         */
        private int show;
        private String title;
        private String url;
        /**
         * 是否显示导航栏，数字字符串
         */
        private String navigate;
        private int statusBar;

        public int getShow() {
            return show;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getNavigate() {
            return navigate;
        }

        public int getStatusBar() {
            return statusBar;
        }
    }
}
