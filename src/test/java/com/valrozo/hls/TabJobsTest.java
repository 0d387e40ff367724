/*
 * Drives the launcher into the tab screen under Robolectric and checks the bottom bar, tab
 * switching, the hidden scanner shortcut, the double-back exit and the update prompt against a
 * backend started once for the class. Each test goes through start, which clears or keeps the
 * cached tab icon files, sets the consent flags in UtilsCache and runs the launcher to get its
 * intent for TabActivity. launch then drives the lifecycle and waits until all three tab icons are
 * drawn. The helpers read the bar back: icon samples an icon's centre pixel, assertBar checks each
 * tab's text colour and icon, and shown finds the fragment that is not hidden.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsString;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.WelcomeGuideActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.WeChatCaptureActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * J7 main tabs and J9 app update, from the launcher after privacy consent. Method names stay short:
 * Robolectric names its data folder after the test, and xUtils' download lock name (a weak hash of
 * the save path) makes every tab icon's lock collide once that path gets long.
 */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest {
    /**
     * Base URL of the tab icon images; faults joins it with icon file names and passes the result
     * through keyToHashKey to find each icon's cache file in the tab icon folder.
     */
    private static final String CDN = "https://cdn.demoshop.example/app/";
    /**
     * Expected centre-pixel ARGB colours of each tab icon, selected and unselected; assertBar
     * compares them with icon() as hex strings so a mismatch prints readably.
     */
    private static final int HOME = 0xffe53935, HOME_OFF = 0xff9e9e9e, INS = 0xff1e88e5, INS_OFF = 0xff8d8d8d,
            MY_OFF = 0xff7c7c7c;

    /**
     * Started once before any test; the icon waits in launch and the update dialog in j9 depend on
     * what it answers.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** The launcher after consent opens TabActivity, once its tab icons are drawn. */
    private static TabActivity launch(boolean freshInstall) throws Exception {
        return launch(freshInstall, false);
    }

    /** inBackground: the user leaves the app (its state saved) before the tab icons arrive. */
    private static TabActivity launch(boolean freshInstall, boolean inBackground) throws Exception {
        ActivityController<TabActivity> started = start(freshInstall);
        // The background path runs only create and start, then saves state and stops, so the icons
        // arrive after onStop; the normal path runs setup, which adds postCreate, resume and
        // visible.
        TabActivity tabs = inBackground ? started.create().start().saveInstanceState(new Bundle()).stop().get() : started.setup().get();
        // A tab without a drawn bitmap reads as 0 from icon(), so this blocks until each of the
        // three tabs has one.
        AppTestSupport.waitUntil(() -> icon(bar(tabs), 0) != 0 && icon(bar(tabs), 1) != 0 && icon(bar(tabs), 2) != 0);
        return tabs;
    }

    /** The launcher after consent opens TabActivity (not yet created); freshInstall: no cached tab icons. */
    private static ActivityController<TabActivity> start(boolean freshInstall) throws Exception {
        // Deleting the cached icon files makes the tab screen fetch them again; a missing folder
        // gives listFiles null, which is treated as empty.
        if (freshInstall) {
            File[] icons = new File(DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON).listFiles();
            for (File icon : icons == null ? new File[0] : icons) {
                icon.delete();
            }
        }
        // With both flags set, the launcher's next started activity must be TabActivity, which the
        // assert below checks.
        UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
        UtilsCache.getInstance().putBoolean("is_allow_privacy", true);
        Robolectric.buildActivity(WelcomeGuideActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // Built from the launcher's own intent but not yet created, so each caller chooses how far
        // to drive the lifecycle.
        return Robolectric.buildActivity(TabActivity.class, next);
    }

    private static TabLayout bar(TabActivity tabs) {
        return tabs.findViewById(R.id.bottom_tab_layout);
    }

    /** The colour of the tab's icon as drawn, 0 when it has none. */
    private static int icon(TabLayout bar, int i) {
        // Assumes every tab has a custom view holding this image id and a BitmapDrawable; sampling
        // only the centre pixel lets a solid-colour icon identify which image was drawn.
        ImageView view = bar.getTabAt(i).getCustomView().findViewById(R.id.tab_content_image);
        Bitmap bitmap = view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertBar(TabLayout bar, int selected, int... icons) {
        for (int i = 0; i < icons.length; i++) {
            TextView name = bar.getTabAt(i).getCustomView().findViewById(R.id.tab_content_text);
            // The selected tab's text must use the select colour and every other tab the plain
            // one; only as many tabs as icons passed are checked.
            int colour = bar.getContext().getColor(i == selected ? R.color.color_tab_select : R.color.color_tab);
            assertEquals("tab " + i + " text", colour, name.getCurrentTextColor());
            assertEquals("tab " + i + " icon", Integer.toHexString(icons[i]), Integer.toHexString(icon(bar, i)));
        }
    }

    /**
     * Returns the first non-hidden fragment in fragment manager order, or null; j7 relies on the
     * tab screen hiding the other tabs' fragments rather than removing them.
     */
    private static Fragment shown(TabActivity tabs) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static void tap(TabLayout bar, int i, int times) {
        for (int n = 0; n < times; n++) {
            // Each click is followed by draining the main looper so the selection or reselection
            // callback has run before the next tap.
            bar.getTabAt(i).view.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pops only the next started intent; returns null when none is queued or it has no component.
     */
    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private static String loadedUrl(Fragment web) {
        View x5 = web.getView().findViewById(R.id.order_webview);
        // The layout holds the SDK's wrapper web view; its getView gives the platform WebView,
        // whose shadow records the last URL loaded.
        return shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView()).getLastLoadedUrl();
    }

    @Test
    public void j7() throws Exception {
        TabActivity tabs = launch(true);
        TabLayout bar = bar(tabs);
        // The bar has three tabs, the second titled 创意, and starts with tab 0 selected.
        assertEquals(3, bar.getTabCount());
        assertEquals("创意", ((TextView) bar.getTabAt(1).getCustomView().findViewById(R.id.tab_content_text)).getText());
        assertBar(bar, 0, HOME, INS_OFF, MY_OFF);
        Fragment home = shown(tabs);

        // Switching to tab 1 flips both text colours and icons, and shows a different fragment
        // whose web view has loaded the creative page.
        tap(bar, 1, 1);
        assertBar(bar, 1, HOME_OFF, INS, MY_OFF);
        Fragment creative = shown(tabs);
        assertNotSame(home, creative);
        assertTrue(loadedUrl(creative).startsWith("https://www.demoshop.example/app/home/creative"));
        // Going back shows the very same home fragment, and only two fragments exist after
        // visiting two tabs, so tab fragments are created on first visit and then reused.
        tap(bar, 0, 1);
        assertSame(home, shown(tabs));
        assertEquals(2, tabs.getSupportFragmentManager().getFragments().size());

        // Drops the start queued by the launch; then ten taps on the already selected home tab
        // start nothing, while the eleventh opens WeChatCaptureActivity.
        nextStarted();
        tap(bar, 0, 10);
        assertNull(nextStarted());
        tap(bar, 0, 1);
        assertEquals(WeChatCaptureActivity.class.getName(), nextStarted());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the press-again toast and leaves the activity open; the
        // second makes exitStatus report status 0 and the activity finishes.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        assertEquals(0, AppTestSupport.exitStatus(() -> tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void j9() throws Exception {
        long served = apkRequests();
        launch(false);
        // Waits for a dialog that has the message view, so another dialog shown first is not taken
        // for the update prompt; the prompt offers both a confirm and a cancel button.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_nomal_message_text) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("Version 1.0.6 is available.",
                ((TextView) update.findViewById(R.id.dialog_nomal_message_text)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.dialog_nomal_negative_button).getVisibility());

        // Confirming closes the prompt and opens a progress dialog, which stays up until the
        // download ends.
        update.findViewById(R.id.dialog_nomal_positive_button).performClick();
        assertFalse(update.isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppTestSupport.waitUntil(() -> !progress.isShowing());

        // After the download no update.apk remains in the app folder, and the loop drains every
        // queued start to check that none was a package-install intent.
        assertFalse(new File(DownLoadFileUtils.SDCARD_MADER + "update.apk").exists());
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i), "application/vnd.android.package-archive".equals(i.getType()));
        }
    }

    private static long apkRequests() throws Exception {
        // Counts the backend log lines for GET requests under the download path, one line per
        // request.
        return Files.readAllLines(AppTestSupport.BACKEND_LOG.toPath()).stream()
                .filter(l -> l.startsWith("REQ GET cdn.demoshop.example /app/download/")).count();
    }

    /** Fault: without cached icons the bar is shown once they are in, the loading dialog up till then. */
    @Test
    public void freshInstallShowsTheBarOnceItsIconsAreIn() throws Exception {
        // Only create has run, so the loading ProgressDialog must already be up; the loop keeps
        // the last ProgressDialog among all dialogs shown.
        ActivityController<TabActivity> tabs = start(true).create();
        Dialog loading = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            loading = d instanceof ProgressDialog ? d : loading;
        }
        assertTrue(loading.isShowing());
        Dialog shown = loading;
        // The rest of the lifecycle is driven by hand; the loading dialog must close once the
        // icons are in, leaving home selected.
        tabs.start().postCreate(null).resume().visible();
        AppTestSupport.waitUntil(() -> !shown.isShowing());
        assertBar(bar(tabs.get()), 0, HOME, INS_OFF, MY_OFF);
    }

    /**
     * Faults: the scanner egg counts only the user's taps; the icon cache keeps hits and fetches misses;
     * icons that arrive in the background still rebuild the bar.
     */
    @Test
    public void faults() throws Exception {
        TabActivity tabs = launch(true);
        TabLayout bar = bar(tabs);
        nextStarted();
        // Five reselections of home, then a switch away and back, must not carry their count into
        // the run of eleven below.
        tap(bar, 0, 5);
        tap(bar, 1, 2);   // reselecting another tab resets the count
        tap(bar, 0, 11);  // a selection, then 10 reselections
        assertNull(nextStarted());
        tap(bar, 0, 1);
        assertEquals(WeChatCaptureActivity.class.getName(), nextStarted());
        tap(bar, 0, 10);  // the count starts again after the scanner opened
        assertNull(nextStarted());

        // A cached icon is not fetched again; a missing one (of a later tab) is.
        File dir = new File(DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON);
        // Overwrites the cached home icon with the ins icon file and deletes the my icon: the
        // relaunch showing the ins colour on home proves the cache file was used, and the my
        // colour returning proves the missing file was fetched.
        Files.copy(new File(dir, UtilsString.keyToHashKey(CDN + "ins@3x.png")).toPath(),
                new File(dir, UtilsString.keyToHashKey(CDN + "active_home@3x.png")).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(new File(dir, UtilsString.keyToHashKey(CDN + "my@3x.png")).delete());
        TabActivity again = launch(false);
        assertBar(bar(again), 0, INS_OFF, INS_OFF, MY_OFF);

        // Icons that arrive while the app is in the background still rebuild the bar.
        assertBar(bar(launch(true, true)), 0, HOME, INS_OFF, MY_OFF);
    }
}
