package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the startup response's "tracking" list: a vendor name and its settings.
 */
public class bfgStartupTrackingParams implements JsonValidator {
    private static final String TAG = bfgStartupTrackingParams.class.getSimpleName();

    @SerializedName("vendor")
    @Expose
    private String vendor;

    @SerializedName("setting")
    @Expose
    private bfgVendorSettings setting;

    public String getVendor() {
        return vendor;
    }

    public bfgVendorSettings getSetting() {
        return setting;
    }

    /**
     * A missing name or settings object is tolerated (the entry is skipped when applied), but a
     * name must not be blank.
     */
    @Override
    public boolean jsonIsValid() {
        if (vendor != null && vendor.trim().isEmpty()) {
            bfgLog.e(TAG, "Tracking entry has a blank vendor name");
            return false;
        }
        return true;
    }
}
