/*
 * Teleprompter text view that can draw its text mirrored left to right. setMirror stores the flag
 * and invalidates the view. When the flag is set, onDraw wraps the normal TextView drawing in a
 * horizontal flip around the view's centre.
 */
package com.valrozo.hls.widget.textView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 提词器文字控件：setMirror(true) 后文字左右镜像绘制。
 */
public class MirrorTextView extends TextView {
    private boolean isMirror = false;

    public MirrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(Boolean mirror) {
        // A null argument counts as false.
        this.isMirror = Boolean.TRUE.equals(mirror);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isMirror) {
            canvas.save();
            // 以控件中线为轴水平翻转（滚动时 getScrollX 也计入）
            canvas.scale(-1, 1, getScrollX() + getWidth() / 2f, 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
