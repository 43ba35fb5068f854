package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGdpr.bfgAgeGate;
import com.telvator.bfglib.bfgPlacements;

/**
 * Holds the Rave id fallbacks, the cached HMID and the modal flag, shared through one instance.
 */
public class bfgRaveInternal {

    /**
     * Returned by nonNullRaveId when neither the cached nor the volatile id is set.
     */
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";

    private static final String TAG = "bfgRaveInternal";

    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";

    private static bfgRaveInternal sSharedInstance = new bfgRaveInternal();
    private String mVolatileRaveId = null;
    private boolean mIsShowingRaveModal = false;
    /**
     * Cached HMID of the current Rave user.
     */
    private String mHmid = null;

    private bfgRaveInternal() {
    }

    /**
     * Returns the shared instance and registers it as an observer of Rave Id changes.
     */
    @NonNull
    public static synchronized bfgRaveInternal sharedInstance() {
        NSNotificationCenter.defaultCenter();
        // Runs on every call, not only the first. The string must match the name of
        // handleRaveIdChanged.
        NSNotificationCenter.AddObserver(sSharedInstance, "handleRaveIdChanged", BFG_RAVE_ID_CHANGED, null);
        return sSharedInstance;
    }

    /**
     * Returns the cached Rave Id.
     *
     * @return rave Id. Can return null.
     */
    public String raveId() {
        String nullableRaveId = CachedRaveIds.getInstance().getCurrentRaveId();
        // Before Rave initializes, the first id read is kept as the volatile id, and later reads
        // don't overwrite it. nonNullRaveId falls back to it when the cached id is null.
        if (!RaveSocial.isInitialized() && mVolatileRaveId == null) {
            mVolatileRaveId = nullableRaveId;
        }
        return nullableRaveId;
    }

    /**
     * Returns the non null Rave Id.
     *
     * @return rave Id, falling back to the volatile Rave Id and then to a default Rave Id.
     */
    public String nonNullRaveId() {
        String nullableRaveId = raveId();
        if (nullableRaveId == null) {
            nullableRaveId = mVolatileRaveId;
        }
        return nullableRaveId == null ? DEFAULT_RAVE_ID : nullableRaveId;
    }

    /**
     * Returns the HMID of the current Rave user, caching it once Rave is initialized.
     *
     * @return HMID. Can return null.
     */
    @Nullable
    public String hmid() {
        // Once set, mHmid changes only through handleRaveIdChanged or updateHmidCache, so a later
        // user keeps the old value until that notification arrives.
        if (mHmid == null && bfgRave.sharedInstance().isRaveInitialized()
            && RaveSocial.getCurrentUser() != null) {
            // Only update the cache when the cache doesn't have the HMID value.
            mHmid = RaveSocial.getCurrentUser().getThirdPartyId();
        }
        return mHmid;
    }

    public void setVolatileRaveId(String rId) {
        mVolatileRaveId = rId;
    }

    public String getVolatileRaveId() {
        return mVolatileRaveId;
    }

    public void clearVolatileId() {
        mVolatileRaveId = null;
    }

    public boolean showingRaveModal() {
        return mIsShowingRaveModal;
    }

    public void setShowingRaveModal(boolean showingRaveModal) {
        mIsShowingRaveModal = showingRaveModal;
        // Placements are suppressed exactly while a Rave modal is showing.
        bfgPlacements.sharedInstance().setSuppressPlacement(showingRaveModal);
    }

    /**
     * Public so it can be called by name as the observer. The notification itself is not read.
     */
    public void handleRaveIdChanged(NSNotification notification) {
        //UpdateHmid cache first so that it is ready when log is called.
        updateHmidCache();
        logAgeGateSegmentationEvent();
    }

    /**
     * Unlike hmid(), this overwrites an existing value. It keeps the old one when Rave is not
     * initialized or there is no current user.
     */
    private void updateHmidCache() {
        if (bfgRave.sharedInstance().isRaveInitialized()
            && RaveSocial.getCurrentUser() != null) {
            mHmid = RaveSocial.getCurrentUser().getThirdPartyId();
        }
    }

    private void logAgeGateSegmentationEvent() {
        bfgAgeGate.logAgeGateSegmentationEvent();
    }

}
