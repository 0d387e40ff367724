/*
 * Hosts a bridge-enabled web view in a fragment. It loads a page URL, with the app id appended,
 * under a visible title bar, and lets the page call native code by name through registered JS
 * bridge handlers. Those handlers open activities, show share and alert dialogs, and read or write
 * key-value storage. setInterfaceView builds the whole setup and loads the page; it runs again on
 * swipe-to-refresh and on a REFRESH_TOP_PAGE notification, while a BACK notification steps the web
 * view back. The two isEnter flags are shared between a bridge handler and the refresh
 * notification, and the storage handlers act only while the current page is on the starting URL's
 * host.
 */
package com.valrozo.hls.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.location.utils.SPUtils;
import com.valrozo.hls.mvp.model.ImageDownLoadModel;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.utils.PermissionUtils;
import com.valrozo.hls.utils.WebViewUtils;
import com.valrozo.hls.view.activity.TeleprompterActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.widget.share.SharePeoplewindowManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class WebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnDataChangeObserver {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String PAGE_URL = "page_url";
    public static final String PAGE_TITLE = "page_title";
    private static final String hostKey = "host url";
    @ViewInject(R.id.order_webview)
    BridgeWebView webView;


    @ViewInject(R.id.mSwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;


    @ViewInject(R.id.navigationbar)
    RelativeLayout navigationBar;

    @ViewInject(R.id.navigation_back)
    RelativeLayout navigationBar_back;
    @ViewInject(R.id.navigation_title)
    TextView navigationBar_title;

    @ViewInject(R.id.pb)
    ProgressBar pb;

    /**
     * Full start URL built in onCreate; it is loaded by every setInterfaceView run and also serves
     * as the reference host for isOwnPage.
     */
    private String webUrl;
    private String title;
    /**
     * Set by a swipe refresh so onPageFinished stops the spinner; only a REFRESH_TOP_PAGE
     * notification clears it again.
     */
    private boolean isRefresh;
    /**
     * One-shot flags for the openNavigationMenu handler; they start true, are cleared after their
     * notification fires and are set back to true only by REFRESH_TOP_PAGE.
     */
    private boolean isEnterGoods=true;
    private boolean isEnterArt=true;
    /**
     * Used only on Android 4.4.3 and 4.4.4; once cleared by the first pay link it is never reset
     * for the life of this fragment.
     */
    private boolean firstVisitWXH5PayUrl = true;



    /**
     * Keeps the URL and title in the arguments Bundle so they survive fragment recreation;
     * onCreate expects both keys, and getArguments returns null for an instance built without this
     * factory.
     */
    public static WebFragment newInstance(String urlPath, String pageTitle) {
        WebFragment mFragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString(PAGE_URL, urlPath);
        args.putString(PAGE_TITLE, pageTitle);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public int setLayout() {
        return R.layout.fragment_distri_order;
    }

    @Override
    public void onBaseCreateView(View view, Bundle bundle) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String url = args.getString(PAGE_URL);
        title = args.getString(PAGE_TITLE);
        webUrl = url + LoginInitModel.getInstance().getAppId();
    }

    @Override
    public void setInterfaceView() {
        // Subscribes to back and top-page refresh events, which arrive in onDataChanged; onDestroy
        // removes this observer.
        DataChangeNotification.getInstance().addObserver(IssueKey.BACK, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.REFRESH_TOP_PAGE, this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The mixed-content setting is only applied on Lollipop and later, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置混合模式
            webView.getSettings().setMixedContentMode(1);
        }
        navigationBar.setVisibility(View.VISIBLE);
        // The bar's back button stays hidden; back navigation reaches this page through the BACK
        // notification instead.
        navigationBar_back.setVisibility(View.GONE);
        navigationBar_title.setText(title);
        navigationBar_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Resets the scroll position to the top, which matters when this method reruns for a
        // refresh.
        webView.scrollTo(0, 0);
        // Bridge messages whose handler name is not registered below go to this default handler.
        webView.setDefaultHandler(new DefaultHandler());

        // Subclassing BridgeWebViewClient keeps bridge message URLs working through the super
        // calls, while app schemes and pay links are intercepted first.
        webView.setWebViewClient(new BridgeWebViewClient(webView) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("weixin://")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        UtilsToast.showToast("该手机没有安装微信");
                    }
                    return true;
                }
                if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        UtilsToast.showToast("该手机没有安装支付宝");
                    }
                    return true;
                }

                // startsWith("http") already matches every https URL too, so both schemes take
                // this branch.
                if (url.startsWith("http") || url.startsWith("https")){
                    if (url.contains("wx.tenpay.com")){
                        //4.4.3/4.4.4 上首次访问时通过脚本跳转到支付链接
                        if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
                            if (firstVisitWXH5PayUrl){
                                webView.loadDataWithBaseURL("https://www.shop.example","<script>window.location.href="+JSONObject.quote(url)+";</script>", "text/html", "utf-8",null);
                                firstVisitWXH5PayUrl = false;
                            }
                            return super.shouldOverrideUrlLoading(webView, url);
                        }
                        //其他版本带上Referer加载支付链接
                        HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
                        extraHeaders.put("Referer", "https://www.shop.example");
                        webView.loadUrl(url, extraHeaders);
                        return true;
                    }else{
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (isRefresh)
                    mSwipeRefreshLayout.setRefreshing(false);
            }

        });
        // The user agent comes from WebViewUtils; DOM storage is turned on so pages can use
        // localStorage.
        webView.getSettings().setUserAgentString(WebViewUtils.getWebViewSetUserAgent(webView, context));
        webView.getSettings().setDomStorageEnabled(true);
        //设置缓存
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Loads the start URL on every run of this method, which is how a refresh reloads the
        // page.
        webView.loadUrl(webUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
                if (newProgress>= 100)
                    pb.setVisibility(View.GONE);
            }
        });

        //根据status通知打开对应页面，每种只通知一次
        webView.registerHandler("SDS_WVJS_openNavigationMenu", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = jsonObject.getString("status");
                    // Status "1" opens the art section; any other status, including an empty one,
                    // opens the goods section. A missing "status" key throws JSONException and
                    // nothing is sent.
                    if ("1".equals(status)) {
                        if (isEnterArt) {
                            DataChangeNotification.getInstance().notifyDataChanged(IssueKey.OPEN_SECOO_ART);
                            isEnterArt = false;
                        }

                    } else {
                        if (isEnterGoods) {
                            DataChangeNotification.getInstance().notifyDataChanged(IssueKey.OPEN_SECOO_GOODS);
                            isEnterGoods = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //跳转webView原生页面
        webView.registerHandler("openPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("path", jsonObject.getString("path"));
                    // Needs both "path" and a boolean "visibleNavigateBar"; the boolean becomes an
                    // int extra, 1 or 0. If either key is missing the exception is logged and no
                    // activity opens.
                    intent.putExtra("visibleNavigateBar", jsonObject.getBoolean("visibleNavigateBar") ? 1 : 0);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //跳转提词器画中画画模式
        webView.registerHandler("openPIP", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    Intent intent = new Intent(activity, TeleprompterActivity.class);
                    // Script text comes from the nested "param.scripts" and bPIP is true, starting
                    // the teleprompter in picture-in-picture mode.
                    JSONObject param = jsonObject.getJSONObject("param");
                    intent.putExtra("scripts", param.getString("scripts"));
                    intent.putExtra("bPIP",true);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //跳转提词器原生页面
        webView.registerHandler("openNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only the path "Teleprompter" opens anything, with bPIP false; other paths
                    // are ignored without any reply to the page.
                    if(jsonObject.getString("path").equals("Teleprompter")) {
                        Intent intent = new Intent(activity, TeleprompterActivity.class);
                        intent.putExtra("path", jsonObject.getString("path"));
                        JSONObject param = jsonObject.getJSONObject("param");
                        intent.putExtra("scripts", param.getString("scripts"));
                        intent.putExtra("bPIP",false);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //跳转webView新的页面
        webView.registerHandler("SDS_WVJS_InviWebViewPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    Intent intent = new Intent(activity, WebViewActivity.class);
                    // Here the page sends "url", which is passed on under the same "path" extra
                    // that WebViewActivity receives from openPage.
                    intent.putExtra("path", jsonObject.getString("url"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /*
        设置是否支持下拉刷新
        */
        webView.setOnScrollChangedCallback(new BridgeWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int dx, int dy) {
                // Pull-to-refresh is allowed only while the reported dy is 0; any other value
                // disables it until a later callback reports 0.
                if (dy == 0) {
                    //解决滑动冲突
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });

        /*
        web接口：微信分享
        */
        webView.registerHandler("SDS_WVJS_getDownloadTeletextMessage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                SysoutUtils.out("data---------" +data);

                // Without storage permission the request is dropped with no reply. Otherwise
                // "imgs" and "content" are both required, and the share popup is anchored on this
                // fragment's root view.
                if (!PermissionUtils.isSDcardPermission(activity)){
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    JSONArray urls = jsonObject.getJSONArray("imgs");
                    ImageDownLoadModel imageDownLoadModel = new ImageDownLoadModel();
                    imageDownLoadModel.setContent(jsonObject.getString("content"));
                    SharePeoplewindowManager sharePeoplewindowManager = new SharePeoplewindowManager(activity);
                    sharePeoplewindowManager.showSharePopUp(getView(),imageDownLoadModel.getContent(),urls);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /*
        web接口：保存是否显示缩放图片
        */
        webView.registerHandler("SDS_WVJS_getIsShowScaleImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String status = jsonObject.getString("status");
                    // Stores the status text as-is; a BACK notification overwrites it with "1".
                    UtilsCache.getInstance().putString("isShowScaleImage",status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //JSBridge提供的setStorage
        webView.registerHandler("setStorage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                // Ignores empty data and any page whose host differs from the start URL's host;
                // writes only with a non-empty key.
                if (TextUtils.isEmpty(data) || !isOwnPage()) {
                    return;
                }
                try {
                    String key = new JSONObject(data).getString("key");
                    String value = new JSONObject(data).getString("value");
                    if (key != null && !"".equals(key)) {
                        if (value != null) {
                            SPUtils.putString(context, key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //JSBridge提供的getStorage
        webView.registerHandler("getStorage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                // Same host and empty-data guard as setStorage. The stored value is sent back
                // through the callback only when the key is non-empty; otherwise the page gets no
                // reply at all.
                if (TextUtils.isEmpty(data) || !isOwnPage()) {
                    return;
                }
                try {
                    String key = new JSONObject(data).getString("key");
                    if (!TextUtils.isEmpty(key)) {
                        callBackFunction.onCallBack(SPUtils.getString(context, key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webView.registerHandler("alert", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBackFunction) {
                // Shows the raw data string as the message under the app name; the bridge callback
                // is never called.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(data);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /** Whether the page now shown is on the host of this tab's own page. */
    private boolean isOwnPage() {
        String pageUrl = webView.getUrl();
        return pageUrl != null && TextUtils.equals(Uri.parse(webUrl).getHost(), Uri.parse(pageUrl).getHost());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // isRefresh must be set before the rebuild so onPageFinished stops the spinner; the
        // isEnter flags are left as they are, so menu notifications don't fire again.
        isRefresh = true;
        setInterfaceView();
    }


    @Override
    public void onDataChanged(IssueKey key, Object value) {
        // A top-page refresh re-arms both menu notifications, shows the progress bar and rebuilds
        // the view, reloading the start URL.
        if (IssueKey.REFRESH_TOP_PAGE.equals(key)) {
            isRefresh = false;
            isEnterArt=true;
            isEnterGoods = true;
            pb.setVisibility(View.VISIBLE);
            setInterfaceView();
        }
        else if (IssueKey.BACK.equals(key)) {
            // Steps back in web history and resets the cached scale-image flag to "1".
            if (webView != null){
                webView.goBack();
                UtilsCache.getInstance().putString("isShowScaleImage","1");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops this observer so notifications stop reaching a destroyed fragment.
        DataChangeNotification.getInstance().removeObserver(this);
    }

    @Override
    public void setGenericNodataOrNonetwork() {

    }


}
