/*
 * Drives the app's web screens under Robolectric by playing the page's side of the JavaScript
 * bridge. A test opens a screen and takes its BridgeWebView. send then encodes a handler message
 * as a bridge URL and passes it through the web view client, the same route a page's navigation
 * takes; load passes plain links the same way. pageGot reads the bridge's reply back from the last
 * script URL the shadow web view recorded, and next pops activity launches from the shadow
 * application. The tests also share the backend started once for the class and singleton state
 * such as LoginInitModel's app id.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.view.WelcomeGuideActivity;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.RegisterActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.TeleprompterActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.fragment.WebFragment;
import com.valrozo.hls.weex.module.WeexModule;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

/** J10 web tab, J11 web page screen, J12 register web flow: the page's part is its bridge messages. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * Base address of the home tab's page. The tab appends the signed-in app id, so app id "a10"
     * gives BOARD + "a10".
     */
    private static final String BOARD = "https://www.demoshop.example/app/home/board";

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once before the tests of the class, so every test shares one backend.
        AppTestSupport.startBackend();
    }

    private static ShadowWebView shadow(View bridge) {
        // The bridge view wraps a platform WebView. Robolectric's shadow of that inner view
        // records loaded URLs, extra headers and goBack calls, and the assertions read those
        // records.
        return shadowOf((android.webkit.WebView) ((BridgeWebView) bridge).getView());
    }

    /** The page sends a bridge message; returns whether the web view kept the URL from loading. */
    private static boolean send(View bridge, String handler, Object data, String callbackId) throws Exception {
        JSONObject message = new JSONObject().put("handlerName", handler).put("data", data);
        if (callbackId != null) {
            message.put("callbackId", callbackId);
        }
        return load(bridge, "jsbridge://message/" + URLEncoder.encode(message.toString(), "UTF-8"));
    }

    /** A link the page follows. */
    private static boolean load(View bridge, String url) {
        // A true result means the client handled the link itself, by starting another app or
        // loading the page with its own headers. False leaves the load to the web view, as for
        // another page of the tab's own site.
        BridgeWebView web = (BridgeWebView) bridge;
        return web.getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The last message the page got from the bridge, as JSON. */
    private static JSONObject pageGot(View bridge) throws Exception {
        String js = shadow(bridge).getLastLoadedUrl();
        String literal = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            boolean escape = literal.startsWith("\\u", i);
            text.append(escape ? (char) Integer.parseInt(literal.substring(i + 2, i + 6), 16) : literal.charAt(i));
            i += escape ? 5 : 0;
        }
        return new JSONObject(text.toString());
    }

    private static Intent next() {
        // Pops the oldest activity launch not yet taken. It returns null when none is left, which
        // j10Openers uses to show that a launch did not happen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A signed-in user opens the app from the launcher; returns the home tab's web fragment. */
    private static Fragment homeTab(String appId) {
        // The app id set here becomes part of the tab's page address. The two cache flags are
        // written before the welcome screen is created. With these values it goes on to start the
        // tab screen, and next() hands that intent to the TabActivity controller. The first tab
        // fragment that is not hidden is the one on screen; if every fragment is hidden, the test
        // fails here.
        LoginInitModel.getInstance().setAppId(appId);
        UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
        UtilsCache.getInstance().putBoolean("is_allow_privacy", true);
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next()).setup().get();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        throw new AssertionError("no tab page shown");
    }

    @Test
    public void j10() throws Exception {
        Fragment home = homeTab("a10");
        View web = home.getView().findViewById(R.id.order_webview);
        assertEquals(BOARD + "a10", shadow(web).getLastLoadedUrl());
        assertTrue(((BridgeWebView) web).getSettings().getUserAgentString().contains("CustomerUserAgent:demoshop-Android"));
        // Progress is fed straight into the chrome client. At 40 the bar shows 40, and at 100 the
        // bar is hidden.
        ProgressBar pb = home.getView().findViewById(R.id.pb);
        ((BridgeWebView) web).getWebChromeClient().onProgressChanged((BridgeWebView) web, 40);
        assertEquals(40, pb.getProgress());
        ((BridgeWebView) web).getWebChromeClient().onProgressChanged((BridgeWebView) web, 100);
        assertEquals(View.GONE, pb.getVisibility());

        // setStorage is sent without a callback. The later getStorage reply carries the sent id
        // "cb1" as responseId and the stored value as responseData.
        send(web, "setStorage", new JSONObject().put("key", "draft").put("value", "v1"), null);
        send(web, "getStorage", new JSONObject().put("key", "draft"), "cb1");
        JSONObject answer = pageGot(web);
        assertEquals("cb1", answer.getString("responseId"));
        assertEquals("v1", answer.getString("responseData"));

        // The user pulls to refresh: the page loads again and the spinner stops when it finishes.
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.mSwipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) home).onRefresh();
        // onRefresh reloads the same address. The spinner is only cleared by onPageFinished, which
        // the test calls itself.
        assertEquals(BOARD + "a10", shadow(web).getLastLoadedUrl());
        ((BridgeWebView) web).getWebViewClient().onPageFinished((BridgeWebView) web, BOARD + "a10");
        assertFalse(swipe.isRefreshing());

        // This reply makes the last load a bridge script. The following check can therefore pass
        // only if the refresh notification loaded the page again. The progress bar becoming
        // visible again shows that the new load started.
        send(web, "getStorage", new JSONObject().put("key", "draft"), "cb2");
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.REFRESH_TOP_PAGE);
        assertEquals(BOARD + "a10", shadow(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, pb.getVisibility());
        // While the page shows its zoomed image ("0"), back goes back in the page; the next back asks to exit.
        send(web, "SDS_WVJS_getIsShowScaleImage", new JSONObject().put("status", "0"), null);
        // canGoBack stays true for both presses, so the second press skipping goBack does not come
        // from the web view's history. Toasts start empty in each test, so the null check proves
        // the first press showed none.
        shadow(web).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(home.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow(web).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        home.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow(web).getGoBackInvocations());
        assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j10Openers() throws Exception {
        View web = homeTab("a11").getView().findViewById(R.id.order_webview);
        // Discards any launch left from opening the tab, so each later next() matches one bridge
        // call.
        next();
        send(web, "openPage", new JSONObject().put("path", "https://www.demoshop.example/p1").put("visibleNavigateBar", true), null);
        Intent page = next();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.demoshop.example/p1", page.getStringExtra("path"));
        // visibleNavigateBar arrives from the page as a boolean but is passed on as the int 1.
        assertEquals(1, page.getIntExtra("visibleNavigateBar", 0));
        send(web, "SDS_WVJS_InviWebViewPage", new JSONObject().put("url", "https://www.demoshop.example/p2"), null);
        assertEquals("https://www.demoshop.example/p2", next().getStringExtra("path"));

        JSONObject script = new JSONObject().put("scripts", "Hello there");
        send(web, "openPIP", new JSONObject().put("param", script), null);
        Intent pip = next();
        assertEquals(TeleprompterActivity.class.getName(), pip.getComponent().getClassName());
        assertEquals("Hello there", pip.getStringExtra("scripts"));
        // bPIP is read with opposite defaults: false here, true for the openNative launch. Each
        // check therefore passes only if the extra was really set to the expected value.
        assertTrue(pip.getBooleanExtra("bPIP", false));
        // For the path "Other" nothing starts, so next() is null. "Teleprompter" opens the same
        // screen as openPIP, but with bPIP false.
        send(web, "openNative", new JSONObject().put("path", "Other").put("param", script), null);
        assertNull(next());
        send(web, "openNative", new JSONObject().put("path", "Teleprompter").put("param", script), null);
        Intent teleprompter = next();
        assertEquals("Hello there", teleprompter.getStringExtra("scripts"));
        assertFalse(teleprompter.getBooleanExtra("bPIP", true));

        // Payment links leave for WeChat / Alipay; the WeChat H5 pay page loads with the shop's Referer.
        assertTrue(load(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", next().getDataString());
        assertTrue(load(web, "alipays://platformapi/startApp"));
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(load(web, pay));
        assertEquals(pay, shadow(web).getLastLoadedUrl());
        assertEquals("https://www.shop.example", shadow(web).getLastAdditionalHttpHeaders().get("Referer"));
        // A plain page on the tab's own site is not taken over: the client returns false and the
        // web view loads it.
        assertFalse(load(web, "https://www.demoshop.example/app/home/other"));
    }

    @Test
    public void j10StorageOnlyForTheTabsSite() throws Exception {
        View web = homeTab("a14").getView().findViewById(R.id.order_webview);
        send(web, "setStorage", new JSONObject().put("key", "note").put("value", "mine"), null);
        // The user follows a link to another site: its page neither reads nor changes the app's values.
        ((BridgeWebView) web).loadUrl("https://www.example.org/news");
        send(web, "setStorage", new JSONObject().put("key", "note").put("value", "theirs"), null);
        send(web, "getStorage", new JSONObject().put("key", "note"), "cb");
        // The last load is still the other site's page, so the getStorage sent from there got no
        // reply script.
        assertEquals("https://www.example.org/news", shadow(web).getLastLoadedUrl());
        ((BridgeWebView) web).loadUrl(BOARD);
        send(web, "getStorage", new JSONObject().put("key", "note"), "cb");
        // Returning to BOARD, even without the app id, lets the bridge answer again. The value is
        // still "mine", so the other site's setStorage changed nothing.
        assertEquals("mine", pageGot(web).getString("responseData"));
    }

    @Test
    public void j10PageServices() throws Exception {
        Fragment home = homeTab("a12");
        View web = home.getView().findViewById(R.id.order_webview);
        // A key that was never stored reads back as an empty string rather than as a missing
        // responseData.
        send(web, "getStorage", new JSONObject().put("key", "never-set"), "cb");
        assertEquals("", pageGot(web).getString("responseData"));

        // Here data is a plain string rather than an object, and the alert shows it as the
        // dialog's message.
        send(web, "alert", "Saved!", null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Saved!", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        JSONObject teletext = new JSONObject().put("content", "New in").put("imgs",
                new org.json.JSONArray().put("https://cdn.demoshop.example/app/home@3x.png"));
        send(web, "SDS_WVJS_getDownloadTeletextMessage", teletext, null);
        // Without the storage write permission the popup does not appear. After the grant, the
        // same message shows it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send(web, "SDS_WVJS_getDownloadTeletextMessage", teletext, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void j11() throws Exception {
        String params = "{\"pageType\":1,\"path\":\"https://www.demoshop.example/app/ad/index\",\"title\":\"New arrivals\",\"visibleNavigateBar\":1}";
        // WeexModule.jsonRequest turns the JSON parameters into what startAct takes. startAct's
        // launch is then taken by next() to build the screen, which loads the path and shows the
        // title and navigation bar.
        WebViewActivity.startAct(RuntimeEnvironment.getApplication(), WeexModule.jsonRequest(params, false));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        View web = page.findViewById(R.id.webview);
        assertEquals("https://www.demoshop.example/app/ad/index", shadow(web).getLastLoadedUrl());
        assertEquals("New arrivals", ((TextView) page.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.navigationbar).getVisibility());

        // With history, the bar's back button steps back in the page and keeps the screen. Without
        // history, the back key finishes the screen and reports RESULT_OK to its caller.
        shadow(web).setCanGoBack(true);
        page.findViewById(R.id.navigation_back).performClick();
        assertEquals(1, shadow(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow(web).setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void j12() throws Exception {
        // The login screen is built first so that the end of the test can check that a finished
        // registration closes it too.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String first = "https://www.demoshop.example/app/register/step1";
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(login, RegisterActivity.class).putExtra("url", first)).setup().get();
        View web = register.findViewById(R.id.webview);
        assertEquals(first, shadow(web).getLastLoadedUrl());

        // The page takes over the back button: type 0 goes back in the page, type 1 calls the page.
        send(web, "SDS_WVJS_setbackButton", new JSONObject().put("type", 0).put("action", "onBack"), null);
        shadow(web).setCanGoBack(true);
        register.onBackPressed();
        assertEquals(1, shadow(web).getGoBackInvocations());
        send(web, "SDS_WVJS_setbackButton", new JSONObject().put("type", 1).put("action", "onBack"), null);
        Toolbar toolbar = register.findViewById(R.id.toolbar);
        // The toolbar's first child is used as its back button. With type 1 the tap sends the page
        // a bridge call named by "action", and the screen stays open.
        toolbar.getChildAt(0).performClick();
        assertEquals("onBack", pageGot(web).getString("handlerName"));
        assertFalse(register.isFinishing());

        send(web, "SDS_WVJS_openWebViewPage", new JSONObject().put("url", "https://www.demoshop.example/app/register/step2"), null);
        // openWebViewPage starts a second register screen for the given address, built here from
        // the launch next() returns.
        RegisterActivity second = Robolectric.buildActivity(RegisterActivity.class, next()).setup().get();
        View web2 = second.findViewById(R.id.webview);
        assertEquals("https://www.demoshop.example/app/register/step2", shadow(web2).getLastLoadedUrl());
        // Closing with refresh finishes the second screen and reloads the first screen's page. The
        // first screen's last load was a bridge script after the back call, so seeing the first
        // address again proves the reload.
        send(web2, "SDS_WVJS_closeWebViewPage", new JSONObject().put("refresh", true), null);
        assertTrue(second.isFinishing());
        assertEquals(first, shadow(web).getLastLoadedUrl());

        // The sign-in message stores the user id as the app id and stores the phone. It then shows
        // the success toast, finishes both the login and register screens and starts the tab
        // screen.
        send(web, "SDS_WVJS_loginInPersonCenter", new JSONObject().put("userId", "u-reg-12").put("phone", "13900000012"), null);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals("u-reg-12", LoginInitModel.getInstance().getAppId());
        assertEquals("13900000012", LoginInitModel.getInstance().getPhone());
        assertTrue(login.isFinishing());
        assertTrue(register.isFinishing());
        assertEquals(TabActivity.class.getName(), next().getComponent().getClassName());
    }
}
