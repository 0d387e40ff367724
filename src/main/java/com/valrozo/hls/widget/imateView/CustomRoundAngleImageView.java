/*
 * Rounded-corner image view that adds no behaviour of its own; it inherits the 8dp clipping from
 * RoundedImageView and only forwards the inflation constructor.
 */
package com.valrozo.hls.widget.imateView;

import android.content.Context;
import android.util.AttributeSet;

import com.valrozo.hls.widget.RoundedImageView;

/**
 * 四角为圆角的图片控件（广告图使用），绘制时裁剪为圆角矩形。
 */
public class CustomRoundAngleImageView extends RoundedImageView {

    public CustomRoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
