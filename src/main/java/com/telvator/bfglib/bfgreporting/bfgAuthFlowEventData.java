package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One step of a Rave auth flow (a scene shown or a hot spot tapped), sent in the "flow" list of
 * the raveAuthFlow event.
 */
public class bfgAuthFlowEventData {
    @SerializedName("timeStampMs")
    @Expose
    public long timeStampMs;

    @SerializedName("uiName")
    @Expose
    public String uiName;

    @SerializedName("shown")
    @Expose
    public int shown;

    @SerializedName("clicked")
    @Expose
    public int clicked;

    @SerializedName("hotSpot")
    @Expose
    public String hotSpot;

    @SerializedName("origin")
    @Expose
    public String origin;
}
