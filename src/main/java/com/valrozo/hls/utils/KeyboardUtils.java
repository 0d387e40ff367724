/*
 * Hides the soft keyboard for one view or, when none is given, for whichever view has focus. It
 * does nothing when the activity, the target view or the input manager is null.
 */
package com.valrozo.hls.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public class KeyboardUtils {

    /**
     * 隐藏软键盘；view为null时用当前获得焦点的view
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token to hide against, so the method returns
        // silently.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hides the keyboard whether it was opened implicitly or explicitly.
            manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }
}
