/*
 * Serves as the base for the app's plain activities. onCreate fixes the order: inflate the layout,
 * inject views with xUtils, register with UtilsActivityManager, then call the subclass's
 * setInterfaceView, so subclasses can use injected views and the context and activity fields
 * there. It also adds itself to the application's activity list and keeps portrait unless
 * allowLand is overridden. finish removes it from that list and, if the application holds a
 * pending activity class name, starts that class with page extras parsed from a stored message.
 */
package com.valrozo.hls.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsActivityManager;
import com.valrozo.hls.SellerApplication;
import com.valrozo.hls.weex.module.WeexModule;

import java.util.Map;

import org.xutils.x;

public abstract class BaseActivity extends Activity {
    /**
     * This is the application context, not the activity, and it is set before setInterfaceView
     * runs.
     */
    public Context context;
    public Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();
        activity = this;

        setContentView(setLayout());
        // Injection must follow setContentView, because @ViewInject fields are looked up in the
        // inflated layout.
        x.view().inject(this);
        //将activity放入管理工具，便于退出时销毁所有页面
        UtilsActivityManager.instance().onCreate(this);
        setInterfaceView();

        SellerApplication.getApp().addActivity(this);
    }

    @Override
    protected void onResume() {
        SysoutUtils.out("");
        super.onResume();
        // Portrait is forced only when landscape is not allowed and the current request is
        // something else.
        if ((!allowLand() && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void finish() {
        super.finish();

        SellerApplication.getApp().removeActivity(activity);

        String mRemainOpenActivity = SellerApplication.getApp().getRemainOpenActivity();
        String openActivityMsg = SellerApplication.getApp().getmToOpenActivityMsg();
        // A null or empty name means nothing is pending, and finish ends here.
        if(TextUtils.isEmpty(mRemainOpenActivity)){
            return;
        }
        try {
            // The name must be a fully qualified class name. If it is not found, the exception is
            // caught below and nothing is started.
            Class cls = Class.forName(mRemainOpenActivity);

            Intent newIntent = new Intent();
            if (!TextUtils.isEmpty(openActivityMsg)) {
                Map<String, Object> params = WeexModule.jsonRequest(openActivityMsg, true);
                // These casts assume the map holds Integer values. A missing key would unbox null
                // and throw, which the catch absorbs, so the pending activity would not open.
                newIntent.putExtra("animation", ((Integer) params.get("animation")).intValue());
                newIntent.putExtra("pageType", ((Integer) params.get("pageType")).intValue());
                newIntent.putExtra("path",(String) params.get("path"));
                // The "name" extra is taken from the map's originPath, not from path.
                newIntent.putExtra("name", (String) params.get("originPath"));
                newIntent.putExtra("transparentStatusBar",((Integer)params.get("transparentStatusBar")).intValue());//透明状态栏
                newIntent.putExtra("visibleNavigateBar",((Integer)params.get("visibleNavigateBar")).intValue());//是否显示导航栏
                newIntent.putExtra("title", (String) params.get("title"));
                newIntent.putExtra("activity_state", (String)params.get("activityState"));
            }
            newIntent.setClass(context,cls);
            // The intent is built against the application context, and FLAG_ACTIVITY_NEW_TASK is
            // added before it is started from an activity that is already finishing.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            // The pending entry is cleared only after startActivity returns, so a failure above
            // leaves it in place for the next finish.
            SellerApplication.getApp().removeRemainOpenActivity(mRemainOpenActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Defaults to portrait-only; a subclass returns true to skip the portrait lock in onResume.
     */
    public boolean allowLand() {
        return false;
    }

    public abstract int setLayout();

    public abstract void setInterfaceView();
}
