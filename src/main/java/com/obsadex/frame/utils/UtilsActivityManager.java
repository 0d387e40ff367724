/*
 * Keeps a process-wide list of live activities so they can all be finished together. Screens
 * register through onCreate, and each call also prunes stale entries. finishActivities empties the
 * list and finishes whatever is still alive. Both methods use the list under the instance's lock.
 */
package com.obsadex.frame.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 页面管理，退出时销毁所有页面
 * Activities are held weakly, and finished or collected ones are dropped whenever a new one is
 * tracked.
 */
public class UtilsActivityManager {
    private static UtilsActivityManager instance;
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized UtilsActivityManager instance() {
        if (instance == null) {
            instance = new UtilsActivityManager();
        }
        return instance;
    }

    public synchronized void onCreate(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity tracked = iterator.next().get();
            // Dropping the same instance before adding it again keeps it listed once, even if
            // onCreate runs twice for one activity.
            if (tracked == null || tracked.isFinishing() || tracked == activity) {
                iterator.remove();
            }
        }
        if (activity != null) {
            activities.add(new WeakReference<>(activity));
        }
    }

    /**
     * 关闭所有记录的页面
     */
    public void finishActivities() {
        List<WeakReference<Activity>> copy;
        // The list is copied and cleared under the lock, and finish() runs outside it, so the list
        // is already empty while the activities close.
        synchronized (this) {
            copy = new ArrayList<>(activities);
            activities.clear();
        }
        for (WeakReference<Activity> reference : copy) {
            Activity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
