/*
 * Base for the app's layout-backed dialogs. It builds an AppCompatDialog with a theme read from
 * the context, no title bar, the given layout as content, and a transparent window of the
 * requested size and gravity. The shorter constructors default to wrap-content width and height
 * and centre gravity.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import com.valrozo.hls.R;

public class BaseDialog extends AppCompatDialog {
    public BaseDialog(Context context, int layoutId) {
        this(context, layoutId, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BaseDialog(Context context, int layoutId, int width, int height) {
        this(context, layoutId, width, height, Gravity.CENTER);
    }

    public BaseDialog(Context context, int layoutId, int width, int height, int gravity) {
        super(context, BaseDialog.getTheme(context));
        // Must come before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        lp.width = width; // 宽度
        lp.height = height; // 高度
        lp.gravity = gravity;
        dialogWindow.setAttributes(lp);
        // By default an outside tap doesn't close the dialog but the back key does. Subclasses
        // such as AdImageDialog change this after calling super.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    private static int getTheme(Context context) {
        Resources.Theme currentTheme = context.getTheme();
        if (currentTheme != null) {
            TypedArray typedArray = currentTheme.obtainStyledAttributes(R.styleable.AppDialog);
            if (typedArray != null) {
                // Returns 0 when the context theme doesn't set appDialogTheme. Dialog_Standard is
                // used only when the context has no theme or no styled array is obtained.
                int theme = typedArray.getResourceId(R.styleable.AppDialog_appDialogTheme, 0);
                typedArray.recycle();
                return theme;
            }
        }
        return R.style.Dialog_Standard;
    }
}
