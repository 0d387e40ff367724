package com.valrozo.hls.config;

import com.valrozo.hls.mvp.model.LoginInitModel;

/**
 * 接口配置
 * The nested XxxParams classes are found by name through BaseClassLoader: XxxPersenter reads the
 * path of ApiConfig$XxxParams (relative to the ObsaDex base url), and every declared field of
 * PublicParams is sent with each request. Constants that must not be sent live on ApiConfig.
 */
public class ApiConfig {
    /**
     * 微信开放平台AppID
     */
    public static final String WEIXIN_APP_ID = "wx5c3e2a8f0b1d4e67";

    /**
     * 公共参数：每个字段都作为请求参数发送，值不能为null
     */
    public static class PublicParams {
        /**
         * 当前登录用户的appId，未登录时为""（UtilsCache reads a missing key as ""）
         */
        public String appId = LoginInitModel.getInstance().getAppId();
    }

    /**
     * weex离线包更新（UpdatePersenter）
     */
    public static class UpdateParams {
        public String path = "api/weex/update";
    }

    /**
     * 登录（LoginPersenter）
     */
    public static class LoginParams {
        public String path = "api/distribute/user/login";
    }

    /**
     * 底部菜单（TabPersenter）
     */
    public static class TabParams {
        public String path = "api/distribute/app/menu";
    }
}
