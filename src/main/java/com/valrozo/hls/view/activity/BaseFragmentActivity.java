/*
 * Runs the same set-up order as BaseActivity for FragmentActivity subclasses: layout, xUtils
 * injection, registration with UtilsActivityManager, then setInterfaceView. Unlike BaseActivity,
 * it does not join the application's activity list, has no finish hook, and forces portrait on
 * every resume with no override.
 */
package com.valrozo.hls.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsActivityManager;

import org.xutils.x;

public abstract class BaseFragmentActivity extends FragmentActivity {
    public Context context;
    public Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();
        activity = this;

        setContentView(setLayout());
        x.view().inject(this);
        //将activity放入管理工具，便于退出时销毁所有页面
        UtilsActivityManager.instance().onCreate(this);
        setInterfaceView();
    }

    @Override
    protected void onResume() {
        SysoutUtils.out("");
        super.onResume();
        // Any non-portrait request is reset on each resume.
        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public abstract int setLayout();

    public abstract void setInterfaceView();
}
