package com.telvator.bfglib.bfgGdpr;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.TypedValue;

/**
 * Base of the GDPR dialogs. A dialog is a fragment that bfgGdprDialogHost places on its
 * translucent window; the dialog sizes and centres its own view.
 */
public class bfgGdprBaseDialog extends Fragment {

    /**
     * The dialog size in pixels for the current orientation, from sizes given in dp.
     */
    protected Point getLayoutSize(int landscapeWidthDp, int landscapeHeightDp, int portraitWidthDp, int portraitHeightDp) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return new Point(dpToPx(landscape ? landscapeWidthDp : portraitWidthDp),
                dpToPx(landscape ? landscapeHeightDp : portraitHeightDp));
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
