package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A cross-sell button the game draws itself: its placement, the downloaded image file and its
 * state. The game locations it has been reported shown at are remembered for the play session.
 */
class CsbButton
{
    private static final String TAG = CsbButton.class.getSimpleName();

    public boolean isObsolete = false;
    public boolean isInWhiteList = false;
    public boolean hasCachedPlacement = false;
    public boolean currentlyDisplayed = false;
    public boolean wasClicked = false;

    private final bfgCcsPlacementParam mPlacementParam;
    private File mCachedImageFile;
    private String mCurrentLocation;
    private final Set<String> mReportedLocations = new HashSet<>();

    CsbButton(bfgCcsPlacementParam placementParam)
    {
        mPlacementParam = placementParam;
    }

    /**
     * {"imageSourceUri":"file://…","animationType":…,"animationFrequency":N}
     */
    String toJson()
    {
        bfgCcsButtonParam buttonParam = mPlacementParam.getCcsButtonParam();
        try
        {
            return new JSONObject()
                    .put("imageSourceUri", getCachedImageUri())
                    .put("animationType", buttonParam.getAnimationTypeString())
                    .put("animationFrequency", buttonParam.getAnimationFrequency())
                    .toString();
        }
        catch (JSONException e)
        {
            bfgLog.e(TAG, "Unable to build button JSON", e);
            return "";
        }
    }

    /**
     * @return true when the button has not yet been reported shown at this location in the session
     */
    boolean setCurrentLocation(String location)
    {
        mCurrentLocation = location;
        return mReportedLocations.add(location);
    }

    String getCurrentLocation() { return mCurrentLocation; }

    void resetReportedLocations() { mReportedLocations.clear(); }

    String getPlacementName() { return mPlacementParam.getPlacementName(); }

    bfgCcsPlacementParam getPlacementParam() { return mPlacementParam; }

    /**
     * A file:// URI, or null until the image has been downloaded.
     */
    String getCachedImageUri()
    {
        return (mCachedImageFile != null) ? "file://" + mCachedImageFile.getAbsolutePath() : null;
    }

    void setCachedImageFile(File file) { mCachedImageFile = file; }
}
