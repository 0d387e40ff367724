/*
 * Drives three activities under Robolectric: the QR scanner fed with generated frames, the image
 * viewer opened on a list with a start index, and the teleprompter. For the teleprompter it
 * exercises the settings popup, play, pause, rewind, rotation, the close dialog and
 * picture-in-picture broadcast controls. For teleprompter tests the RxJava computation scheduler
 * is replaced by a TestScheduler kept in ticks, so scrolling time moves only when a test calls
 * advanceTimeBy, while io and main-thread work run at once on the trampoline. resetRx removes
 * these global hooks after each test so they do not reach other tests.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valrozo.hls.view.activity.ImageScaleActivity;
import com.valrozo.hls.view.activity.TeleprompterActivity;
import com.valrozo.hls.view.activity.WeChatCaptureActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;

import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** J25 (scanner), J26 (image viewer), J27 (teleprompter). */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetRx() {
        // The handlers set in teleprompter(...) are static and process-wide, so they must be
        // cleared after every test, including failing ones.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** A camera frame showing a QR code with this text, black on white. */
    private static Bitmap frame(String text) throws Exception {
        // Each set module becomes a black pixel and every other pixel white, giving a plain 300 by
        // 300 frame.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    private Intent scan(WeChatCaptureActivity scanner, String text) throws Exception {
        // The frame goes straight to onPreviewFrame in place of a camera; getNextStartedActivity
        // returns and removes the oldest recorded intent, or null when none was started.
        scanner.onPreviewFrame(frame(text));
        AppTestSupport.waitUntil(() -> true);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scannerOpensWeexOrWebPagesAndKeepsScanning() throws Exception {
        WeChatCaptureActivity scanner = Robolectric.buildActivity(WeChatCaptureActivity.class,
                new Intent(app, WeChatCaptureActivity.class)).setup().get();
        // A script address opens WeexActivity with the full address as its path, and the scan
        // plays a tone that ShadowToneGenerator records.
        Intent weex = scan(scanner, "https://static.example/weex/index.js");
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("https://static.example/weex/index.js", weex.getStringExtra("path"));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // An address whose query carries tpl=wx also opens WeexActivity.
        assertEquals(WeexActivity.class.getName(),
                scan(scanner, "https://www.shop.example/page?tpl=wx").getComponent().getClassName());
        Intent web = scan(scanner, "https://www.shop.example/p/7");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.shop.example/p/7", web.getStringExtra("path"));
        // A host name without a dot is still a web address.
        assertEquals(WebViewActivity.class.getName(),
                scan(scanner, "http://intranet/board").getComponent().getClassName());
    }

    @Test
    public void imageViewerCountsPagesFromTheIndexAndCloses() {
        Intent it = new Intent(app, ImageScaleActivity.class);
        // Three images with start index 1: the pager begins on item 1 and the counter, which is
        // one-based, reads 2/3.
        it.putStringArrayListExtra("images", new ArrayList<>(Arrays.asList(
                "https://cdn.demoshop.example/app/home@3x.png", "https://cdn.demoshop.example/app/ins@3x.png",
                "https://cdn.demoshop.example/app/my@3x.png")));
        it.putExtra("index", 1);
        ImageScaleActivity viewer = Robolectric.buildActivity(ImageScaleActivity.class, it).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        TextView counter = viewer.findViewById(R.id.image_scale_count);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", counter.getText().toString());
        // Moving to item 2 must update the counter to 3/3.
        pager.setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());
        // A click on the shown page closes the viewer.
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }

    /**
     * Set again by every teleprompter(...) call; tele is kept so a test can drive the lifecycle
     * after setup.
     */
    private TestScheduler ticks;
    private ActivityController<TeleprompterActivity> tele;

    /** The teleprompter as the web page's openNative opens it, with the clock under the test's control. */
    private TeleprompterActivity teleprompter(String script) {
        return teleprompter(script, false);
    }

    private TeleprompterActivity teleprompter(String script, boolean pip) {
        ticks = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> ticks);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        Intent it = new Intent(app, TeleprompterActivity.class);
        it.putExtra("path", "Teleprompter");
        it.putExtra("scripts", script);
        it.putExtra("bPIP", pip);
        // setup creates, starts and resumes the activity; idling the main looper then runs work it
        // posted, such as layout.
        tele = Robolectric.buildActivity(TeleprompterActivity.class, it).setup();
        TeleprompterActivity t = tele.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return t;
    }

    private static String lines(int n) {
        StringBuilder b = new StringBuilder();
        // lines(2) gives "第0行\n第1行\n", each line ending in a newline.
        for (int i = 0; i < n; i++) b.append("第").append(i).append("行\n");
        return b.toString();
    }

    @Test
    public void teleprompterPlaysPausesRewindsTurnsAndAsksBeforeClosing() {
        String script = lines(40);
        TeleprompterActivity t = teleprompter(script);
        TextView text = t.findViewById(R.id.textViewTelep);
        ScrollView scroll = t.findViewById(R.id.scrollViewTelep);
        // The view must show the script text exactly as passed in the scripts extra.
        assertEquals(script, text.getText().toString());

        t.findViewById(R.id.btnSetting).performClick();
        PopupWindow settings = shadowOf(app).getLatestPopupWindow();
        assertTrue(settings.isShowing());
        ((SeekBar) settings.getContentView().findViewById(R.id.seekBarPIP2)).setProgress(10);
        // Progress 10 on the second bar must give a 30 sp text size, checked in pixels through
        // scaledDensity with half a pixel of tolerance.
        assertEquals(30f * t.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.5f);
        ((SeekBar) settings.getContentView().findViewById(R.id.seekBarPIP1)).setProgress(950);
        assertEquals("1000 字/分", ((TextView) settings.getContentView().findViewById(R.id.textViewPIPSpeed)).getText().toString());
        ((SeekBar) settings.getContentView().findViewById(R.id.seekBarPIP3)).setProgress(2);
        settings.dismiss();

        // Play holds the text still for the 2 s delay, then scrolls.
        t.findViewById(R.id.btnPlay).performClick();
        // At 1.9 seconds the text has not moved; 2 seconds later, at 3.9 seconds, it must have
        // scrolled.
        ticks.advanceTimeBy(1900, TimeUnit.MILLISECONDS);
        assertEquals(0, scroll.getScrollY());
        ticks.advanceTimeBy(2, TimeUnit.SECONDS);
        int played = scroll.getScrollY();
        assertTrue(played > 0);
        // A second click on play pauses, so two more seconds leave the position unchanged.
        t.findViewById(R.id.btnPlay).performClick();
        ticks.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals(played, scroll.getScrollY());
        // Refresh rewinds to the top.
        t.findViewById(R.id.btnRefresh).performClick();
        assertEquals(0, scroll.getScrollY());

        t.findViewById(R.id.btnLand).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, t.getRequestedOrientation());
        // The same button toggles landscape and back to portrait.
        t.findViewById(R.id.btnLand).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, t.getRequestedOrientation());

        t.findViewById(R.id.btnClose).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Close asks first; the activity finishes only after the positive button.
        assertFalse(t.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(t.isFinishing());
    }

    @Test
    public void teleprompterClosedWhileScrollingStopsScrolling() {
        TeleprompterActivity t = teleprompter(lines(40));
        ScrollView scroll = t.findViewById(R.id.scrollViewTelep);
        t.findViewById(R.id.btnPlay).performClick();
        // After 4 seconds, past the default 3-second delay, scrolling is under way before the
        // activity is destroyed.
        ticks.advanceTimeBy(4, TimeUnit.SECONDS);
        t.finish();
        tele.pause().stop().destroy();
        int closed = scroll.getScrollY();
        ticks.advanceTimeBy(2, TimeUnit.SECONDS);
        // Further ticks after destroy must not move the text.
        assertEquals(closed, scroll.getScrollY());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void teleprompterTakesAsLongAsTheScriptAtTheChosenSpeed() {
        // 26 characters at 400 characters a minute last 3.9 s: 97.5 ticks of 40 ms, after the
        // default 3 s delay.
        TeleprompterActivity t = teleprompter("一二三四五\n一二三四五\n一二三四五\n一二三四五\n一二");
        ScrollView scroll = t.findViewById(R.id.scrollViewTelep);
        // end is the container height less 100 pixels and the tempView height; the assertion
        // treats it as the full scroll distance.
        int end = t.findViewById(R.id.containerTele).getHeight() - 100 - t.findViewById(R.id.tempView).getHeight();
        t.findViewById(R.id.btnPlay).performClick();
        // 3000 ms of delay plus 74 ticks of 40 ms is 5960 ms; the expected position is 75/97.5 of
        // end within 3 pixels, e.g. 1500 for an end of 1950.
        ticks.advanceTimeBy(3000 + 74 * 40, TimeUnit.MILLISECONDS);
        assertEquals(end * 75 / 97.5, scroll.getScrollY(), 3);
    }

    @Test
    public void teleprompterInPictureInPictureObeysItsPlayAndPauseActions() {
        // Declaring the feature lets the activity started with bPIP true enter picture-in-picture
        // mode.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        TeleprompterActivity t = teleprompter(lines(40), true);
        assertTrue(t.isInPictureInPictureMode());
        // The mode-change callback is called directly, so whatever the activity does on entering
        // the mode has run before the broadcasts.
        t.onPictureInPictureModeChanged(true, t.getResources().getConfiguration());
        ScrollView scroll = t.findViewById(R.id.scrollViewTelep);
        // A media_control broadcast with control_type 1 must start scrolling, and one with
        // control_type 2 must pause it; idling the main looper delivers each broadcast.
        app.sendBroadcast(new Intent("media_control").setPackage(app.getPackageName()).putExtra("control_type", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ticks.advanceTimeBy(4, TimeUnit.SECONDS);
        int played = scroll.getScrollY();
        assertTrue(played > 0);
        app.sendBroadcast(new Intent("media_control").setPackage(app.getPackageName()).putExtra("control_type", 2));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ticks.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals(played, scroll.getScrollY());
    }
}
