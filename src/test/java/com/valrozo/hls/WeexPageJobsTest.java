/*
 * Drives the app's Weex page screens under Robolectric and checks them through each page's
 * WXSDKInstance and the "event" module methods. A shared backend is started once before any test,
 * then pages are opened by passing a map from WeexModule.jsonRequest to startAct, building the
 * next started activity and waiting until its instance holds a template. Module calls go through
 * call, which idles the main looper so posted starts and finishes have run before asserting.
 * Notifications sent with DataChangeNotification under IssueKey values reach pages opened earlier
 * in the same test. Started intents are consumed in order by next, so each is read right after the
 * action that starts it.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.android.material.tabs.TabLayout;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.valrozo.hls.contact.ContactsActivity;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.activity.NotificationActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.UserCenterSettingActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.weex.module.WeexModule;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** J13-J15: Weex page screens and the page API of the "event" module, plus its page rules. */
@RunWith(RobolectricTestRunner.class)
public class WeexPageJobsTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the whole class, before any test opens a page.
        AppTestSupport.startBackend();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a Weex page the way openPage does and waits for its bundle to render. */
    static WeexActivity openWeex(String params) throws Exception {
        // startAct only records the intent; no activity exists until the next line builds one from
        // the shadow application's next started intent. With true, jsonRequest prefixes a relative
        // path with the local bundle folder, as the faults test shows.
        WeexActivity.startAct(app(), WeexModule.jsonRequest(params, true));
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // Rendering finishes asynchronously, so asserting right after setup could still see a null
        // template.
        AppTestSupport.waitUntil(() -> instance(page).getTemplate() != null);
        return page;
    }

    static WXSDKInstance instance(Activity page) {
        // Reads the private field by name, so renaming it in the page classes breaks every test
        // here; NotificationActivity must carry a field of the same name, since j14 passes one in.
        return ReflectionHelpers.getField(page, "mWxsdkInstance");
    }

    static Object call(Activity page, String method, Object... args) {
        // Args are passed as given: JSON text for page requests, or a SimpleJSCallback whose last
        // value the test reads afterwards.
        Object result = instance(page).callModuleMethod("event", method, args);
        // Module methods may post their work, such as starting or finishing activities, to the
        // main looper; idling runs it before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }

    private static Intent next() {
        // Each call removes one intent from the queue, so reading them out of order would pair an
        // assertion with the wrong start.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void writeLocalBundle(String name, String text) throws Exception {
        // The folder constant is joined by plain concatenation, so it must end with a path
        // separator.
        File file = new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER + name);
        // Creates the folder first so the write cannot fail on a missing directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void j13_weexActivityRendersLocalOrRemoteBundleWithBarsTitleBackAndIssueKeys() throws Exception {
        writeLocalBundle("local.js", "// local bundle");
        WeexActivity local = openWeex("{\"pageType\":2,\"path\":\"local.js\",\"title\":\"Local\",\"visibleNavigateBar\":1}");
        // An exact match shows the bundle came from the file written above rather than the
        // network.
        assertEquals("// local bundle", instance(local).getTemplate());
        // One child means the rendered Weex view was added to the page's container once.
        assertEquals(1, local.mLinearLayout.getChildCount());
        assertEquals("Local", local.navigationBar_title.getText().toString());
        assertEquals(View.VISIBLE, local.findViewById(R.id.navigationbar).getVisibility());

        // Removing any local copy forces the remote branch, where the bundle URL is the remote
        // base plus the path.
        new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER + "about.js").delete(); // not kept locally
        WeexActivity remote = openWeex("{\"pageType\":2,\"path\":\"about.js\",\"transparentStatusBar\":1}");
        assertEquals("https://static.example/weex/about.js", instance(remote).getBundleUrl());
        assertTrue(instance(remote).getTemplate().contains("Weex bundle about.js"));
        // No visibleNavigateBar key means the default 0, so the bar is hidden, while
        // transparentStatusBar 1 sets the layout-fullscreen flag.
        assertEquals(View.GONE, remote.findViewById(R.id.navigationbar).getVisibility());
        assertTrue((remote.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        SimpleJSCallback refresh = new SimpleJSCallback();
        // Registers the page's refresh callback, which the WEEX_REFRESH_BIND_WECHAT notification
        // below fires with an empty map.
        call(remote, "refresh", refresh);
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_SET_TITLE, "Renamed");
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_REFRESH_BIND_WECHAT);
        assertEquals("Renamed", remote.navigationBar_title.getText().toString());
        assertEquals(Collections.emptyMap(), refresh.getLastValue());

        // The back button finishes with RESULT_OK; the remote page stays open until the
        // WEEX_CLOSEPAGE notification closes it.
        local.findViewById(R.id.navigation_back).performClick();
        assertTrue(local.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_CLOSEPAGE);
        assertTrue(remote.isFinishing());
    }

    @Test
    public void j14_notificationActivityOpenedThroughStartActShowsItsPage() throws Exception {
        writeLocalBundle("notice.js", "// notice bundle");
        // No pageType is given, which defaults to 0; NotificationActivity reads the same keys as
        // WeexActivity.
        Map<String, Object> page = WeexModule.jsonRequest("{\"path\":\"notice.js\",\"title\":\"Notice\",\"visibleNavigateBar\":1}", true);
        NotificationActivity.startAct(app(), page);
        NotificationActivity notice = Robolectric.buildActivity(NotificationActivity.class, next()).setup().get();
        AppTestSupport.waitUntil(() -> instance(notice).getTemplate() != null);
        assertEquals("// notice bundle", instance(notice).getTemplate());
        assertEquals(1, notice.mLinearLayout.getChildCount());
        assertEquals("Notice", notice.navigationBar_title.getText().toString());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.navigationbar).getVisibility());

        // The system's permission answer and the picker's result reach the page's module.
        SimpleJSCallback contact = new SimpleJSCallback();
        // openContact first asks for READ_CONTACTS; Robolectric shows no dialog, so the grant and
        // the answer (request code 1, result 0 meaning granted) are delivered by hand.
        call(notice, "openContact", contact);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        notice.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        Intent picker = next();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, picker).setup().get();
        // Backing out of the picker returns without a contact; forwarding that result to the
        // notice page makes the callback report isSuccess as the text "false".
        contacts.onBackPressed();
        shadowOf(notice).receiveResult(picker, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("false", ((Map<?, ?>) contact.getLastValue()).get("isSuccess"));

        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_SET_TITLE, "Read");
        assertEquals("Read", notice.navigationBar_title.getText().toString());
        notice.findViewById(R.id.navigation_back).performClick();
        assertTrue(notice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
    }

    @Test
    public void j15_pageApiOpensInsertsClosesAndTalksBetweenPages() throws Exception {
        WeexActivity home = openWeex("{\"pageType\":2,\"path\":\"index.js\",\"title\":\"Home\",\"visibleNavigateBar\":1}");
        // pageType 0 opens a native screen named by path, 1 a web view with the path as the "path"
        // extra, 2 another Weex page.
        call(home, "openPage", "{\"pageType\":0,\"path\":\"setting\"}");
        assertEquals(UserCenterSettingActivity.class.getName(), next().getComponent().getClassName());
        call(home, "openPage", "{\"pageType\":1,\"path\":\"https://www.demoshop.example/app/ad/index\",\"title\":\"Ad\"}");
        Intent web = next();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.demoshop.example/app/ad/index", web.getStringExtra("path"));
        call(home, "openPage", "{\"pageType\":2,\"path\":\"about.js\",\"title\":\"About\",\"visibleNavigateBar\":1}");
        WeexActivity about = Robolectric.buildActivity(WeexActivity.class, next()).setup().get();
        AppTestSupport.waitUntil(() -> instance(about).getTemplate() != null);
        assertTrue(instance(about).getTemplate().contains("Weex bundle about.js"));
        assertEquals("About", about.navigationBar_title.getText().toString());

        // Params set on one page are read from another, and the number keeps its type: count comes
        // back as Integer 3.
        call(home, "setPageParams", "{\"orderId\":\"A7\",\"count\":3}");
        SimpleJSCallback params = new SimpleJSCallback();
        call(about, "getPageParams", params);
        assertEquals("A7", ((Map<?, ?>) params.getLastValue()).get("orderId"));
        assertEquals(3, ((Map<?, ?>) params.getLastValue()).get("count"));
        call(about, "setPageTitle", "About us");
        assertEquals("About us", about.navigationBar_title.getText().toString());
        SimpleJSCallback isTab = new SimpleJSCallback();
        // A page opened as its own WeexActivity reports isTab false.
        call(about, "isTab", isTab);
        assertEquals(false, ((Map<?, ?>) isTab.getLastValue()).get("isTab"));

        // The event fires on every open page; the numeric param arrives as the text "2".
        call(about, "sendGlobalEvent", "{\"eventName\":\"cartChanged\",\"params\":{\"n\":2}}", new SimpleJSCallback());
        for (Activity page : new Activity[]{home, about}) {
            // Reads the first fired event, so neither page may have fired a global event earlier
            // in this test.
            WXSDKInstance.GlobalEvent event = instance(page).getFiredGlobalEvents().get(0);
            assertEquals("cartChanged", event.eventName);
            assertEquals("2", event.params.get("n"));
        }

        SimpleJSCallback refreshed = new SimpleJSCallback();
        call(home, "refresh", refreshed);
        // number 1 finishes only the calling page, and isRefresh 1 fires the refresh callback home
        // registered just before.
        call(about, "closePage", "{\"number\":1,\"isRefresh\":1}");
        assertTrue(about.isFinishing());
        assertFalse(home.isFinishing());
        assertEquals(Collections.emptyMap(), refreshed.getLastValue());

        // gotoTab starts TabActivity with the given index selected in the bottom tab bar.
        call(home, "gotoTab", 2);
        Intent tab = next();
        assertEquals(TabActivity.class.getName(), tab.getComponent().getClassName());
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, tab).setup().get();
        AppTestSupport.waitUntil(() -> true);
        TabLayout bar = tabs.findViewById(R.id.bottom_tab_layout);
        assertEquals(2, bar.getSelectedTabPosition());
        Fragment shown = null;
        // The last fragment that is not hidden wins, which is the tab on screen.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            shown = f.isHidden() ? shown : f;
        }
        // The shown tab's bridge web view wraps a platform WebView, reached through getView, whose
        // last loaded URL is the user center page.
        View x5 = shown.getView().findViewById(R.id.order_webview);
        assertTrue(shadowOf((android.webkit.WebView) ((BridgeWebView) x5).getView()).getLastLoadedUrl()
                .startsWith("https://www.demoshop.example/app/ucenter/index"));

        // insertPage finishes the calling page and starts the new Weex page, passing path and
        // title as the "name" and "title" extras.
        call(home, "insertPage", "{\"pageType\":2,\"path\":\"help.js\",\"title\":\"Help\"}");
        assertTrue(home.isFinishing());
        Intent inserted = next();
        assertEquals(WeexActivity.class.getName(), inserted.getComponent().getClassName());
        assertEquals("help.js", inserted.getStringExtra("name"));
        assertEquals("Help", inserted.getStringExtra("title"));
        // After the insert no activity is left recorded as remaining open.
        assertNull(SellerApplication.getApp().getRemainOpenActivity());
    }

    /** A second notice shows on the open notice screen; closed pages release their Weex instances. */
    @Test
    public void newNoticeIsShownAndClosedPagesReleaseWeex() throws Exception {
        writeLocalBundle("notice.js", "// notice bundle");
        writeLocalBundle("notice2.js", "// second notice");
        NotificationActivity.startAct(app(), WeexModule.jsonRequest("{\"path\":\"notice.js\",\"title\":\"Notice\"}", true));
        ActivityController<NotificationActivity> notice = Robolectric.buildActivity(NotificationActivity.class, next()).setup();
        AppTestSupport.waitUntil(() -> instance(notice.get()).getTemplate() != null);
        WXSDKInstance first = instance(notice.get());
        NotificationActivity.startAct(app(), WeexModule.jsonRequest("{\"path\":\"notice2.js\",\"title\":\"Second\"}", true));
        // The second notice goes to the already open screen through onNewIntent, which renders the
        // new bundle in place of the first.
        notice.newIntent(next());
        AppTestSupport.waitUntil(() -> true);
        assertEquals("// second notice", instance(notice.get()).getTemplate());
        assertEquals("Second", notice.get().navigationBar_title.getText().toString());
        assertEquals(1, notice.get().mLinearLayout.getChildCount());

        WeexActivity.startAct(app(), WeexModule.jsonRequest("{\"pageType\":2,\"path\":\"index.js\"}", true));
        ActivityController<WeexActivity> page = Robolectric.buildActivity(WeexActivity.class, next()).setup();
        // Captures the first notice's instance, the second's and the plain page's, so each one
        // must be gone from the render manager after destroy.
        WXSDKInstance[] closed = {first, instance(notice.get()), instance(page.get())};
        notice.pause().stop().destroy();
        page.pause().stop().destroy();
        for (WXSDKInstance weex : closed) {
            assertFalse(WXSDKManager.getInstance().getWXRenderManager().getAllInstances().contains(weex));
        }
    }

    @Test
    public void faults_jsonRequestDefaultsAndClosePageNumberRule() throws Exception {
        Map<String, Object> bare = WeexModule.jsonRequest("{\"path\":\"x.js\",\"title\":null}", true);
        // A TreeMap sorts the keys so the text is stable; a null title becomes empty, missing
        // flags default to 0, originPath keeps the raw path and path gains the local folder.
        assertEquals("{animation=0, originPath=x.js, pageType=0, path=" + DownLoadFileUtils.WEEXFILE_SDCARD_MADER
                + "x.js, title=, transparentStatusBar=0, visibleNavigateBar=0}", new TreeMap<>(bare).toString());
        // With false, a full URL comes back unchanged as the path.
        assertEquals("https://a.example/p", WeexModule.jsonRequest("{\"path\":\"https://a.example/p\"}", false).get("path"));

        // A positive number closes that many pages from the top; 0 closes only the calling page.
        WeexActivity a = openWeex("{\"pageType\":2,\"path\":\"index.js\"}");
        WeexActivity b = openWeex("{\"pageType\":2,\"path\":\"about.js\"}");
        WeexActivity c = openWeex("{\"pageType\":2,\"path\":\"help.js\"}");
        // With pages a, b, c opened in that order, number 2 closes c and b and leaves a.
        call(c, "closePage", "{\"number\":2}");
        assertTrue(c.isFinishing() && b.isFinishing());
        assertFalse(a.isFinishing());
        WeexActivity d = openWeex("{\"pageType\":2,\"path\":\"about.js\"}");
        call(d, "closePage", "{\"number\":0}");
        assertTrue(d.isFinishing());
        assertFalse(a.isFinishing());
        // -1 closes every Weex page; empty params close this page with RESULT_OK.
        WeexActivity e = openWeex("{\"pageType\":2,\"path\":\"help.js\"}");
        // -1 reaches every open Weex page, including a, opened first.
        call(e, "closePage", "{\"number\":-1}");
        assertTrue(a.isFinishing() && e.isFinishing());
        WeexActivity f = openWeex("{\"pageType\":2,\"path\":\"help.js\"}");
        // Empty text still closes the calling page and sets RESULT_OK.
        call(f, "closePage", "");
        assertTrue(f.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }
}
