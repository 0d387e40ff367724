package com.valrozo.hls.utils;

/**
 * Description: Intent的Extras中根据KEY获得值
 */

public interface Extras {

    //是否同意了权限
    String CACHE_ALLOW_PRIVACY = "is_allow_privacy";

    //是否是第一次进入某页面   配合Weex使用
    String CACHE_WEEX_ISFIRST_ENTERPAGE = "is_first_enter_page";

    /**
     * 是否是通过通知栏进入
     **/
    String EXTRAS_IS_NOTIF = "isNotificationEnter";//是否是通知栏进入的Weex

    //是否是通知  通知的类型
    String CACHE_WEEX_NOTIF__TYPE = "custom_content_type";

    //weex页面类型   用于日志上传时  区别页面
    String EXTRAS_WEEX_PAGE_TYPE = "pageType";

    //打点统计相关
    String CACHE_PARAMS_JSON = "pageParams";
    String CACHE_VERSION_NAME = "versionName";

    //存储的推送token
    String CACHE_XG_TOKEN = "cache_xg_token";

    //Activity状态
    String EXTRAS_ACTIVITY_STATE = "activity_state";

    String CACHE_TAB_INDEX = "CACHE_TAB_INDEX";

    /**
     * 导航的配置项
     */
    String EXTRAS_WEEX_NAME = "name";// 导航文字  名称
    String EXTRAS_WEEX_FILE_PATH = "path";// 界面的路径（解析bundle.js是用到）
    String EXTRAS_WEEX_TRANSPARENT_STATUSBAR = "transparentStatusBar";// 是否透明状态栏
    String EXTRAS_WEEX_VIS_NAVIGATIONBAR = "visibleNavigateBar";// 是否显示导航栏
    String EXTRAS_WEEX_ANIMATION = "animation";//页面动画
    String EXTRAS_WEEX_TITLE = "title";// 界面的title（通知栏中用到）
}
