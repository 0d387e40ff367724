/*
 * Hosts a Weex page. setInterfaceView subscribes to title, close and refresh notifications, then
 * reads the page settings. These come from the launch intent, or from cached values when the
 * cached notification-entry flag is "1". It then styles the bars and renders the bundle, trying a
 * local file or asset first and falling back to loading by URL, and onViewCreated adds the
 * rendered view to the container. The back button and the hardware back key both set RESULT_OK and
 * finish, while activity-result, permission and destroy callbacks are forwarded to the Weex
 * instance.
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

public class WeexActivity extends BaseActivity implements IWXRenderListener, OnDataChangeObserver {

    @ViewInject(R.id.ll_container)
    public LinearLayout mLinearLayout;
    @ViewInject(R.id.navigationbar)
    RelativeLayout navigationBar;
    @ViewInject(R.id.navigation_back)
    RelativeLayout navigationBar_back;
    @ViewInject(R.id.navigation_title)
    public TextView navigationBar_title;

    private WXSDKInstance mWxsdkInstance;
    private int animation;
    private String pageType;
    private String weexFilePath;

    private int transparentStatusBar;
    private int visibleNavigateBar;
    private String title;
    private String activityState;
    private String isNotification;
    private String notifPage;
    private String weexUrl;

    /**
     * Builds the launch intent from a map. animation, pageType, transparentStatusBar and
     * visibleNavigateBar are unboxed from Integer, so each key must be present and hold an Integer
     * or the cast throws. The map key originPath is stored as the extra "name", and activityState
     * as "activity_state".
     */
    public static void startAct(Context context, Map<String, Object> data) {
        Intent intent = new Intent();
        intent.putExtra("animation", ((Integer) data.get("animation")).intValue());
        intent.putExtra("pageType", ((Integer) data.get("pageType")).intValue());
        intent.putExtra("path", (String) data.get("path"));
        intent.putExtra("name", (String) data.get("originPath"));
        intent.putExtra("transparentStatusBar", ((Integer) data.get("transparentStatusBar")).intValue());
        intent.putExtra("visibleNavigateBar", ((Integer) data.get("visibleNavigateBar")).intValue());
        intent.putExtra("title", (String) data.get("title"));
        intent.putExtra("activity_state", (String) data.get("activityState"));
        intent.setClass(context, WeexActivity.class);
        // NEW_TASK allows starting this screen from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Setting the cached flag to "0" makes getIntentMessage read intent extras instead of
        // cached notification values.
        UtilsCache.getInstance().putString("isNotificationEnter", "0");
    }

    @Override
    public void setInterfaceView() {
        // Observers are registered before rendering so that title or close events raised by the
        // page are handled; onDestroy removes them.
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_SET_TITLE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_CLOSEPAGE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_REFRESH_BIND_WECHAT, this);
        // A false result means login was started instead, so neither the bars nor Weex are
        // configured and the instance stays null.
        if (getIntentMessage()) {
            isShowBar();
            configWeex();
        }

        if (!TextUtils.isEmpty(title)) {
            navigationBar_title.setText(title);
        }

        navigationBar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeexActivity.this.setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns whether the page can render now. With the cached flag "1", settings come from the
     * cache. In that case, if the login model has no app id, LoginActivity is started with request
     * code 100 carrying the cached page type, and false is returned. Otherwise all settings come
     * from intent extras and true is returned.
     */
    private boolean getIntentMessage() {
        isNotification = UtilsCache.getInstance().getString("isNotificationEnter");
        if ("1".equals(isNotification)) {
            getCacheNotificationMessage();
            if (TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("custom_content_type", notifPage);
                intent.putExtra("pageType", pageType);
                intent.putExtra("isNotificationEnter", isNotification);
                startActivityForResult(intent, 100);
                return false;
            } else {
                return true;
            }
        } else {
            animation = getIntent().getIntExtra("animation", 0);
            // pageType is kept as text, so an extra of 3 becomes "3", matching the string read
            // from the cache on the notification path.
            pageType = getIntent().getIntExtra("pageType", 0) + "";
            weexFilePath = getIntent().getStringExtra("path");
            weexUrl = getIntent().getStringExtra("name");
            transparentStatusBar = getIntent().getIntExtra("transparentStatusBar", 0);
            visibleNavigateBar = getIntent().getIntExtra("visibleNavigateBar", 0);
            title = getIntent().getStringExtra("title");
            activityState = getIntent().getStringExtra("activity_state");
            return true;
        }
    }

    /**
     * On this path weexUrl and activityState are never set, so configWeex tries the file first.
     * The cached keys are removed afterwards so that a later launch does not reuse them.
     */
    private void getCacheNotificationMessage() {
        animation = getIntent().getIntExtra("animation", 0);
        notifPage = UtilsCache.getInstance().getString("custom_content_type");
        pageType = UtilsCache.getInstance().getString("pageType");
        // The cached path is prefixed with the constant WEEXFILE_SDCARD_MADER before loading.
        weexFilePath = DownLoadFileUtils.WEEXFILE_SDCARD_MADER + UtilsCache.getInstance().getString("path");
        transparentStatusBar = getIntent().getIntExtra("transparentStatusBar", 0);
        visibleNavigateBar = getIntent().getIntExtra("visibleNavigateBar", 0);
        title = getIntent().getStringExtra("title");
        UtilsCache.getInstance().remove("custom_content_type");//移除消息类型
        UtilsCache.getInstance().remove("pageType");//移除界面类型
        UtilsCache.getInstance().remove("path");
        UtilsCache.getInstance().remove("isNotificationEnter");//移除接收通知的消息变量

    }

    /**
     * Chooses the source after creating the instance. A non-empty activityState loads the path by
     * URL directly. Otherwise the file or asset content is rendered, and if that yields nothing,
     * weexUrl is loaded, or the path itself when weexUrl is empty. An empty path renders nothing.
     */
    private void configWeex() {
        try {
            // A registration failure is only printed, and rendering continues.
            WXSDKEngine.registerModule("event", WeexModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        // 创建 WXSDKInstance 实例
        mWxsdkInstance = new WXSDKInstance(this);
        // 注册 RenderListener。通过RenderListener 监听页面渲染事件和状态
        mWxsdkInstance.registerRenderListener(this);
        // 页面渲染
        if (!TextUtils.isEmpty(weexFilePath)) {
            if (!TextUtils.isEmpty(activityState)) {
                urlCheck(weexFilePath);
            } else {
                String weexUrlPage = WXFileUtils.loadFileOrAsset(weexFilePath, this);
                if (!TextUtils.isEmpty(weexUrlPage)) {
                    mWxsdkInstance.render("WeexListApp", weexUrlPage, null, null, WXRenderStrategy.APPEND_ASYNC);
                } else {
                    if (TextUtils.isEmpty(weexUrl)) {
                        urlCheck(weexFilePath);
                    } else {
                        urlCheck(weexUrl);
                    }
                }
            }
        }
    }

    private void urlCheck(String url) {
        if (TextUtils.isEmpty(url)) return;
        if (!url.contains("https://") && !url.contains("http://")) {
            url = "https://static.example/weex/" + url;
        }
        mWxsdkInstance.renderByUrl("WeexListApp", url, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    /*显示导航栏及状态栏样式*/
    private void isShowBar() {
        // A value of 0 adds immersive mode; any other value lets content lay out behind the status
        // bar.
        if (transparentStatusBar == 0) {// 表示不透明
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);//设置状态栏黑色字体
        } else {// 表示透明
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Only 0 hides the bar; any other value, such as 1 or -1, shows it.
        if (visibleNavigateBar == 0) {// 表示不显示导航栏
            navigationBar.setVisibility(View.GONE);
        } else {
            navigationBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int setLayout() {
        return R.layout.weex_public_activity_layout;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // The page appears only once Weex hands its root view here and it is added to the layout
        // container.
        mLinearLayout.addView(view);
    }

    /**
     * Render success, refresh and error callbacks do nothing, so a failed page leaves the
     * container empty.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

    }


    /**
     * A non-empty title updates both the field and the bar, and the value must be a String or the
     * cast throws. Close finishes without setting a result. Refresh-bind invokes the callback
     * stored in WeexModule.function with an empty map, and is skipped when none is stored.
     */
    @Override
    public void onDataChanged(IssueKey tag, Object value) {
        if (IssueKey.WEEX_SET_TITLE.equals(tag)) {
            String name = (String) value;
            if (!TextUtils.isEmpty(name)) {
                title = name;
                navigationBar_title.setText(name);
            }
        } else if (IssueKey.WEEX_CLOSEPAGE.equals(tag)) {
            finish();
        } else if (IssueKey.WEEX_REFRESH_BIND_WECHAT.equals(tag)) {
            if (WeexModule.function != null) {
                WeexModule.function.invoke(new HashMap<>());
            }
        }
    }

    //物理返回键：设置结果并关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, the result is set and finish is called, and the event is still passed
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataChangeNotification.getInstance().removeObserver(this);
        // The instance is null when login was started instead of rendering.
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code 100 result from login also arrives here, while the Weex instance is
        // still null, so it is not forwarded.
        super.onActivityResult(requestCode, resultCode, intent);
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Permission results reach Weex modules only after configWeex has created the instance.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }
}
