/*
 * Gson writes the exposed fields of this payload under their serialized names when
 * bfgReporting.logTracking queues it as an mktTracking event.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Payload of a marketing tracking event: a shown or clicked count for one channel source.
 */
public class bfgMktTrackingEventParams extends bfgStandardParams {
    @SerializedName("channelSourceId")
    @Expose
    public String channelSourceId;

    @SerializedName("eventName")
    @Expose
    public String eventName;

    @SerializedName("channelSource")
    @Expose
    public String channelSource;

    @SerializedName("clicked")
    @Expose
    public int clicked;

    @SerializedName("shown")
    @Expose
    public int shown;

    @SerializedName("eventData")
    @Expose
    public Hashtable<String, Object> eventData;

    /**
     * Only the channel source id is set here; the counts start at 0 and the other fields at null
     * until the caller fills them.
     */
    public bfgMktTrackingEventParams(String channelSourceId) {
        this.channelSourceId = channelSourceId;
    }
}
