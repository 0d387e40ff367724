/*
 * Response model for a list of menu entries, each holding a URL, a name and two icon addresses
 * (optIconAddress and notOptIconAddress). The hash keys of an entry are not part of the response.
 * generateHash fills them from the entry's icon addresses through UtilsString.keyToHashKey, so it
 * must run after menus is set; until then both keys stay null.
 */
package com.valrozo.hls.mvp.model;

import com.obsadex.frame.net.biz.BaseResult;
import com.obsadex.frame.utils.UtilsString;

import java.io.Serializable;
import java.util.List;

public class TabModel extends BaseResult implements Serializable {
    /**
     * Stays null until setMenus is called or the response supplies it.
     */
    private List<MenusBean> menus;

    public List<MenusBean> getMenus() {
        return menus;
    }

    /**
     * 描述：生成网络图片hash key
     */
    public void generateHash() {
        // A null list makes generateHash do nothing, and an empty list makes no calls.
        if (menus == null) return;
        for (MenusBean menusBean : menus) {
            // The outer class writes the nested class's private fields directly; every entry is
            // overwritten, so calling this twice recomputes the same keys.
            menusBean.optHashKey = UtilsString.keyToHashKey(menusBean.getOptIconAddress());
            menusBean.notOptHashKey = UtilsString.keyToHashKey(menusBean.getNotOptIconAddress());
        }
    }

    public void setMenus(List<MenusBean> menus) {
        this.menus = menus;
    }

    /**
     * One menu entry; its two hash keys are derived values, not read from the response.
     */
    public static class MenusBean implements Serializable {
        private String id;
        private String url;
        private String name;
        private String notOptIconAddress;
        private String optIconAddress;
        private String webType;
        private int navigate;
        private int statusBar;
        /**
         * Set by generateHash from optIconAddress, or directly through setOptHashKey.
         */
        private String optHashKey;
        /**
         * Set by generateHash from notOptIconAddress, or directly through setNotOptHashKey.
         */
        private String notOptHashKey;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNotOptIconAddress() {
            return notOptIconAddress;
        }

        public void setNotOptIconAddress(String notOptIconAddress) {
            this.notOptIconAddress = notOptIconAddress;
        }

        public String getOptIconAddress() {
            return optIconAddress;
        }

        public void setOptIconAddress(String optIconAddress) {
            this.optIconAddress = optIconAddress;
        }

        public String getWebType() {
            return webType;
        }

        public void setWebType(String webType) {
            this.webType = webType;
        }

        public int getNavigate() {
            return navigate;
        }

        public void setNavigate(int navigate) {
            this.navigate = navigate;
        }

        public int getStatusBar() {
            return statusBar;
        }

        public void setStatusBar(int statusBar) {
            this.statusBar = statusBar;
        }

        public String getOptHashKey() {
            return optHashKey;
        }

        public String getNotOptHashKey() {
            return notOptHashKey;
        }

        public void setOptHashKey(String optHashKey) {
            this.optHashKey = optHashKey;
        }

        public void setNotOptHashKey(String notOptHashKey) {
            this.notOptHashKey = notOptHashKey;
        }
    }
}
