package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * View helpers: the notification icon and the Montserrat typefaces shipped in the assets.
 */
public class bfgViewUtil {

    /* package */ static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
    /* package */ static final String BFG_SEMI_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-SemiBold.ttf";

    /**
     * Looked up by name in the app package, so a game can supply its own icon under the same name.
     */
    public static int getNotificationSmallIconId(@NonNull Context context) {
        return bfgUtils.getResourceId(context, "drawable", "bfg_notification_small_icon");
    }

    @NonNull
    public static Typeface getMontserratMediumTypeface(@NonNull Context context) {
        return Typeface.createFromAsset(context.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
    }
}
