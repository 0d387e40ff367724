/*
 * Privacy consent screen: agreeing stores is_allow_privacy in the cache, starts the X5 web engine
 * setup with downloads allowed off Wi-Fi and opens the tab page. Declining asks for confirmation,
 * then finishes every activity tracked by UtilsActivityManager and ends the process. Back needs
 * two presses within two seconds to quit.
 */
package com.valrozo.hls.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obsadex.frame.utils.UtilsActivityManager;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.view.activity.BaseActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.tencent.smtt.sdk.QbSdk;

import org.xutils.view.annotation.ViewInject;

public class PrivacyActivity extends BaseActivity {

    @ViewInject(R.id.button_privacy)
    Button btnAgree;

    @ViewInject(R.id.button_privacy2)
    Button btnCancel;

    @ViewInject(R.id.content_privacy)
    TextView textViewContent;

    /**
     * Time of the last back press; starting at 0 means the first press always shows the hint.
     */
    private long clickTime = 0;

    @Override
    public int setLayout() {
        return R.layout.activity_privacy;
    }

    @Override
    public void setInterfaceView() {
        // Makes links in the policy text tappable; LinkMovementMethod turns taps on them into link
        // clicks.
        textViewContent.setClickable(true);
        textViewContent.setLinksClickable(true);
        textViewContent.setMovementMethod(LinkMovementMethod.getInstance());
        btnAgree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The X5 callbacks are empty, so the tab page opens without waiting for the engine
                // setup to finish.
                UtilsCache.getInstance().putBoolean("is_allow_privacy", true);
                QbSdk.setDownloadWithoutWifi(true);
                QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
                    @Override
                    public void onCoreInitFinished() {
                    }

                    @Override
                    public void onViewInitFinished(boolean success) {
                    }
                });
                startActivity(new Intent(activity, TabActivity.class));
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyActivity.this);
                builder.setMessage("如您不同意隐私政策和用户协议，您将无法使用海螺社App");
                builder.setPositiveButton("不同意并退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        UtilsActivityManager.instance().finishActivities();
                        System.exit(0);
                    }
                });

                // Cancelling only closes the dialog and leaves the user on this screen.
                builder.setNegativeButton("再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            // Returning true keeps the default back handling from closing the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // A press more than 2000 ms after the last one only shows the hint and restarts the
        // window; a second press inside it finishes all activities and ends the process.
        if ((System.currentTimeMillis() - clickTime) > 2 * 1000) {
            UtilsToast.showToast("再按一次后退键退出应用程序");
            clickTime = System.currentTimeMillis();
        } else {
            finish();
            UtilsActivityManager.instance().finishActivities();
            System.exit(0);
        }
    }
}
