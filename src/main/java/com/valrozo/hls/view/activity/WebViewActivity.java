/*
 * Shows one URL in a JS-bridge web view and sets up the status bar and an optional title bar from
 * intent extras. startAct turns a map into those extras, and setInterfaceView reads them back,
 * applies the bar styles, sets up the web view and loads the URL. The on-screen back button and
 * the hardware back key share one routine that walks the page history before it closes the screen.
 */
package com.valrozo.hls.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.valrozo.hls.R;
import com.valrozo.hls.utils.WebViewUtils;

import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * Hosts one H5 page in a bridge web view, with the navigation bar and title the extras ask for.
 * Back goes back in the page history first, then closes with RESULT_OK.
 */
public class WebViewActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    BridgeWebView webView;
    @ViewInject(R.id.navigationbar)
    RelativeLayout navigationBar;
    @ViewInject(R.id.navigation_back)
    RelativeLayout navigationBar_back;
    @ViewInject(R.id.navigation_title)
    TextView navigationBar_title;

    private String path;
    private String title;
    /**
     * 0 means an opaque status bar; any other value lets the layout draw under it.
     */
    private int transparentStatusBar;
    /**
     * Only 1 shows the title bar; every other value hides it.
     */
    private int visibleNavigateBar;

    /**
     * Takes the same map as WeexActivity.startAct; transparentStatusBar and visibleNavigateBar
     * must be Integer values.
     */
    public static void startAct(Context context, Map<String, Object> data) {
        Intent intent = new Intent();
        intent.putExtra("path", (String) data.get("path"));
        intent.putExtra("title", (String) data.get("title"));
        // A missing key makes the unboxing throw NullPointerException, so callers must put both
        // int values in the map.
        intent.putExtra("transparentStatusBar", ((Integer) data.get("transparentStatusBar")).intValue());
        intent.putExtra("visibleNavigateBar", ((Integer) data.get("visibleNavigateBar")).intValue());
        intent.setClass(context, WebViewActivity.class);
        // Needed when context is not an activity, such as an application or service context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    public void setInterfaceView() {
        // Extras that are absent read as 0, which means an opaque status bar and a hidden title
        // bar.
        path = getIntent().getStringExtra("path");
        title = getIntent().getStringExtra("title");
        transparentStatusBar = getIntent().getIntExtra("transparentStatusBar", 0);
        visibleNavigateBar = getIntent().getIntExtra("visibleNavigateBar", 0);

        // Runs after the two flags are read, since it branches on them.
        isShowBar();
        if (!TextUtils.isEmpty(title)) {
            navigationBar_title.setText(title);
        }
        navigationBar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Replaces the default user agent with the one WebViewUtils builds for this view and
        // context.
        webView.getSettings().setUserAgentString(WebViewUtils.getWebViewSetUserAgent(webView, context));
        // The bridge client carries the page's bridge messages to BridgeWebView; a plain
        // WebViewClient here would stop those calls from arriving.
        webView.setWebViewClient(new BridgeWebViewClient(webView));
        // With an empty path nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(path)) {
            webView.loadUrl(path);
        }
    }

    /*显示导航栏及状态栏样式*/
    private void isShowBar() {
        if (transparentStatusBar == 0) {// 表示不透明
            // The light status bar flag draws dark status icons; the content is laid out below the
            // status bar.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {// 表示透明
            // LAYOUT_FULLSCREEN lets the content draw under the status bar.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (visibleNavigateBar == 1) {
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            navigationBar.setVisibility(View.GONE);
        }
    }

    //网页能后退就后退，否则设置结果并关闭页面
    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // RESULT_OK is set on every close through this path, so the caller cannot tell a
            // finished page from the user backing out.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here and never reaches the default handling.
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
