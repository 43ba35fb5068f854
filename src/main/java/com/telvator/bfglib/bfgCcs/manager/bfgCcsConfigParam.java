package com.telvator.bfglib.bfgCcs.manager;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cross-sell config: {version, bundleId, placements:[{placementName, ccsButton}]}. Entries
 * that lack a field are skipped, so each placement's index is its position in getPlacements().
 * The config is valid when it holds at least one placement.
 */
public class bfgCcsConfigParam
{
    private static final String TAG = bfgCcsConfigParam.class.getSimpleName();

    private final List<bfgCcsPlacementParam> mPlacements = new ArrayList<>();

    public bfgCcsConfigParam(JSONObject configJson)
    {
        JSONArray placements = configJson.optJSONArray("placements");
        if (placements == null)
        {
            bfgLog.w(TAG, "Cross-sell config has no placements");
            return;
        }

        for (int i = 0; i < placements.length(); i++)
        {
            try
            {
                mPlacements.add(new bfgCcsPlacementParam(placements.getJSONObject(i), mPlacements.size()));
            }
            catch (JSONException e)
            {
                bfgLog.w(TAG, "Skipping invalid cross-sell placement " + i, e);
            }
        }
    }

    public boolean isValid() { return !mPlacements.isEmpty(); }

    public List<bfgCcsPlacementParam> getPlacements() { return mPlacements; }
}
