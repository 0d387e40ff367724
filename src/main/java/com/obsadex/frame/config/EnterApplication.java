package com.obsadex.frame.config;

import android.app.Application;
import android.content.Context;

import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsNet;
import com.obsadex.frame.utils.UtilsToast;

import org.xutils.x;

/**
 * 框架的Application基类
 * onCreate starts xUtils (x.http(), x.view()) and hands the application context to the utils that
 * are called without one (UtilsCache, UtilsToast, UtilsNet). Subclasses must call super.onCreate()
 * first; context is set once it returns.
 */
public class EnterApplication extends Application {
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        //初始化xUtils
        x.Ext.init(this);
        //缓存、提示、网络工具使用的上下文
        UtilsCache.init(this);
        UtilsToast.init(this);
        UtilsNet.init(this);
    }
}
