// Stand-in for the IronSource ad SDK (an ad service is not rebuilt). No ad is available until a
// test's own call loads one with loadRewardedVideo; showing it calls the registered listener in
// the order the SDK does, and the ad is then used up.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource
{
    private static RewardedVideoListener sRewardedVideoListener;
    private static final Map<String, Placement> sPlacements = new HashMap<>();
    private static final Set<String> sCappedPlacements = new HashSet<>();
    private static boolean sVideoAvailable;

    public static void setRewardedVideoListener(RewardedVideoListener listener) { sRewardedVideoListener = listener; }

    /** Test-only: the ad network delivers a video for these placements; capped ones won't show. */
    public static void loadRewardedVideo(Placement[] placements, String... cappedPlacementNames)
    {
        for (Placement placement : placements)
            sPlacements.put(placement.getPlacementName(), placement);
        for (String name : cappedPlacementNames)
            sCappedPlacements.add(name);
        setVideoAvailable(true);
    }

    private static void setVideoAvailable(boolean available)
    {
        sVideoAvailable = available;
        if (sRewardedVideoListener != null)
            sRewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
    }

    public static boolean isRewardedVideoAvailable() { return sVideoAvailable; }

    public static boolean isRewardedVideoPlacementCapped(String placementName)
    {
        return sCappedPlacements.contains(placementName);
    }

    public static Placement getRewardedVideoPlacementInfo(String placementName)
    {
        return sPlacements.get(placementName);
    }

    public static void showRewardedVideo(String placementName)
    {
        RewardedVideoListener listener = sRewardedVideoListener;
        Placement placement = sPlacements.get(placementName);
        if (!sVideoAvailable || placement == null)
        {
            listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show for " + placementName));
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(placement);
        listener.onRewardedVideoAdClosed();
        setVideoAvailable(false);
    }
}
