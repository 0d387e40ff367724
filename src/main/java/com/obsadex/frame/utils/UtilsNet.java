/*
 * Reports whether the device has a connected default network and, if so, which kind, using the
 * platform ConnectivityManager. Both public queries go through getActiveNetworkInfo, which depends
 * on the static context set by init.
 */
package com.obsadex.frame.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具
 * Uses the context given to init (EnterApplication does it).
 * getNetworkType returns one of NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET,
 * NETWORK_OTHER.
 */
public class UtilsNet {
    /**
     * 无网络
     */
    public static final int NETWORK_NONE = 0;
    /**
     * WIFI
     */
    public static final int NETWORK_WIFI = 1;
    /**
     * 移动网络
     */
    public static final int NETWORK_MOBILE = 2;
    /**
     * 有线网络
     */
    public static final int NETWORK_ETHERNET = 3;
    /**
     * 其它已连接的网络
     */
    public static final int NETWORK_OTHER = 4;

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Before init, or when the service or a default network is missing, callers get null and
        // treat it as NETWORK_NONE or not connected.
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getActiveNetworkInfo();
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * 当前网络类型，未连接时为NETWORK_NONE
     */
    public static int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Platform types not listed here, such as Bluetooth, map to NETWORK_OTHER (4); a connected
        // Wi-Fi network, for example, gives NETWORK_WIFI (1).
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_ETHERNET;
            default:
                return NETWORK_OTHER;
        }
    }
}
