package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout drawn over a top-to-bottom gradient from dark grey to black, used as a loading
 * background.
 */
public class GradientRelativeLayout extends RelativeLayout {

    public GradientRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.DKGRAY, Color.BLACK}));
    }
}
