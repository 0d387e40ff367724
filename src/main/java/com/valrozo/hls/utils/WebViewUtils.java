/*
 * Builds the WebView user agent with an app marker and classifies urls. Substring checks pick out
 * login, callback, collection and item pages, and isSecurityUrl matches a url's host against a
 * list.
 */
package com.valrozo.hls.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsSystemAndroid;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;

/**
 * Description: WebView工具类
 */

public class WebViewUtils {
    /**
     * 获取WebView设置的UserAgent
     *
     * @param view
     * @param context
     * @return
     */
    public static String getWebViewSetUserAgent(WebView view, Context context) {
        String ua = view.getSettings().getUserAgentString();
        // A string that already holds the marker is returned unchanged, so a user agent built here
        // is not extended twice.
        if (ua.contains("CustomerUserAgent")) {
            return ua;
        } else {
            String userAgent = ua + " CustomerUserAgent:demoshop-Android AppInfo-" +
                    "(pm-agent-android/" + Build.VERSION.RELEASE + "/" + UtilsSystemAndroid.getVersionName(context) + ")";
            SysoutUtils.out("userAgent " + userAgent);
            return userAgent;
        }
    }

    /**
     * 是否是登陆的webview地址
     *
     * @param url
     * @return
     */
    public static boolean isLoginUrl(String url) {
        // Matches anywhere in the url, including the query string.
        return (url.indexOf("user/login") >= 0);
    }

    /**
     * 是否是登录之后回调的地址
     *
     * @param url
     * @return
     */
    public static boolean isGetukUrl(String url) {
        return (url.indexOf("/user/getuk") >= 0);
    }


    /**
     * 是否是跳转到创意集合页（个性页）
     *
     * @param url
     * @return
     */
    public static boolean isGotoFindGoods(String url) {
        return (url.indexOf("/cfindgoods") >= 0);
    }

    /**
     * 是否存在商品ID
     *
     * @param url
     * @return
     */
    public static boolean isExistGoodsID(String url) {
        return (url.indexOf("/item/") >= 0);
    }


    /**
     * Hosts must match exactly, so a subdomain of a listed host fails, and a url without a host
     * never matches.
     */
    public static boolean isSecurityUrl(String url, ArrayList<String> urls) {
        String host = Uri.parse(url).getHost();
        for (int i = 0; i < urls.size(); i++) {
            if (host != null && host.equals(Uri.parse(urls.get(i)).getHost())) {
                return true;
            }
        }
        return false;
    }

}
