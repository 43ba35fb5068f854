package com.telvator.bfglib.bfgCcs.button;

import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "ccsButton" part of a cross-sell placement: {imageSourceURL, animation:{type, frequency}}.
 * The frequency is the number of seconds between two runs of the animation. The image is set once
 * it has been downloaded.
 */
public class bfgCcsButtonParam
{
    private final String mImageSourceUrl;
    private final String mAnimationType;
    private final int mAnimationFrequency;
    private Bitmap mImage;

    /**
     * @throws JSONException when imageSourceURL is missing
     */
    public bfgCcsButtonParam(JSONObject buttonJson) throws JSONException
    {
        mImageSourceUrl = buttonJson.getString("imageSourceURL");

        JSONObject animation = buttonJson.optJSONObject("animation");
        mAnimationType = (animation != null) ? animation.optString("type", null) : null;
        mAnimationFrequency = (animation != null) ? animation.optInt("frequency", 0) : 0;
    }

    public String getImageSourceUrl() { return mImageSourceUrl; }

    /**
     * The last path segment of the image URL, e.g. "2" for "https://images.example/2".
     */
    public String getImageName() { return Uri.parse(mImageSourceUrl).getLastPathSegment(); }

    public String getAnimationTypeString() { return mAnimationType; }

    public int getAnimationFrequency() { return mAnimationFrequency; }

    public Bitmap getImage() { return mImage; }

    public void setImage(Bitmap image) { mImage = image; }
}
