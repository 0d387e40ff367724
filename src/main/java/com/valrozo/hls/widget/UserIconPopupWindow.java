/*
 * Bottom popup for changing the avatar, built entirely in code as a vertical white list of three
 * text rows. The constructor creates the rows through addItem, which registers the window itself
 * as their click listener. onClick then either dismisses the window (the cancel row) or reports
 * the choice to the OnClick listener set with setOnClick. Choosing camera or album does not close
 * the window, so the listener decides when to dismiss it.
 */
package com.valrozo.hls.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 修改头像的选择窗口：拍照（id 1）、从相册选择（id 2）、取消（关闭窗口）。
 * 内容在代码中创建，不需要布局文件。
 */
public class UserIconPopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Ids passed to OnClick.onCLick: 1 for the camera row and 2 for the album row.
     */
    private static final int ID_CAMERA = 1;
    private static final int ID_ALBUM = 2;

    private Activity activity;
    private TextView camera;
    private TextView album;
    private TextView cancle;

    /**
     * Receives only camera or album choices; cancel never reaches it.
     */
    public interface OnClick {
        void onCLick(int id);
    }

    private OnClick mListener;

    public void setOnClick(OnClick listener) {
        this.mListener = listener;
    }

    public UserIconPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;

        LinearLayout contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.WHITE);
        camera = addItem(contentView, "拍照");
        album = addItem(contentView, "从相册选择");
        cancle = addItem(contentView, "取消");

        setContentView(contentView);
        // 设置弹出窗体的宽
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusable and outside-touchable lets a tap outside
        // the popup or the back key dismiss it; the drawable is fully transparent, so only the
        // white content shows.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Creates one centred 16sp row and appends it to parent at full width and a fixed height,
     * routing its clicks to onClick. The returned view is kept so that onClick can tell the rows
     * apart by identity.
     */
    private TextView addItem(LinearLayout parent, String text) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(Color.parseColor("#333333"));
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 50dp in pixels, truncated to int; a density of 3.0 gives 150 px.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        parent.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        item.setOnClickListener(this);
        return item;
    }

    @Override
    public void onClick(View v) {
        // Rows are compared by reference, and any view other than cancel and camera is treated as
        // the album row; this holds because only the three rows are registered. With no listener
        // set, camera and album taps do nothing.
        if (v == cancle) {
            dismiss();
        } else if (mListener != null) {
            mListener.onCLick(v == camera ? ID_CAMERA : ID_ALBUM);
        }
    }
}
