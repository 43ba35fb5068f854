package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

/**
 * SDK statistics of the log session (GDN dashboard counts, the rating prompt answer), sent as the
 * bfgCustom event "sdkStats" when a session ends. statsStartTime and statsEndTime (seconds) frame
 * the period the numbers cover.
 */
public class bfgReportingInternal {
    private static final String TAG = bfgReportingInternal.class.getSimpleName();
    private static final String STATS_START_TIME = "statsStartTime";

    private static final Hashtable<String, Object> sStats = new Hashtable<>();

    /**
     * Starts a new period; statistics not sent yet are dropped.
     */
    public static synchronized void beginLogSession() {
        sStats.clear();
        sStats.put(STATS_START_TIME, bfgTimeManager.adjustedNowMs() / 1000);
    }

    /**
     * The user's answer to the rating prompt, for example "later".
     */
    public static synchronized void updateRatingType(@NonNull String ratingType) {
        sStats.put("ratingType", ratingType);
    }

    /**
     * Moves the GDN counts gathered by bfgReporting into the statistics. sessionEnd calls
     * sendSDKStats right after, so no earlier counts are waiting here.
     */
    public static synchronized void updateGDNStats() {
        sStats.putAll(bfgReporting.sharedInstance().takeGDNStats());
    }

    /**
     * Sends the statistics if anything was recorded, then starts the next period.
     */
    public static synchronized void sendSDKStats() {
        int recorded = sStats.size() - (sStats.containsKey(STATS_START_TIME) ? 1 : 0);
        if (recorded == 0) {
            bfgLog.debug(TAG, "No SDK stats to send");
            return;
        }
        long now = bfgTimeManager.adjustedNowMs() / 1000;
        Hashtable<String, Object> stats = new Hashtable<>(sStats);
        stats.put("statsEndTime", now);
        bfgReporting.sharedInstance().logBfgCustomEvent("sdkStats", stats);
        sStats.clear();
        sStats.put(STATS_START_TIME, now);
    }
}
