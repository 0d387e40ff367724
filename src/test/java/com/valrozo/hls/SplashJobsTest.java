/*
 * Runs the splash screen (EnterActivity) as a user reaches it from the guide, and checks what lies
 * under it: the bundle update that writes Weex files into the storage folder, the start-up ad, the
 * countdown that leads to login, the ad tap that signs in and then opens the ad and the tabs, and
 * the dialog shown without network. Every test starts from a cleared cache, granted storage and no
 * bundle files, and splash() walks the guide to its last page to get the intent the app sends to
 * the splash. update() drives UpdatePersenter directly from a plain activity and records its
 * callbacks in arrival order, which the update tests compare whole. The backend starts once per
 * class.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.net.RequestCallback;
import com.obsadex.frame.net.biz.BaseResult;
import com.obsadex.frame.net.biz.XUtilsCall;
import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.model.StartAdvertisementModel;
import com.valrozo.hls.mvp.presenter.UpdatePersenter;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.EnterActivity;
import com.valrozo.hls.view.WelcomeGuideActivity;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.WebViewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4 splash, and the rules and error paths of the network layer and the bundle update under it. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {

    /**
     * The three bundle files the update can write; each test deletes them first, and some tests
     * check each one's first line.
     */
    private static final String[] BUNDLES = {"index.js", "about.js", "help.js"};
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Before
    public void freshInstallWithStorage() {
        // The cache object is not reset between tests, so it is cleared to look like a new
        // install.
        UtilsCache.getInstance().clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        File dir = new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER);
        // The folder is kept present, since the update test depends on whether it exists: with it
        // only marked bundles are fetched, without it all are.
        dir.mkdirs();
        for (String name : BUNDLES) {
            new File(dir, name).delete();
        }
    }

    /** The way the app reaches the splash: the last guide page is tapped. */
    private EnterActivity splash() throws Exception {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        // Index 4 is the guide's last page (StartJobsTest counts five), and a tap on it leads on
        // to the splash.
        pager.setCurrentItem(4, false);
        AppTestSupport.waitUntil(() -> true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge matches the pager's scroll position is the one on screen;
            // only that page is tapped.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent toSplash = next();
        return Robolectric.buildActivity(EnterActivity.class, toSplash).setup().get();
    }

    private Intent next() {
        // Takes the next started intent off Robolectric's queue, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String bundle(String name) throws IOException {
        // Reads a bundle file from the app's storage folder as UTF-8; throws when the file was not
        // written.
        return new String(Files.readAllBytes(new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER, name).toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void j4_splashUpdatesTheBundlesShowsTheAdAndCountsDownToLogin() throws Exception {
        EnterActivity splash = splash();
        TextView timer = splash.findViewById(R.id.tv_timer);
        // Waiting for the timer to show comes first; the stored version, the bundle files and the
        // ad image are checked after it.
        AppTestSupport.waitUntil(() -> timer.getVisibility() == View.VISIBLE);
        assertEquals("1.0.2", UtilsCache.getInstance().getString("versionName"));
        for (String name : BUNDLES) {
            assertTrue(bundle(name).startsWith("// Weex bundle " + name));
        }
        assertTrue(((ImageView) splash.findViewById(R.id.showLoading)).getDrawable() instanceof BitmapDrawable);
        // The timer text starts at 3 and steps down by one; the test waits for the 2 form, then
        // for the splash to finish.
        assertEquals("3S跳过", timer.getText().toString());
        AppTestSupport.waitUntil(() -> "2S跳过".equals(timer.getText().toString()));
        AppTestSupport.waitUntil(splash::isFinishing);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        // A null here means login is the only screen the countdown started.
        assertEquals(null, next());
    }

    /** Storage not given in the guide and allowed when the splash asks: the splash goes on to login. */
    @Test
    public void j4_storageAllowedAtTheSplashLetsItGoOn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        EnterActivity splash = splash();
        // With storage denied in the guide, the splash asks for both storage permissions itself.
        AppTestSupport.waitUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked));
        // The system's part: the user allows what was asked, and the answer reaches the screen.
        shadowOf(app).grantPermissions(asked);
        // A new int[] is all zeros and PERMISSION_GRANTED is 0, so this array says every asked
        // permission was granted; the answer is delivered through Activity's own dispatch method
        // by reflection, with names and results as intent extras.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]);
        ReflectionHelpers.callInstanceMethod(Activity.class, splash, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(splash).getLastRequestedPermission().requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        AppTestSupport.waitUntil(splash::isFinishing);
        assertEquals("1.0.2", UtilsCache.getInstance().getString("versionName"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    /** A tap on the ad signs the user in first, then opens the ad page, then the tabs. No network: a dialog that exits. */
    @Test
    public void j4_adTapAndNoNetworkBranches() throws Exception {
        EnterActivity splash = splash();
        TextView timer = splash.findViewById(R.id.tv_timer);
        AppTestSupport.waitUntil(() -> timer.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.showLoading).performClick();
        Intent toLogin = next();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // %08d pads the nanoTime remainder to eight digits after 137, e.g. remainder 4521 gives
        // 13700004521, an 11-digit number that changes between runs.
        String phone = String.format("137%08d", System.nanoTime() % 100000000);
        ((EditText) login.findViewById(R.id.login_phone_edittext)).setText(phone);
        login.findViewById(R.id.register_yanzheng_btn).performClick();
        // The code is looked up from the backend after the send button; the condition holds once
        // smsCode returns non-null.
        AppTestSupport.waitUntil(() -> smsCode(phone) != null);
        ((EditText) login.findViewById(R.id.register_verification_text)).setText(smsCode(phone));
        login.findViewById(R.id.loginBtn).performClick();
        AppTestSupport.waitUntil(login::isFinishing);
        // Login's result is handed back to the splash by hand; only then does the splash open the
        // ad page with its path.
        shadowOf(splash).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent toAd = next();
        assertEquals(WebViewActivity.class.getName(), toAd.getComponent().getClassName());
        assertEquals("https://www.demoshop.example/app/ad/index", toAd.getStringExtra("path"));
        // RESULT_OK from the ad page leads on to the tabs.
        shadowOf(splash).receiveResult(toAd, Activity.RESULT_OK, null);
        assertEquals(TabActivity.class.getName(), next().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the next splash show its no-network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        EnterActivity offline = splash();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("网络连接不可用", ((TextView) dialog.findViewById(R.id.dialog_nomal_message_text)).getText().toString());
        // exitStatus must report 0 when the positive button exits, and the splash is finishing
        // afterwards.
        assertEquals(0, AppTestSupport.exitStatus(
                () -> dialog.findViewById(R.id.dialog_nomal_positive_button).performClick()));
        assertTrue(offline.isFinishing());
    }

    /** Back on the ad page still leads on to the tabs; a splash left by back opens nothing later. */
    @Test
    public void j4_backOnTheAdPageLeadsOnAndBackOnTheSplashEndsItsCountdown() throws Exception {
        // A fresh app id per run for this test's requests.
        LoginInitModel.getInstance().setAppId("splash" + System.nanoTime());
        EnterActivity splash = splash();
        AppTestSupport.waitUntil(() -> splash.findViewById(R.id.tv_timer).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.showLoading).performClick();
        Intent toAd = next();
        assertEquals(WebViewActivity.class.getName(), toAd.getComponent().getClassName());
        // Back on the ad page returns RESULT_CANCELED, and the splash still starts the tabs.
        shadowOf(splash).receiveResult(toAd, Activity.RESULT_CANCELED, null);
        assertEquals(TabActivity.class.getName(), next().getComponent().getClassName());

        // Built without an intent, straight to the splash, then left by back and destroyed while
        // its countdown runs.
        ActivityController<EnterActivity> left = Robolectric.buildActivity(EnterActivity.class).setup();
        AppTestSupport.waitUntil(() -> left.get().findViewById(R.id.tv_timer).getVisibility() == View.VISIBLE);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Four seconds outlast the countdown, which starts at 3; idling the main looper runs
        // anything posted meanwhile, and no activity may start.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, next());
    }

    /** Runs the app's bundle update from a screen; returns what the screen was told, in order. */
    private List<String> update() throws Exception {
        List<String> told = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the update callbacks are recorded; the two ad callbacks do nothing.
        new UpdatePersenter(new UpdatePersenter.UpdateIview() {
            public void onAdvertisementresult(StartAdvertisementModel data) {
            }

            public void onAdReqFailure() {
            }

            public void onWeexUpdateReqFailure() {
                told.add("failed");
            }

            public void onSaveFile(int size, int index) {
                told.add("file " + index + "/" + size);
            }

            public void onSaveSuccess(String version) {
                told.add("saved " + version);
            }
        }).requestUpdate(screen);
        // The wait ends on failure or on success with version 1.0.2; the pause and extra wait
        // after it let late callbacks still land in told, so the tests also see anything reported
        // after the end.
        AppTestSupport.waitUntil(() -> told.contains("failed") || told.contains("saved 1.0.2"));
        Thread.sleep(500);
        AppTestSupport.waitUntil(() -> true);
        return told;
    }

    /** With the folder there only the bundles the server marks isUpload are fetched; without it all are. */
    @Test
    public void updateFetchesWhatTheServerMarksAndSucceedsOnceAfterTheFiles() throws Exception {
        File dir = new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER);
        // A stored version of 1.0.0 with the folder present: the server marks two bundles, so two
        // files are reported (1/2, 2/2) and index.js is not written.
        UtilsCache.getInstance().putString("versionName", "1.0.0");
        assertEquals(List.of("file 1/2", "file 2/2", "saved 1.0.2"), update());
        assertFalse(new File(dir, "index.js").exists());
        assertTrue(bundle("about.js").contains("version: \"1.0.1\"") && bundle("help.js").contains("1.0.2"));

        // Run again right away: no file is reported, only the success.
        assertEquals(List.of("saved 1.0.2"), update());

        for (String name : BUNDLES) {
            new File(dir, name).delete();
        }
        // With the folder gone too, all three bundles are fetched (1/3 to 3/3).
        dir.delete();
        assertEquals(List.of("file 1/3", "file 2/3", "file 3/3", "saved 1.0.2"), update());
        for (String name : BUNDLES) {
            assertTrue(bundle(name).startsWith("// Weex bundle " + name));
        }
    }

    /** Path and public params reach the server; bad bodies and errors come back as retCode "-1". */
    @Test
    public void requestLayerSendsPathAndPublicParamsAndReportsBadAnswers() throws Exception {
        String appId = "splash" + System.nanoTime();
        LoginInitModel.getInstance().setAppId(appId);
        update();
        // The backend log line must show the path with appId, phoneSystems and an empty
        // versionName, the cache having been cleared before the test.
        assertTrue(Files.readAllLines(AppTestSupport.BACKEND_LOG.toPath()).contains(
                "REQ GET backend.example /api/weex/update appId=" + appId + " phoneSystems=2 versionName="));

        List<String> failures = new ArrayList<>();
        List<String> successes = new ArrayList<>();
        // The callback records each result's class and code; UpdatePersenter.class is passed to
        // the call, and the results arrive as UpdateModel.
        XUtilsCall<BaseResult> call = new XUtilsCall<>(new RequestCallback<BaseResult>() {
            public void onRequestSuccess(BaseResult result) {
                successes.add(result.getClass().getSimpleName() + " " + result.getmCode());
            }

            public void onRequestFailure(BaseResult result) {
                failures.add(result.getClass().getSimpleName() + " " + result.getmCode());
            }
        }, UpdatePersenter.class);
        // A body that isn't JSON, an array, a well-formed answer and two transport errors: only
        // the well-formed answer yields code 0, every other case yields -1, and the two lists fix
        // which callback each reaches and in what order.
        call.onSuccess("<html>bad gateway</html>");
        call.onSuccess("[]");
        call.onSuccess("{\"retCode\":\"0\",\"ver\":\"1.0.2\"}");
        call.onError(new IOException("timeout"), false);
        call.onError(new IOException(), false);
        assertEquals(List.of("UpdateModel -1", "UpdateModel -1"), failures);
        assertEquals(List.of("UpdateModel 0", "UpdateModel -1", "UpdateModel -1"), successes);

        // An error answer lets the splash go on and keeps the stored bundle version.
        UtilsCache.getInstance().putString("versionName", "1.0.1");
        // Pointing the library at a missing path makes the update request fail, so the screen is
        // told "failed" and nothing else.
        ObsaDex.getInstance().init(app, "http://backend.example/missing/");
        assertEquals(List.of("failed"), update());
        // The stored version stays at 1.0.1 after the failure.
        assertEquals("1.0.1", UtilsCache.getInstance().getString("versionName"));
    }

    private static String smsCode(String phone) {
        // Any exception from the backend lookup surfaces as an AssertionError.
        try {
            return AppTestSupport.smsCode(phone);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
