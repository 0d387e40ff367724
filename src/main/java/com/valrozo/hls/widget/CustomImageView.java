/*
 * An ImageView that gains pinch zoom once enable() is called. The scale listener keeps its own
 * Matrix and a running scale clamped to 1 to 4 times the starting size, and onTouchEvent feeds
 * every event to the detector. Any gesture that scaled is kept from counting as a click.
 */
package com.valrozo.hls.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的图片控件。调用 enable() 后开启缩放：缩放开始时从当前显示的矩阵（如 FIT_CENTER）
 * 切换为 MATRIX，之后按手势缩放，范围为开始时大小的 1 到 4 倍。没有缩放的触摸照常处理（点击等）。
 */
public class CustomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector mScaleDetector;
    private Matrix mMatrix = new Matrix();
    /**
     * The current zoom relative to the view when MATRIX mode began; onScale keeps it within 1 to
     * MAX_SCALE.
     */
    private float mScale = 1f;
    /**
     * Set when a pinch begins and cleared on each ACTION_DOWN, so it covers exactly one gesture.
     */
    private boolean hasScaled = false;

    public CustomImageView(Context context) {
        super(context);
    }

    /**
     * 开启双指缩放
     */
    public void enable() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    // Returning false with no drawable makes the detector skip onScale for this
                    // gesture.
                    return false;
                }
                // The displayed matrix is copied only on the first switch; later pinches keep both
                // mMatrix and mScale, so the zoom builds on itself.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    mScale = 1f;
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(mMatrix);
                }
                hasScaled = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamping the target rather than the factor keeps it in range: at mScale 3 with
                // factor 2 the target is 4, so factor 4/3 is applied; at 1 with factor 0.5 the
                // target stays 1, so nothing changes.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = newScale / mScale;
                mScale = newScale;
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScaleDetector == null) {
            // Until enable() has been called, touches are handled as in a plain ImageView.
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            hasScaled = false;
        }
        mScaleDetector.onTouchEvent(event);
        if (hasScaled) {
            // 缩放过的手势不算点击：抬起时交给父类一个取消事件
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            // Every event of a gesture that scaled is consumed here, so the parent class does not
            // get them.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
