/*
 * Shows the web page named by the "url" extra in a BridgeWebView with pull-to-refresh, and
 * registers JS bridge handlers that let the page control the back action, open or close pages and
 * sign a user in. The toolbar arrow and the system back key share one rule driven by type, which
 * the page sets. When type is 1 a named JS handler is called, when it is 0 the web history goes
 * back, and otherwise the activity finishes. Closing with refresh broadcasts REFRESH_TOP_PAGE,
 * which makes subscribed instances rebuild their web view. Sign-in writes the user into
 * LoginInitModel, broadcasts REGISTER_SUCCESS_REFRESH and switches to TabActivity.
 */
package com.valrozo.hls.view.activity;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.utils.WebViewUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class RegisterActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OnDataChangeObserver {

    @ViewInject(R.id.webview)
    BridgeWebView webView;
    @ViewInject(R.id.pb)
    ProgressBar pb;
    @ViewInject(R.id.toolbar)
    Toolbar mToolbar;
    @ViewInject(R.id.page_title)
    TextView page_title;

    @ViewInject(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private String url;
    /**
     * -1 until the page calls SDS_WVJS_setbackButton, so by default back simply finishes.
     */
    private int type = -1;
    /**
     * Name of the JS handler called on back while type is 1.
     */
    private String backButtonCallBack;

    /**
     * Also reached from onRefresh, so a pull-to-refresh re-reads the url, rebinds the navigation
     * listener, subscribes again and reloads the page.
     */
    @Override
    public void setInterfaceView() {
        mToolbar.setTitle("");
        DataChangeNotification.getInstance().addObserver(IssueKey.REFRESH_TOP_PAGE, this);
        url = getIntent().getStringExtra("url");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //自定义返回键监听
                if (1 == type) {
                    //type = 1,调用webview的posthand
                    webView.callHandler(backButtonCallBack, null, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                } else if (type == 0 && webView.canGoBack()) {
                    //调用webview的返回键
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        initWebView();

    }

    @Override
    public int setLayout() {
        return R.layout.activity_register;
    }

    private void initWebView() {

        // With no url nothing is set up, including the refresh listener, so the page stays blank.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mSwipeRefreshLayout.setOnRefreshListener(this);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 1: mixed content never allowed
            webSetting.setMixedContentMode(1);
        }

        // The user agent is replaced before loadUrl so the first request already carries it.
        webView.getSettings().setUserAgentString(WebViewUtils.getWebViewSetUserAgent(webView, getApplicationContext()));
        webView.loadUrl(url);
        // URL handling is left entirely to BridgeWebViewClient. onPageFinished adds stopping the
        // refresh spinner, which also ends a pull-to-refresh reload.
        webView.setWebViewClient(new BridgeWebViewClient(webView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return super.shouldOverrideUrlLoading(webView, url);
            }
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                mSwipeRefreshLayout.setRefreshing(false);
                RegisterActivity.this.webView.getSettings().setJavaScriptEnabled(true);
                // A page without a title keeps the previous text.
                if (!TextUtils.isEmpty(webView.getTitle())) {
                    page_title.setText("" + webView.getTitle());
                }
            }
        });



        webView.setOnScrollChangedCallback(new BridgeWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // Pull-to-refresh is enabled only at scroll offset 0, so dragging down inside a
                // scrolled page scrolls the page instead of reloading it.
                if (t == 0) {
                    mSwipeRefreshLayout.setEnabled(true);

                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
            }
        });

        webView.registerHandler("SDS_WVJS_setbackButton", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Expects JSON such as {"type":1,"action":"onBack"}, which makes back call the
                    // page's "onBack" handler. If "type" parses but "action" is missing, type
                    // changes while the old handler name is kept.
                    JSONObject event = new JSONObject(data);
                    type = event.getInt("type");
                    backButtonCallBack = event.getString("action");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("SDS_WVJS_openWebViewPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Opens another instance of this activity for the given url; the page's
                    // callback is never answered.
                    JSONObject event = new JSONObject(data);
                    Intent intent = new Intent(activity, RegisterActivity.class);
                    intent.putExtra("url", event.getString("url"));
                    startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("SDS_WVJS_closeWebViewPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Empty data closes at once. Otherwise a "refresh" of true broadcasts first, and a
                // missing or non-boolean "refresh" is only printed before the page still closes.
                if (TextUtils.isEmpty(data)) {
                    finish();
                } else {
                    try {
                        JSONObject event = new JSONObject(data);
                        if (event.getBoolean("refresh")) {
                            DataChangeNotification.getInstance().notifyDataChanged(IssueKey.REFRESH_TOP_PAGE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }
        });

        /**
         * 绑定或注册成功，登录
         */
        webView.registerHandler("SDS_WVJS_loginInPersonCenter", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject event = new JSONObject(data);
                    // isNull turns a missing or JSON null field into Java null. Only a non-empty
                    // userId signs in; otherwise the call has no effect and the page stays open.
                    String userId = event.isNull("userId") ? null : event.getString("userId");
                    String phone = event.isNull("phone") ? null : event.getString("phone");
                    if(!TextUtils.isEmpty(userId)) {
                        LoginInitModel loginInitModel = LoginInitModel.getInstance();
                        // The raw JSON string is stored as the login map, with logo and name reset
                        // to empty.
                        loginInitModel.setLoginMap(data);
                        loginInitModel.setAppId(userId);
                        loginInitModel.setLogo("");
                        loginInitModel.setName("");
                        loginInitModel.setPhone(phone);
                        UtilsToast.showToast("注册成功");
                        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.REGISTER_SUCCESS_REFRESH);
                        // finish only schedules closing, so TabActivity is still started
                        // afterwards from this activity.
                        finish();

                        Intent intent = new Intent();
                        intent.setClass(activity, TabActivity.class);
                        startActivity(intent);


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes, yet true is returned for every item, so none is passed on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Same back rule as the toolbar arrow, keeping both entry points consistent.
        if (1 == type) {
            webView.callHandler(backButtonCallBack, null, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        } else if (type == 0 && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }


    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        setInterfaceView();
    }

    @Override
    public void onDataChanged(IssueKey key, Object value) {

        // Rebuilds and reloads the web view when any page closes with refresh set to true.
        if (IssueKey.REFRESH_TOP_PAGE.equals(key)) {
            initWebView();
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataChangeNotification.getInstance().removeObserver(this);
    }
}
