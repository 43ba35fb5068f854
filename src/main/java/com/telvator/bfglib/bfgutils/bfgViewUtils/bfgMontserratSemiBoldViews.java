/*
 * Provides a TextView subclass that, when built, loads the Montserrat SemiBold font from the app
 * assets at the path bfgViewUtil holds and draws its text with it.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Views that draw their text in Montserrat SemiBold.
 */
public class bfgMontserratSemiBoldViews {

    public static class bfgMontserratSemiBoldTextView extends TextView {

        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(Typeface.createFromAsset(context.getAssets(), bfgViewUtil.BFG_SEMI_BOLD_FONT_FILE_PATH));
        }
    }
}
