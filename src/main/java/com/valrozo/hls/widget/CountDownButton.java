/*
 * A verification-code button that counts down from 60 seconds on a main-thread Handler, one tick a
 * second. While it counts, clicks are refused both through clickable and in performClick.
 */
package com.valrozo.hls.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码的倒计时按钮。startCountDown 后每秒显示剩余秒数（如 "60s"），倒计时期间不响应点击，
 * 结束或 cancelCountDown 后恢复原来的文字。
 */
public class CountDownButton extends Button {
    private static final int COUNT_DOWN_SECONDS = 60;

    /**
     * Bound to the main looper so the ticks can call setText safely.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private CharSequence mOriginalText;
    private int mSeconds;
    private boolean isCounting = false;

    public CountDownButton(Context context) {
        super(context);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each tick lowers the count first: the first tick, one second after start, shows "59s", and
     * the 60th tick reaches 0 and calls cancelCountDown, about 60 seconds in all.
     */
    private Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mSeconds--;
            if (mSeconds <= 0) {
                cancelCountDown();
            } else {
                setText(mSeconds + "s");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 开始倒计时；已在倒计时中则不重新开始
     */
    public void startCountDown() {
        if (isCounting) {
            return;
        }
        isCounting = true;
        // Saved once per countdown so cancelCountDown can put the caption back.
        mOriginalText = getText();
        mSeconds = COUNT_DOWN_SECONDS;
        setClickable(false);
        setText(mSeconds + "s");
        mHandler.postDelayed(mTick, 1000);
    }

    /**
     * 停止倒计时并恢复原来的文字和点击
     */
    public void cancelCountDown() {
        // Removing the callback is harmless when no countdown is running.
        mHandler.removeCallbacks(mTick);
        if (isCounting) {
            isCounting = false;
            setText(mOriginalText);
        }
        // Clickable is restored even when no countdown was running.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // 倒计时期间忽略点击（包括代码触发的点击）
        if (isCounting) {
            // Returning false stops the click listener from firing while the countdown runs.
            return false;
        }
        return super.performClick();
    }
}
