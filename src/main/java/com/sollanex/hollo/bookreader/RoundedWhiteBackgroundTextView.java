/*
 * Text view whose constructor sets a rounded white background after super, overriding any
 * background given in layout XML.
 */
package com.sollanex.hollo.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 带圆角的白色背景 TextView
 */
public class RoundedWhiteBackgroundTextView extends AppCompatTextView {

    /**
     * Only this two-argument constructor exists, so the view is meant to be inflated from layout
     * rather than built from a Context alone.
     */
    public RoundedWhiteBackgroundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    private GradientDrawable createBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.WHITE); // 白色背景
        // The radius is in pixels, so the rounding shrinks visually as screen density grows.
        shape.setCornerRadius(20); // 圆角
        return shape;
    }

    private void applyBackground() {
        setBackground(createBackground());
    }
}
