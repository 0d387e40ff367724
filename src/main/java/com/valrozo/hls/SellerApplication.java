/*
 * Application subclass that sets up the app's SDKs at startup and keeps some process-wide state.
 * onCreate registers the WeChat id and starts the X5 web core only if privacy consent is stored.
 * It then starts the network framework, BindingX, the StrictMode VM policy, the Weex engine and a
 * foreground listener. The instance also keeps a static reference to itself, a list of open
 * activities, and one pending page name with its message. Each return to the foreground broadcasts
 * a refresh key and, when a login app id exists, rechecks the user by phone.
 */
package com.valrozo.hls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.alibaba.android.bindingx.plugin.weex.BindingX;
import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.config.EnterApplication;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.socailsdk.config.PlatformConfig;
import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.config.ApiConfig;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.presenter.LoginPersenter;
import com.valrozo.hls.mvp.view.LoginIview;
import com.valrozo.hls.weex.WeexImageAdapter;
import com.valrozo.hls.widget.foreground.ForegroundCallbacks;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.tencent.smtt.sdk.QbSdk;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SellerApplication extends EnterApplication {

    /**
     * Set in the constructor, so getApp returns null until the system creates the application
     * object.
     */
    private static SellerApplication instance;
    /**
     * Activities in the order added; the last entry counts as the top for popAcitivity.
     */
    private List<Activity> mList = new LinkedList<>();
    private String mToOpenActivity = null; // 待打开的页面
    private String mToOpenActivityMsg = null; // 待打开页面接收的消息

    public SellerApplication() {
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because MultiDex needs the base context to load the
        // extra dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlatformConfig.setWeixin(ApiConfig.WEIXIN_APP_ID);
        configTCAgent();
        //初始化内核
        if(UtilsCache.getInstance().getBoolean("is_allow_privacy",false)){
            // Runs only when the stored is_allow_privacy flag is true; it defaults to false, so
            // launches without consent skip the web core. Both callbacks ignore the result.
            QbSdk.setDownloadWithoutWifi(true);
            QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {

                }

                @Override
                public void onViewInitFinished(boolean success) {

                }
            });
        }

        //网络组件
        ObsaDex.getInstance().init(getApp(),"http://backend.example/");
        // A registration failure is only logged, and startup goes on without BindingX.
        try {
            BindingX.register();
        } catch (WXException e) {
            e.printStackTrace();
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        //weex
        initWeexConfig();
        //监听软件前后台切换
        registerForegroundCallback();
    }
    //监听前后台
    private void registerForegroundCallback() {
        // init must come before get, which returns the instance that init created.
        ForegroundCallbacks.init(this);
        ForegroundCallbacks.get().addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                //系统服务后台再回来，支付跳转回来直接刷新页面
                DataChangeNotification.getInstance().notifyDataChanged(IssueKey.BACK_REFRESH_PAY);
                // The user check is skipped when no login app id is stored; the pay-refresh
                // broadcast above goes out on every return.
                if (!TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())) {
                    // A new presenter is made on every return. Only checkUser acts: it always
                    // sends the WeChat-bind refresh, and sends CHECK_USER with the message when
                    // code is non-zero.
                    LoginPersenter user = new LoginPersenter(new LoginIview() {
                        @Override
                        public void checkUser(int code, String msg, Map<String, String> params) {
                            DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_REFRESH_BIND_WECHAT);
                            if (code != 0) {
                                DataChangeNotification.getInstance().notifyDataChanged(IssueKey.CHECK_USER, msg);
                            }
                        }

                        @Override
                        public void checkLogin(int code, String msg) {}

                        @Override
                        public void verification(int code, String msg) {}
                    });
                    user.requestCheckUserState(LoginInitModel.getInstance().getPhone());
                }
            }

            @Override
            public void onBecameBackground() {}
        });
    }
    private void initWeexConfig() {
        //注册默认的图片适配器
        InitConfig defaultConfig = new InitConfig.Builder().setImgAdapter(new WeexImageAdapter()).build();
        // Starts the Weex engine with the app's own image adapter for loading pictures.
        WXSDKEngine.initialize(this, defaultConfig);
    }

    /**
     * Reads the APP_CHANNEL meta-data value from the manifest; returns null if it is missing or
     * empty, or if the package lookup fails.
     */
    public String getChannel() {
        String channel = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String channelName = appInfo.metaData.getString("APP_CHANNEL");
                if (!TextUtils.isEmpty(channelName)) {
                    channel = channelName;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static SellerApplication getApp() {
        return instance;
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    public int activityNum(){
        return mList.size();
    }

    /**
     * Finishes the most recently added activity but leaves it in the list; only removeActivity
     * takes it out.
     */
    public void popAcitivity(){
        if (mList != null && mList.size() > 0) {
            Activity activity = mList.get(mList.size() - 1);
            if(activity != null){
                activity.finish();
            }
        }
    }

    /**
     * LinkedList.remove drops only the first matching entry, so an activity added twice stays
     * once.
     */
    public void removeActivity(Activity activity){
        if (mList != null && activity != null) {
            mList.remove(activity);
        }
    }


    /**
     * Finishes every listed activity without clearing the list; any exception is logged and stops
     * the loop.
     */
    public void exit() {
        try {
            for (Activity activity : mList) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加待打开的页面
     */
    public void addRemainOpenActivity(String toOpenActivity, String mToOpenActivityMsg) {
        // Both values must be non-null; otherwise any earlier pending page and message stay as
        // they were.
        if (toOpenActivity != null && mToOpenActivityMsg != null) {
            this.mToOpenActivity = toOpenActivity;
            this.mToOpenActivityMsg = mToOpenActivityMsg;
        }
    }

    /**
     * 删除待打开的页面
     */
    public void removeRemainOpenActivity(String remainOpenActivity) {
        // Any non-null name clears the pending page and its message; nothing happens when none is
        // pending.
        if (mToOpenActivity != null && remainOpenActivity != null) {
            this.mToOpenActivity = null;
            this.mToOpenActivityMsg = null;
        }
    }

    public String getRemainOpenActivity() {
        return mToOpenActivity;
    }

    public String getmToOpenActivityMsg(){
        return mToOpenActivityMsg;
    }

    private void configTCAgent() {
    }
}
