package com.telvator.bfglib.bfgCcs.manager;

import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the cross-sell config's "placements": {placementName, ccsButton}. The index is the
 * entry's position in the config. A placement whose button image or interstitial failed to load
 * is no longer valid. The channel source id comes with the placement's cached interstitial.
 */
public class bfgCcsPlacementParam
{
    private final String mPlacementName;
    private final bfgCcsButtonParam mCcsButtonParam;
    private int mPlacementIndex;
    private String mChannelSourceId;
    private boolean mHasLoadFailed = false;

    /**
     * @throws JSONException when placementName, ccsButton or its imageSourceURL is missing
     */
    public bfgCcsPlacementParam(JSONObject placementJson, int placementIndex) throws JSONException
    {
        mPlacementName = placementJson.getString("placementName");
        mCcsButtonParam = new bfgCcsButtonParam(placementJson.getJSONObject("ccsButton"));
        mPlacementIndex = placementIndex;
    }

    public String getPlacementName() { return mPlacementName; }

    public int getPlacementIndex() { return mPlacementIndex; }

    public void setPlacementIndex(int placementIndex) { mPlacementIndex = placementIndex; }

    public boolean isValidPlacement() { return !mHasLoadFailed; }

    public void setHasLoadFailed(boolean hasLoadFailed) { mHasLoadFailed = hasLoadFailed; }

    public bfgCcsButtonParam getCcsButtonParam() { return mCcsButtonParam; }

    public String getChannelSourceId() { return mChannelSourceId; }

    public void setChannelSourceId(String channelSourceId) { mChannelSourceId = channelSourceId; }
}
