/*
 * Detects switches between app foreground and background from activity lifecycle callbacks
 * registered on the Application. init must run before get; it creates the instance and registers
 * it. onActivityStarted and onActivityStopped share a count of started activities and a flag
 * recording whether the last stop was a configuration change. Listeners hear onBecameForeground
 * when the count rises from 0 to 1 and onBecameBackground when it falls to 0, except across such a
 * change. The other lifecycle callbacks do nothing.
 */
package com.valrozo.hls.widget.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听应用前后台切换：按已启动（onStart）的 Activity 计数，0 到 1 为回到前台，1 到 0 为进入后台，
 * 并通知所有 Listener。
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static ForegroundCallbacks instance;

    private int mStartedCount = 0;
    /**
     * Carries the stopping activity's configuration-change state into the next start, so a
     * recreated activity does not count as a switch.
     */
    private boolean isChangingConfigurations = false;
    /**
     * Copy-on-write lets listeners be added while a notification loop is iterating. Duplicates are
     * allowed and are notified once per registration.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * 在 Application.onCreate 中调用一次，注册到该 Application
     */
    public static void init(Application application) {
        // Calling init again creates and registers a further instance; get then returns only the
        // latest one.
        instance = new ForegroundCallbacks();
        application.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * 必须先调用 init
     */
    public static ForegroundCallbacks get() {
        if (instance == null) {
            throw new IllegalStateException("ForegroundCallbacks is not initialised, call init(Application) first");
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Rotation trace: the old activity stops with the flag true and the count drops from 1 to
        // 0, but no background event fires. The new activity starts and the count goes from 0 to
        // 1, but the flag suppresses the foreground event and is then reset.
        mStartedCount++;
        // 旋转等配置变化引起的重建不算切换前后台
        if (mStartedCount == 1 && !isChangingConfigurations) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
        isChangingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Skips stops that have no matching counted start, such as activities started before init
        // registered the callbacks, so the count never goes negative.
        if (mStartedCount > 0) {
            mStartedCount--;
            isChangingConfigurations = activity.isChangingConfigurations();
            if (mStartedCount == 0 && !isChangingConfigurations) {
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
