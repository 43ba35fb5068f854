// Stand-in for the IronSource ad SDK's rewarded-video placement (an ad service is not rebuilt).
package com.ironsource.mediationsdk.model;

/**
 * Immutable placement name with its reward; toString prints, for example, "home: 5 coins".
 */
public class Placement
{
    private final String mPlacementName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String placementName, String rewardName, int rewardAmount)
    {
        mPlacementName = placementName;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getPlacementName() { return mPlacementName; }

    public String getRewardName() { return mRewardName; }

    public int getRewardAmount() { return mRewardAmount; }

    @Override
    public String toString()
    {
        return mPlacementName + ": " + mRewardAmount + " " + mRewardName;
    }
}
