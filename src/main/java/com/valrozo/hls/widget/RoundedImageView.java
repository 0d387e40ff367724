/*
 * Clips all drawing of an ImageView, background colour included, to a rounded rectangle. The
 * corner radius is fixed at 8dp and converted to pixels once in the constructor. draw then
 * rebuilds the clip path from the current width and height on every pass, so the corners follow
 * size changes without any layout hook.
 */
package com.valrozo.hls.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片控件：绘制时把内容（含背景色）裁剪为圆角矩形，圆角半径 8dp。
 */
public class RoundedImageView extends ImageView {
    /**
     * The path and rectangle are reused across draw calls instead of being allocated for each
     * frame.
     */
    private Path mPath = new Path();
    private RectF mRect = new RectF();
    private float mRadius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp scaled by screen density, so a density of 2.0 gives a 16 px radius.
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void draw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        // The save/restore pair confines the clip to this view's drawing; without restore the clip
        // would stay on the canvas for whatever is drawn after it.
        canvas.save();
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restore();
    }
}
