package com.valrozo.hls.mvp.model;

import com.obsadex.frame.net.biz.BaseResult;
import com.obsadex.frame.utils.UtilsCache;

import java.io.Serializable;
import java.util.List;

/**
 * weex离线包更新结果
 * JSON: {"retCode", "retMsg", "ver": "...", "list": [{"isUpload": 1, "name": "...", "url": "..."}]}.
 * Found by name through BaseClassLoader (UpdatePersenter), which needs its implicit public no-arg
 * constructor, so it declares no other.
 */
public class UpdateModel extends BaseResult implements Serializable {
    private static UpdateModel instance;
    private String ver;
    private List<FileData> list;

    public static synchronized UpdateModel getInstance() {
        if (instance == null) {
            instance = new UpdateModel();
        }
        return instance;
    }

    /**
     * 本地已保存的weex版本（UtilsCache "versionName"），没有时为""
     */
    public String getCacheVer() {
        return UtilsCache.getInstance().getString("versionName");
    }

    public String getVer() {
        return ver;
    }

    public List<FileData> getList() {
        return list;
    }

    public static class FileData implements Serializable {
        /**
         * 1 表示需要下载
         */
        private int isUpload;
        private String name;
        private String url;

        public int getIsUpload() {
            return isUpload;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
