/*
 * Text view whose constructor gives it a rounded, half-transparent black background, which
 * replaces any background set by layout attributes since it is applied after super.
 */
package com.sollanex.hollo.bookreader;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 带圆角的透明背景 TextView
 */
public class RoundedTransparentBackgroundTextView extends AppCompatTextView {
    public RoundedTransparentBackgroundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    private GradientDrawable createBackground() {
        GradientDrawable shape = new GradientDrawable();
        // Alpha 0x60 is 96 of 255, about 38% opaque.
        shape.setColor(0x60000000); // 半透明黑色背景
        // The radius is in pixels, not dp, so corners look smaller on denser screens.
        shape.setCornerRadius(20); // 圆角
        return shape;
    }

    private void applyBackground() {
        setBackground(createBackground());
    }
}
