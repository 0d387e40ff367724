/*
 * Walks the app from its launcher guide through up to six screens, printing each one's class name
 * and visible texts, with storage granted and the test backend started. After printing, a guide
 * screen is moved to its last page and its pages are tapped; the loop then polls for the next
 * started activity, skips intents with no component, and builds the named activity with that
 * intent for the next round.
 */
package com.valrozo.hls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valrozo.hls.view.WelcomeGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: launches the app from its launcher activity, as a user opens it,
 * and prints each screen it reaches (activity and visible texts). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppTestSupport.startBackend();
        // The user allows storage, as the guide and the splash ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Activity activity = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        // Stops after six screens or when no screen was started within the polling below.
        for (int screen = 0; screen < 6 && activity != null; screen++) {
            AppTestSupport.waitUntil(() -> true);
            print(activity);
            View guide = activity.findViewById(R.id.guide_vp);
            if (guide instanceof ViewPager) {
                // The user swipes to the last guide page and taps it.
                ViewPager pager = (ViewPager) guide;
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                AppTestSupport.waitUntil(() -> true);
                for (int i = 0; i < pager.getChildCount(); i++) {
                    // Every child is clicked, not only the page on screen.
                    pager.getChildAt(i).performClick();
                }
            }
            Intent next = null;
            // Up to 200 polls, each advancing the main looper by 100 ms and sleeping 20 ms, so
            // about 20 seconds of looper time before giving up.
            for (int wait = 0; wait < 200 && next == null; wait++) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    next = null; // a system screen, such as the permission request
                } else if (next == null) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
            }
            // The class is loaded by name from the intent's component, so any activity of the app
            // can be the next screen.
            activity = next == null ? null : Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible views and everything under them are left out; TextViews with empty text add
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
