/*
 * Builds bfgMktTrackingEventParams for the game-drawn cross-sell button and passes each to
 * bfgReporting's logTracking. The shown and clicked events share getButtonEventParams, which fills
 * the event name, the channel source, zeroed counters and event data; each event then sets one
 * counter to 1. The ad-shown event is built on its own and sets no event name or event data. Every
 * event is created with the channel source id that interstitial caching stored on the placement.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.text.TextUtils;

import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;
import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.Hashtable;

/**
 * Tracking events of the game-drawn cross-sell button, the same as the corner button's: button
 * shown/clicked on channel source "crossSellButton" with the image, animation and game location,
 * and the interstitial shown on "crossSellButtonAd".
 */
class CsbReporting
{
    private static final String CSB_BUTTON_CHANNEL_SOURCE = "crossSellButton";
    private static final String CSB_AD_CHANNEL_SOURCE = "crossSellButtonAd";
    private static final String CSB_EVENT_NAME = "crossSellButton";
    private static final String BUTTON_IMAGE = "image";
    private static final String BUTTON_ANIMATION = "animation";
    /**
     * Holds the game location the button was shown at, not the placement name.
     */
    private static final String BUTTON_PLACEMENT = "buttonLocation";

    void reportButtonShown(CsbButton button)
    {
        bfgMktTrackingEventParams eventParams = getButtonEventParams(button);
        eventParams.shown = 1;
        bfgReporting.sharedInstance().logTracking(eventParams);
    }

    void reportButtonClicked(CsbButton button)
    {
        // Marked before the event is logged; getNextPlacementButton clears the flag when the
        // button is handed out again.
        button.wasClicked = true;

        bfgMktTrackingEventParams eventParams = getButtonEventParams(button);
        eventParams.clicked = 1;
        bfgReporting.sharedInstance().logTracking(eventParams);
    }

    void reportAdShown(CsbButton button)
    {
        // The channel source id stays null until the placement's interstitial has been cached.
        bfgMktTrackingEventParams eventParams = new bfgMktTrackingEventParams(button.getPlacementParam().getChannelSourceId());
        eventParams.channelSource = CSB_AD_CHANNEL_SOURCE;
        eventParams.clicked = 0;
        eventParams.shown = 1;
        bfgReporting.sharedInstance().logTracking(eventParams);
    }

    private bfgMktTrackingEventParams getButtonEventParams(CsbButton button)
    {
        bfgMktTrackingEventParams eventParams = new bfgMktTrackingEventParams(button.getPlacementParam().getChannelSourceId());
        eventParams.eventName = CSB_EVENT_NAME;
        eventParams.channelSource = CSB_BUTTON_CHANNEL_SOURCE;
        eventParams.clicked = 0;
        eventParams.shown = 0;

        bfgCcsButtonParam buttonParam = button.getPlacementParam().getCcsButtonParam();
        // Keys are added only for non-empty values, e.g. a button with no animation type and no
        // location gets only "image". This also keeps nulls out, which a Hashtable rejects with a
        // NullPointerException.
        Hashtable<String, Object> eventData = new Hashtable<>();
        if (!TextUtils.isEmpty(buttonParam.getImageName()))
            eventData.put(BUTTON_IMAGE, buttonParam.getImageName());
        if (!TextUtils.isEmpty(buttonParam.getAnimationTypeString()))
            eventData.put(BUTTON_ANIMATION, buttonParam.getAnimationTypeString());
        // The location last passed to CsbButton.setCurrentLocation.
        if (!TextUtils.isEmpty(button.getCurrentLocation()))
            eventData.put(BUTTON_PLACEMENT, button.getCurrentLocation());
        eventParams.eventData = eventData;

        return eventParams;
    }
}
