package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * HasOffers (Tune) install and event attribution, switched by the start/end window of the
 * hasoffers vendor settings.
 */
public class bfgHasOffers {
    private static final String TAG = bfgHasOffers.class.getSimpleName();

    /**
     * Reads the hasoffers window from the settings and logs whether HasOffers tracking is on for
     * this run. No Tune SDK is part of this build, so nothing is sent.
     */
    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        Object settings = bfgSettings.get("hasoffers");
        String start = null;
        String end = null;
        if (settings instanceof Hashtable) {
            start = (String) ((Hashtable<?, ?>) settings).get("start_datetime");
            end = (String) ((Hashtable<?, ?>) settings).get("end_datetime");
        }
        bfgLog.debug(TAG, "STARTUP: initialize completed, HasOffers enabled = " + bfgUtils.isDateEnabled(start, end));
    }
}
