package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Payload of a named event with free-form data (custom, bfgCustom and generic error events).
 */
public class bfgCustomEventParams extends bfgStandardParams {
    @SerializedName("eventName")
    @Expose
    public String eventName;

    @SerializedName("eventData")
    @Expose
    public Hashtable<String, Object> eventData;
}
