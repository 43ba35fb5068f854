package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "setting" object of a tracking vendor in the startup response. Every value is kept as text,
 * as bfgManagerInternal stores it in the vendor's settings table.
 */
public class bfgVendorSettings {

    @SerializedName("start_datetime")
    @Expose
    private String startDatetime;

    @SerializedName("end_datetime")
    @Expose
    private String endDatetime;

    @SerializedName("appVersion")
    @Expose
    private String appVersion;

    @SerializedName("api_key1")
    @Expose
    private String apiKey1;

    @SerializedName("api_key2")
    @Expose
    private String apiKey2;

    public String getStartDatetime() {
        return startDatetime;
    }

    public String getEndDatetime() {
        return endDatetime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getApiKey1() {
        return apiKey1;
    }

    public String getApiKey2() {
        return apiKey2;
    }
}
