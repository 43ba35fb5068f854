/*
 * Takes a snapshot of device and user identifiers when an instance is built, and turns it into a
 * JSON string for reporting. The constructor reads each value once from the utility, push,
 * attribution and GDPR helpers, so later changes in those sources need a new instance.
 * toJsonString runs two exclusion strategies together. bfgDeviceInfoExclusionStrat drops
 * advertising and attribution fields based on current state, and an inline strategy always drops
 * hmid, so hmid is computed but never written.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.NoSuchAlgorithmException;

/**
 * This class holds the various device information parameters and generates
 * a JSON device info parameters object from them.
 */
public class bfgDeviceInfoParams {
    private static final String TAG = bfgDeviceInfoParams.class.getSimpleName();

    /**
     * The exclusion strategy compares field names against these constants case-insensitively, so
     * renaming the matching field without updating its constant stops that field from being
     * filtered.
     */
    public static final String DEVINFO_APPS_FLYER_ID = "appsFlyerId";
    public static final String DEVINFO_APPS_FLYER_KEY = "appsFlyerKey";
    public static final String DEVINFO_THIRD_PARTY_TRACKING_ENABLED = "thirdPartyTrackingEnabled";

    @SerializedName("googleAdvertisingId")
    @Expose public String googleAdvertisingId;

    @SerializedName("googleAdvertisingEnabled")
    @Expose public int googleAdvertisingEnabled;

    @SerializedName("amazonAdvertisingId")
    @Expose public String amazonAdvertisingId;

    @SerializedName("amazonAdvertisingEnabled")
    @Expose public int amazonAdvertisingEnabled;

    @SerializedName("raveId")
    @Expose public String raveId;

    @SerializedName("bfgudid")
    @Expose public String bfgudid;

    @SerializedName("hmid")
    @Expose public String hmid;

    @SerializedName("androidId")
    @Expose public String androidId;

    @SerializedName("pushEnabled")
    private int pushEnabled;

    @SerializedName("appsFlyerId")
    private String appsFlyerId;

    @SerializedName("appsFlyerKey")
    private String appsFlyerKey = null;

    @SerializedName("volatileRaveId")
    @Expose public String volatileRaveId;

    @SerializedName("thirdPartyTrackingEnabled")
    private int thirdPartyTrackingEnabled;

    /**
     * Default constructor that initializes all the parameters.
     */
    public bfgDeviceInfoParams() {
        // Only one advertising family is filled, and the google id wins. The amazon id is read
        // only when googleAid() is null. The enabled flag inverts the opt-out: for example, an
        // opted-out google id gives googleAdvertisingEnabled 0.
        if (bfgUtils.googleAid() != null) {
            googleAdvertisingId = bfgUtils.googleAid();
            googleAdvertisingEnabled = bfgUtils.googleOptedOutOfAds() ? 0 : 1;
        } else if (bfgUtils.amazonAid() != null) {
            amazonAdvertisingId = bfgUtils.amazonAid();
            amazonAdvertisingEnabled = bfgUtils.amazonOptedOutOfAds() ? 0 : 1;
        } else {
            bfgLog.e("bfgManager", "No Advertising Ids available for device info parameters");
        }
        raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        bfgudid = bfgUtils.bfgUDID();
        hmid = bfgRaveInternal.sharedInstance().hmid();
        // If SHA-1 is unavailable, androidId stays null and Gson, which omits nulls by default,
        // leaves it out.
        try {
            androidId = bfgUtils.sha1StringAsHex(bfgUtils.getUniqueIdentifier());
        } catch (NoSuchAlgorithmException e) {
            bfgLog.e(TAG, "No such algorithm exception SHA1 encoding unique identifier.");
            e.printStackTrace();
        }
        pushEnabled = bfgPushManager.areNotificationsEnabled() ? 1 : 0;
        appsFlyerId = DeepLinkAttributionMgr.getInstance().getVendorDeviceId("AppsFlyer");
        appsFlyerKey = DeepLinkAttributionMgr.getInstance().getDeveloperKey("AppsFlyer");
        // Reports 1 whenever didDeclinePolicyControl returns false.
        thirdPartyTrackingEnabled = bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING") ? 0 : 1;
    }

    /**
     * Utility function that serializes the device information params with the appropriate serialization behavior.
     *
     * @return a string representation of device information parameters in JSON format.
     */
    public String toJsonString() {
        // A new Gson is built on each call, and a field is skipped if either strategy says so.
        Gson gson = new GsonBuilder()
            .setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                // hmid is matched by its Java field name and is always excluded.
                if (field.getName().equalsIgnoreCase("hmid")) {
                    return true;
                }
                return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();
        return gson.toJson(this);
    }
}
