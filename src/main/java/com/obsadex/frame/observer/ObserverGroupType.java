/*
 * Groups observers by business area; the constants carry no fields or behavior.
 */
package com.obsadex.frame.observer;

/**
 * 观察者分组，可以根据业务需求自定义分组
 */
public enum ObserverGroupType {
    /**
     * 直播间Activity
     */
    LIVE_ACTIVITY,
    /**
     * 直播间左侧
     */
    LIVE_DRAWLAYOUT,

    LIVE_LOGIN_ACTIVITY;
}
