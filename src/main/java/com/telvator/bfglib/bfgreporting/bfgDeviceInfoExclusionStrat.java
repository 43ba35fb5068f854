/*
 * Tells Gson which device-info fields to leave out of the JSON. The decision is made per field at
 * serialization time, from the current state of the helpers, not from the field's own value. Only
 * fields declared on bfgDeviceInfoParams are ever skipped, and no class is skipped as a whole. An
 * advertising-id field is dropped when the matching id getter is empty. The two attribution fields
 * are dropped unless attribution is enabled and its vendor values exist, and the key is further
 * gated on consent.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * This class conforms to ExclusionStrategy so it can modify the serialization parameters for device info. For example:
 * 1. not include the amazonAid if it is missing
 * 2. not include the googleAid if it is missing.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy{

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        if (field.getDeclaringClass() == bfgDeviceInfoParams.class) {
            // The name test is a substring match, so both the id and the enabled flag go together:
            // with amazonAid() empty, amazonAdvertisingId and amazonAdvertisingEnabled are both
            // skipped.
            if (TextUtils.isEmpty(bfgUtils.amazonAid()) && field.getName().contains("amazon")) {
                return true;
            }

            if (TextUtils.isEmpty(bfgUtils.googleAid()) && field.getName().contains("google")) {
                return true;
            }
            // This compares the Java field name, not the serialized name, so the constant must
            // keep matching the field.
            if (field.getName().equalsIgnoreCase(bfgDeviceInfoParams.DEVINFO_APPS_FLYER_ID)) {
                DeepLinkAttributionMgr attributionMgr = DeepLinkAttributionMgr.getInstance();
                if (!attributionMgr.isEnabled() || TextUtils.isEmpty(attributionMgr.getVendorDeviceId("AppsFlyer"))) {
                    return true;
                }
            }
            if (field.getName().equalsIgnoreCase(bfgDeviceInfoParams.DEVINFO_APPS_FLYER_KEY)) {
                DeepLinkAttributionMgr attributionMgr = DeepLinkAttributionMgr.getInstance();
                // The key survives only if all five checks pass, and any single failure skips it.
                if (!attributionMgr.isEnabled()
                        || TextUtils.isEmpty(attributionMgr.getVendorDeviceId("AppsFlyer"))
                        || TextUtils.isEmpty(attributionMgr.getDeveloperKey("AppsFlyer"))
                        || bfgGdprManager.getInstance().isConsentRequired()
                        || !bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
