/*
 * Holds a fixed menu response as a JSON string: a "menus" array of three tab entries plus retMsg
 * and retCode 0. The first two entries carry navigate, statusBar and statusBarColour, which the
 * third entry lacks, so readers must handle absent keys.
 */
package com.valrozo.hls.utils;

/**
 * Holds only the static menuJson string, which is readable without creating an instance.
 */
public class MenuJsonUtils {

    /**
     * The Java "\\/" becomes "\/" in the string, which any JSON parser reads as a plain slash.
     * Each entry pairs an id and url with selected and unselected icon addresses and a display
     * name.
     */
    public static String menuJson =
            "{" +
                    "\"menus\": [" +
                    "{" +
                    "\"navigate\": 1," +
                    "\"webType\": 1," +
                    "\"id\": \"HOME_PAGE\"," +
                    "\"isRefresh\": 1," +
                    "\"optIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/active_home@3x.png\"," +
                    "\"statusBarColour\": 1," +
                    "\"url\": \"https:\\/\\/www.demoshop.example\\/app\\/home\\/board\"," +
                    "\"statusBar\": 0," +
                    "\"name\": \"首页\"," +
                    "\"notOptIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/home@3x.png\"" +
                    "}," +
                    " {" +
                    "\"navigate\": 1," +
                    "\"webType\": 1," +
                    "\"id\": \"OPTION_PRODUCT\"," +
                    "\"isRefresh\": 1," +
                    "\"optIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/active_ins@3x.png\"," +
                    "\"statusBarColour\": 1," +
                    "\"url\": \"https:\\/\\/www.demoshop.example\\/app\\/home\\/creative\"," +
                    "\"statusBar\": 0," +
                    "\"name\": \"创意\"," +
                    "\"notOptIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/ins@3x.png\"" +
                    "}," +
                    " {" +
                    "\"notOptIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/my@3x.png\"," +
                    "\"webType\": 1," +
                    "\"id\": \"MY\"," +
                    "\"isRefresh\": 1," +
                    "\"optIconAddress\": \"https:\\/\\/cdn.demoshop.example\\/app\\/active_my@3x.png\"," +
                    "\"name\": \"我的\"," +
                    "\"url\": \"https:\\/\\/www.demoshop.example\\/app\\/ucenter\\/index\"" +
                    "}" +
                    "]," +
                    "\"retMsg\": \"成功\"," +
                    "\"retCode\": 0" +
                    "}";

}
