/*
 * Keeps the set of placement names the interstitial server allows, which bfgInterstitialManager
 * checks before showing a placement the game logged. initialize loads the stored list into a
 * static vector. refreshIfStale runs on each app resume and requests a new list once the stored
 * timestamp is a day old. A successful response replaces the vector, stores the list and stamps
 * the time.
 */
package com.telvator.bfglib.bfgInterstitials;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The white list: the placements the interstitial server offers interstitials for,
 * {placements:[name, ...]}. It is kept in the settings "whiteList", with the time of its last
 * update in "whiteListUpdatedDtm", and asked for again on an app resume once a day has passed.
 */
public class WhiteListManager
{
    private static final String TAG = WhiteListManager.class.getSimpleName();
    private static final long REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L;

    /**
     * Volatile and only ever replaced by a fully built vector, never changed in place, so
     * isInWhiteList reads either the old list or the new one.
     */
    private static volatile Vector<String> sWhiteList = new Vector<>();
    /**
     * Not volatile: it is read and written only on the UI thread, where refreshIfStale and its
     * Volley callbacks run.
     */
    private static boolean sIsRefreshing = false;

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sWhiteList = bfgSettings.getStringVector(bfgSettings.BFG_SETTING_WHITE_LIST, new Vector<String>());
        bfgLog.debug(TAG, "STARTUP: initialize completed - " + sWhiteList.size() + " placements");
    }

    public static boolean isInWhiteList(String placementName)
    {
        return sWhiteList.contains(placementName);
    }

    /**
     * Runs on the UI thread.
     */
    static void refreshIfStale()
    {
        long updatedDtm = bfgSettings.getLong(bfgSettings.BFG_SETTING_WHITE_LIST_UPDATED_DTM, 0);
        // With no stored timestamp the default is 0, so the difference is huge and the first
        // resume always refreshes; the flag stops a second request while one is in flight.
        if (sIsRefreshing || System.currentTimeMillis() - updatedDtm < REFRESH_INTERVAL_MS)
            return;

        sIsRefreshing = true;
        bfgInterstitialManager.requestJson("whitelist",
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Cleared first, so a malformed response cannot block later refreshes.
                        sIsRefreshing = false;

                        JSONArray placements = response.optJSONArray("placements");
                        // The old list and timestamp stay unchanged, so the next resume tries
                        // again.
                        if (placements == null)
                        {
                            bfgLog.w(TAG, "White list response has no placements");
                            return;
                        }

                        Vector<String> whiteList = new Vector<>();
                        for (int i = 0; i < placements.length(); i++)
                            whiteList.add(placements.optString(i));

                        // Published only after the loop ends, so readers never see a half-filled
                        // list.
                        sWhiteList = whiteList;
                        bfgSettings.set(bfgSettings.BFG_SETTING_WHITE_LIST, whiteList);
                        // The timestamp is stamped only on success; after an error the next resume
                        // retries.
                        bfgSettings.set(bfgSettings.BFG_SETTING_WHITE_LIST_UPDATED_DTM, System.currentTimeMillis());
                        bfgLog.debug(TAG, "White list updated - " + whiteList.size() + " placements");
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        sIsRefreshing = false;
                        bfgLog.w(TAG, "Unable to update the white list - " + error.getMessage());
                    }
                });
    }
}
