/*
 * Hosts a Weex page that is opened either from a push notification, where its settings come from
 * UtilsCache because the cached "isNotificationEnter" flag is "1", or through startAct, where they
 * arrive as Intent extras. setInterfaceView subscribes to three DataChangeNotification keys, loads
 * the settings with getIntentMessage, applies the bar flags and renders the bundle. The rendered
 * root view is added to mLinearLayout in onViewCreated. When a notification entry finds no app id,
 * it opens LoginActivity instead and renders nothing. onNewIntent destroys the current instance
 * and renders again, and onDestroy unsubscribes and destroys the instance.
 */
package com.valrozo.hls.view.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.weex.module.WeexModule;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * 推送点击跳转初始界面
 */

public class NotificationActivity extends BaseActivity implements IWXRenderListener, OnDataChangeObserver {

    private WXSDKInstance mWxsdkInstance;
    @ViewInject(R.id.ll_container) public LinearLayout mLinearLayout;
    @ViewInject(R.id.navigationbar)  RelativeLayout navigationBar;
    @ViewInject(R.id.navigation_back)  RelativeLayout navigationBar_back;
    @ViewInject(R.id.navigation_title)  public TextView navigationBar_title;

    private int animation;
    private String notifPage;
    private String pageType;
    private String weexFilePath;
    private int transparentStatusBar;
    private int visibleNavigateBar;
    private String title;
    private String isNotification;
    /**
     * Each of the four integer keys must be present in value, because casting a missing entry to
     * Integer and calling intValue throws NullPointerException.
     */
    public  static void startAct(Context context, Map<String, Object> value) {
        Intent intent = new Intent();
        intent.putExtra("animation", ((Integer)value.get("animation")).intValue());
        intent.putExtra("pageType", ((Integer)value.get("pageType")).intValue());
        intent.putExtra("path", (String)value.get("path"));
        intent.putExtra("transparentStatusBar", ((Integer)value.get("transparentStatusBar")).intValue());
        intent.putExtra("visibleNavigateBar", ((Integer)value.get("visibleNavigateBar")).intValue());
        intent.putExtra("title", (String)value.get("title"));
        intent.setClass(context, NotificationActivity.class);
        // NEW_TASK lets a Context that is not an activity start this screen. SINGLE_TOP sends a
        // repeat launch to onNewIntent when this activity is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Resetting the flag to "0" makes getIntentMessage use the extras branch rather than the
        // cached notification values.
        UtilsCache.getInstance().putString("isNotificationEnter","0");
    }

    @Override
    public void setInterfaceView() {

        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_SET_TITLE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_CLOSEPAGE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_REFRESH_BIND_WECHAT, this);

        // On false, LoginActivity has been started, so bars and rendering are skipped, but the
        // title is still set from whatever getIntentMessage loaded.
        if(getIntentMessage()){
            isShowBar();
            configWeex();
        }
        navigationBar_title.setText(title);
        navigationBar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in getIntentMessage would still return the first launch's
        // extras.
        setIntent(intent);
        if (getIntentMessage()) {
            isShowBar();
            // The old instance is destroyed and the container cleared first, since onViewCreated
            // only appends and the old page would otherwise stay above the new one.
            if (mWxsdkInstance != null) {
                mWxsdkInstance.onActivityDestroy();
            }
            mLinearLayout.removeAllViews();
            configWeex();
        }
        navigationBar_title.setText(title);
    }

    /**
     * Returns false only when the flag is "1" and LoginInitModel has no app id; every other path
     * fills the fields and returns true.
     */
    private boolean getIntentMessage(){

        isNotification = UtilsCache.getInstance().getString("isNotificationEnter");
        if("1".equals(isNotification)){
            getCacheNotificationMessage();
            if(TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())){
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("custom_content_type",notifPage);
                intent.putExtra("pageType",pageType);
                intent.putExtra("isNotificationEnter",isNotification);
                NotificationActivity.this.startActivityForResult(intent, 100);
                return false;
            }
        }else{
            animation = getIntent().getIntExtra("animation",0);
            // pageType is kept as a String in both branches, so an extra of 2 becomes "2",
            // matching the cached string form.
            pageType = String.valueOf(getIntent().getIntExtra("pageType",0));
            weexFilePath = getIntent().getStringExtra("path");
            transparentStatusBar =  getIntent().getIntExtra("transparentStatusBar", 0);
            visibleNavigateBar =  getIntent().getIntExtra("visibleNavigateBar", 0);
            title =  getIntent().getStringExtra("title");
        }
        return true;
    }

    private void getCacheNotificationMessage(){

        animation = UtilsCache.getInstance().getInt("animation",0);
        notifPage = UtilsCache.getInstance().getString("custom_content_type");
        pageType = UtilsCache.getInstance().getString("pageType");
        // A cached path is resolved under DownLoadFileUtils.WEEXFILE_SDCARD_MADER, while a path
        // from the extras is used exactly as given.
        weexFilePath = DownLoadFileUtils.WEEXFILE_SDCARD_MADER + UtilsCache.getInstance().getString("path");
        transparentStatusBar =  UtilsCache.getInstance().getInt("transparentStatusBar", 0);
        visibleNavigateBar =  UtilsCache.getInstance().getInt("visibleNavigateBar", 0);
        title =  UtilsCache.getInstance().getString("title");
    }
    @Override
    public int setLayout() {
        return R.layout.weex_public_activity_layout;
    }

    /**
     * The "event" module is registered again on every render. A WXException is only printed and
     * rendering continues.
     */
    private void configWeex() {
        try {
            WXSDKEngine.registerModule("event", WeexModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }

        // A fresh instance per render, with this activity as listener, is what delivers the root
        // view to onViewCreated.
        mWxsdkInstance = new WXSDKInstance(this);
        mWxsdkInstance.registerRenderListener(this);
        //开始渲染
        mWxsdkInstance.render("WeexListApp", WXFileUtils.loadFileOrAsset(weexFilePath,this), null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    private void isShowBar(){
        // A value of 0 keeps the layout below the status bar. Any other value adds
        // LAYOUT_FULLSCREEN so the Weex content draws under it.
        if(transparentStatusBar == 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }else{
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Only 0 hides the native navigation bar; any other value shows it.
        if(visibleNavigateBar == 0){
            navigationBar.setVisibility(View.GONE);
        }else{
            navigationBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        mLinearLayout.addView(view);
    }

    /**
     * value is cast to String for WEEX_SET_TITLE. An empty title leaves both the field and the bar
     * unchanged.
     */
    @Override
    public void onDataChanged(IssueKey key, Object value) {
        if (IssueKey.WEEX_SET_TITLE.equals(key)) {
            String notifTitle=(String)value;
            if(!TextUtils.isEmpty(notifTitle)){
                title = notifTitle;
                navigationBar_title.setText(notifTitle);
            }
        }else if (IssueKey.WEEX_CLOSEPAGE.equals(key)){
            finish();
        }else if (IssueKey.WEEX_REFRESH_BIND_WECHAT.equals(key)){
            // The static callback is invoked with an empty map, and only when one has been stored
            // in WeexModule.function.
            if (WeexModule.function != null) {
                WeexModule.function.invoke(new HashMap<String, Object>());
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sets RESULT_OK and finishes, and the event still reaches super.onKeyDown
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing here stops notifications from reaching this finished activity.
        DataChangeNotification.getInstance().removeObserver(this);
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityDestroy();
        }
    }

    /**
     * Results are forwarded so Weex modules on the current page receive them; before the first
     * render the instance is null and they are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

}
