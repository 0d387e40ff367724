/*
 * Covers the app start, the first-run guide and the privacy gate under Robolectric, each test
 * beginning from a cleared cache. launch() builds the guide, asserts it finishes at once and
 * returns where it redirected, which depends on the is_first_enter_page and is_allow_privacy flags
 * in the cache. The guide test answers the storage request by calling onRequestPermissionsResult
 * directly, checks the bundle copy and the page dots, and taps the last page. The privacy tests
 * then accept or decline, checking X5 start-up through its data folder and the exit status of each
 * exit path.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.utils.UtilsCache;
import com.taobao.weex.WXSDKEngine;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.EnterActivity;
import com.valrozo.hls.view.PrivacyActivity;
import com.valrozo.hls.view.WelcomeGuideActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.weex.WeexImageAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1 app start, J2 first-run guide, J3 privacy gate. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The X5 core leaves its folder in the app's data once initialised. */
    private boolean x5Started() {
        // Either folder name counts as started.
        return new File(app.getDataDir(), "app_tbs_64").exists() || new File(app.getDataDir(), "app_tbs").exists();
    }

    /** Each test is a fresh install: the cache object outlives Robolectric's per-test app. */
    @Before
    public void freshInstall() {
        UtilsCache.getInstance().clear();
    }

    private Intent launch() {
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        assertTrue("a redirecting launch leaves no empty guide behind", guide.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void j1_appStartReadiesTheLibrariesButNotX5BeforeConsent() {
        // Application start has already run: the library holds this app and the backend base URL.
        assertSame(app, ObsaDex.getInstance().context);
        assertEquals("http://backend.example/", ObsaDex.getInstance().url);
        assertTrue(WXSDKEngine.getIWXImgLoaderAdapter() instanceof WeexImageAdapter);
        assertNotNull(WXSDKEngine.getModuleClass("bindingx"));
        List<IssueKey> told = new ArrayList<>();
        // Building the guide must notify BACK_REFRESH_PAY observers exactly once.
        DataChangeNotification.getInstance().addObserver(IssueKey.BACK_REFRESH_PAY, (key, obj) -> told.add(key));
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        assertEquals(1, told.size());
        // X5 must not start before consent.
        assertFalse(x5Started());
    }

    @Test
    public void j2_firstRunGuideCopiesTheBundlesAndEndsOnTheSplash() throws Exception {
        File copied = new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER, "index.js");
        // Deleted first so the copy can only come from this run.
        copied.delete();
        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        ViewGroup dots = guide.findViewById(R.id.guide_ll_point);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());

        ShadowActivity.PermissionsRequest asked = shadowOf(guide).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Nothing is copied while the storage request is still unanswered.
        assertFalse(copied.exists());
        // The system's part: the user grants what was asked.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Called directly with every result granted; the copied index.js must then match the
        // asset's text.
        guide.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        try (InputStream asset = app.getAssets().open("weexFile/index.js")) {
            assertEquals(new String(asset.readAllBytes()), new String(Files.readAllBytes(copied.toPath())));
        }

        // The current dot shows on every page's picture.
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            AppTestSupport.waitUntil(() -> true);
            Bitmap picture = ((BitmapDrawable) shownPage(pager).getBackground()).getBitmap();
            int dot = ((GradientDrawable) dots.getChildAt(page).getBackground()).getColor().getDefaultColor();
            // Sampled at the middle of the picture's bottom row and compared with the current
            // dot's colour.
            assertNotEquals(dot, picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 1));
        }
        // After the loop the last page is current: dot 4 uses the selected drawable and dot 0 the
        // unselected one.
        assertEquals(R.drawable.welcome_circle_dafult_selector,
                shadowOf(dots.getChildAt(4).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.welcome_circle_dafult_no_selector,
                shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        shownPage(pager).performClick();
        // Tapping the last page stores that the guide was seen, starts the splash and finishes the
        // guide.
        assertFalse(UtilsCache.getInstance().getBoolean("is_first_enter_page", true));
        assertEquals(EnterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // A later launch skips the guide.
        assertEquals(PrivacyActivity.class.getName(), launch().getComponent().getClassName());
    }

    private static View shownPage(ViewPager pager) {
        // The page on screen is the child whose left edge equals the pager's scroll position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void j3_consentOpensTheTabsStartsX5AndLaterLaunchesGoStraightThere() {
        // Guide already seen, so launch goes to the privacy screen.
        UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
        Intent toPrivacy = launch();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        privacy.findViewById(R.id.button_privacy).performClick();
        assertTrue(UtilsCache.getInstance().getBoolean("is_allow_privacy", false));
        assertTrue(x5Started());
        assertEquals(TabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With consent stored, launch goes straight to the tabs.
        assertEquals(TabActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Decline asks first ("think again" stays), then exits; back exits only when pressed twice. */
    @Test
    public void j3_declineAndDoubleBackExit() {
        UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, launch()).setup().get();
        privacy.findViewById(R.id.button_privacy2).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("如您不同意隐私政策和用户协议"));
        // The negative button closes the dialog and keeps the privacy screen; the positive one
        // exits with status 0.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(privacy.isFinishing());
        assertEquals(0, AppTestSupport.exitStatus(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertTrue(privacy.isFinishing());

        PrivacyActivity again = Robolectric.buildActivity(PrivacyActivity.class, launch()).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back returns true, only shows a toast and keeps the screen; the second exits
        // with status 0.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(0, AppTestSupport.exitStatus(() -> again.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(again.isFinishing());
    }
}
