/*
 * Scans codes with the camera through a zxing-based base activity and opens what it reads.
 * getSurfaceView and dealDecode are the hooks this class supplies to that base. After each decode
 * it beeps, routes an http or https address to either the Weex page or a web view, and starts
 * scanning again.
 */
package com.valrozo.hls.view.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.AutoScannerView;
import com.google.zxing.client.android.BaseCaptureActivity;
import com.obsadex.frame.utils.SysoutUtils;
import com.valrozo.hls.R;

import java.util.HashMap;
import java.util.Map;

public class WeChatCaptureActivity extends BaseCaptureActivity {

    private static final String TAG = WeChatCaptureActivity.class.getSimpleName();

    private Activity activity;
    private RelativeLayout navigation_back;
    private TextView navigation_title;
    private SurfaceView surfaceView;
    private AutoScannerView autoScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_capture);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);
        activity = this;
        navigation_back = (RelativeLayout) findViewById(R.id.navigation_back);
        navigation_title = (TextView) findViewById(R.id.navigation_title);
        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        autoScannerView = (AutoScannerView) findViewById(R.id.autoscanner_view);
        navigation_title.setText(getResources().getString(R.string.scale_title));
        navigation_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraManager comes from the base class and may still be null, so the scanner view gets
        // it on each resume once it exists.
        if (autoScannerView != null && cameraManager != null) {
            autoScannerView.setCameraManager(cameraManager);
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Falls back to a lookup if called before onCreate has set the field.
        return surfaceView == null ? (SurfaceView) findViewById(R.id.preview_view) : surfaceView;
    }


    @Override
    public void dealDecode(Result result, Bitmap barcode, float scaleFactor) {
        Log.i(TAG, "dealDecode ~~~~~ " + result.getText() + " " + barcode + " " + scaleFactor);
        playBeepSoundAndVibrate(true, false);
        requestVolley(result.getText());
        // Scanning restarts right after the launch, so the scanner is active again when the user
        // returns.
        reScan();
    }

    private void requestVolley(String url) {
        SysoutUtils.out("---------------------------" + url);
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("//")) {
                String sUrl = url.split("//")[0];
                if (sUrl.equals("https:") || sUrl.equals("http:")) {
                    // An address without a dot (e.g. http://intranet/board) has no suffix.
                    int dot = url.lastIndexOf(".");
                    String suffix = dot < 0 ? "" : url.substring(dot, url.length());
                    if (suffix.equals(".js") || suffix.equals(".js")) {
                        WeexActivity.startAct(activity, jsonRequest(url));
                    } else if (suffix.contains("js") || suffix.contains("wx")) {
                        WeexActivity.startAct(activity, jsonRequest(url));
                    }else{
                        WebViewActivity.startAct(activity,jsonRequest(url));
                    }
                }
            }
        }
    }

    /**
     * Every scan result opens under the same fixed title, with the navigation bar visible, a
     * non-transparent status bar and an extra activityState entry.
     */
    private Map<String, Object> jsonRequest(String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("animation", 0);
        params.put("pageType", 0);
        params.put("title", "扫描结果");//标题
        params.put("path", path);//页面路径
        params.put("transparentStatusBar", 0);
        params.put("visibleNavigateBar", 1);
        params.put("activityState", "state");
        return params;
    }

}
