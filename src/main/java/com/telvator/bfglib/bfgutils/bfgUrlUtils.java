package com.telvator.bfglib.bfgutils;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Url helpers.
 */
public class bfgUrlUtils {

    /** Value of the bfg_nav_tag query parameter that marks a referral link. */
    private static final String REFERRAL_NAV_TAG = "referral";

    /**
     * A referral link is a web link (it has a host) tagged with bfg_nav_tag=referral. Such a link
     * is resolved through its redirects before it is opened.
     */
    public static boolean isReferralUrl(@Nullable String host, @Nullable String bfgNavTag) {
        return !TextUtils.isEmpty(host) && REFERRAL_NAV_TAG.equalsIgnoreCase(bfgNavTag);
    }
}
