/*
 * Shows a bottom popup where the user sets four display options: speed in characters per minute,
 * font size, delay in seconds, and mirroring. The options are set with three seek bars and a
 * switch. The constructor inflates the layout, fills in defaults and moves each bar to match them.
 * Each bar stores its value with a fixed offset subtracted, and onProgressChanged adds that offset
 * back. It then refreshes the bar's label and passes the new value to the OnSettingChange
 * listener, if one is registered. The mirror switch reports straight to that listener.
 */
package com.valrozo.hls.widget.settingView;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valrozo.hls.R;

import java.util.Map;

public class PIPSettingWindow extends PopupWindow implements
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    private Map<String, String>  data;
    private View contentView;
    private View view;
    private Activity activity;
    private OnSettingChange mListener;
    private TextView textSpeed;
    private TextView textFontSize;
    private TextView textDelay;
    private Integer nSpeed;     // 每分钟多少字
    private Integer nFontSize;  // 文本显示字号
    private Integer nDelay;     // 文本显示时延
    private Boolean bMirror;    // 镜像显示
    private SeekBar skSpeed;
    private SeekBar skFontSize;
    private SeekBar skDelay;
    private Switch  swMirror;

    public PIPSettingWindow(final Activity activity, View view, Map<String, String> data) {
        super(activity.getApplicationContext());
        this.activity = activity;
        this.view = view;
        this.data = data;
        // Defaults shown before any user input. Each one is also turned into its bar's starting
        // progress below.
        nSpeed = 400;
        nFontSize = 40;
        nDelay = 3;
        bMirror = false;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflator.inflate(R.layout.pip_setting_window, null);

        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        setFocusable(true);
        setOutsideTouchable(true);

        textSpeed = (TextView)contentView.findViewById(R.id.textViewPIPSpeed);
        textFontSize = (TextView)contentView.findViewById(R.id.textViewPIPFontSize);
        textDelay = (TextView)contentView.findViewById(R.id.textViewPIPDelay);
        // The labels are written directly here because the setProgress calls below may not change
        // the bar, and then they would not refresh them.
        textSpeed.setText(nSpeed + " 字/分");
        textFontSize.setText(nFontSize + " 号");
        textDelay.setText(nDelay + " 秒");

        skSpeed = (SeekBar)contentView.findViewById(R.id.seekBarPIP1);
        skFontSize = (SeekBar)contentView.findViewById(R.id.seekBarPIP2);
        skDelay = (SeekBar)contentView.findViewById(R.id.seekBarPIP3);
        skSpeed.setOnSeekBarChangeListener(this);
        // A bar stores speed minus 50, so the default 400 becomes progress 350. The listener is
        // attached first, so any callback this triggers runs while mListener is still null and is
        // not forwarded.
        skSpeed.setProgress(nSpeed - 50);
        skFontSize.setOnSeekBarChangeListener(this);
        // A bar stores font size minus 20, so the default 40 becomes progress 20.
        skFontSize.setProgress(nFontSize - 20);
        skDelay.setOnSeekBarChangeListener(this);
        // Delay is stored with no offset, so progress equals seconds.
        skDelay.setProgress(nDelay);

        swMirror = (Switch)contentView.findViewById(R.id.switchPIP);
        // The checked state is set before the listener is attached, so the default does not
        // trigger onCheckedChanged.
        swMirror.setChecked(bMirror);
        swMirror.setOnCheckedChangeListener(this);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setContentView(contentView);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.bottom_popup_animation);
        this.update();
    }

    public interface OnSettingChange {
        void onSettingChangeSpeed(Integer nc);
        void onSettingChangeFontSize(Integer nc);
        void onSettingChangeDelay(Integer nc);
        void onSettingChangeMirror(Boolean nc);
        void onSettingCancel();
    }

    /**
     * Setting this after construction means only changes made after that point are reported.
     */
    public void setOnSettingChange(OnSettingChange con) {
        mListener = con;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Bars are matched by reference. fromUser is ignored, so changes made by code are reported
        // the same way as drags.
        if (bar == skSpeed) {
            // Adds the offset back, so progress 0 gives 50 and progress 350 gives 400.
            nSpeed = progress + 50;
            textSpeed.setText(nSpeed + " 字/分");

            if (mListener != null) {
                mListener.onSettingChangeSpeed(nSpeed);
            }
        }
        else if (bar == skFontSize) {
            // Progress 20 gives font size 40.
            nFontSize = progress + 20;
            textFontSize.setText(nFontSize + " 号");

            if (mListener != null) {
                mListener.onSettingChangeFontSize(nFontSize);
            }
        }
        else if (bar == skDelay) {
            nDelay = progress;
            textDelay.setText(nDelay + "秒");

            if (mListener != null) {
                mListener.onSettingChangeDelay(nDelay);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the current mirror state and reports it on every toggle.
        bMirror = isChecked;
        mListener.onSettingChangeMirror(bMirror);
    }
}
