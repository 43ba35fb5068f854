package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgreporting.gdprReportingData;

/**
 * Age gate in front of the GDPR policies. The publisher's settings say whether the player meets the
 * age requirement; without that setting the requirement counts as met. While it is not met, no
 * policy is fetched or shown and no policy control counts as accepted.
 */
public class bfgAgeGate {
    static final String AGE_REQUIREMENT_MET_SETTING = "age_requirement_met";

    public static boolean ageRequirementHasBeenMet() {
        return bfgSettings.getBoolean(AGE_REQUIREMENT_MET_SETTING, true);
    }

    /**
     * Reports the player's age-gate segment to the consent server for the current player ids. The
     * event belongs to no server policy, so it carries the SDK's own policy id.
     */
    public static void logAgeGateSegmentationEvent() {
        gdprReporting.getInstance().reportEvent(bfgGdprManager.MANUAL_THIRD_PARTY_TRACKING_POLICY_ID,
                ageRequirementHasBeenMet() ? gdprReportingData.ACTION_AGE_REQUIREMENT_MET : gdprReportingData.ACTION_AGE_REQUIREMENT_NOT_MET);
    }
}
