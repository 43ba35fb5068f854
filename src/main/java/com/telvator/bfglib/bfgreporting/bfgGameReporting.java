/*
 * Turns game-progress calls into analytics events. Most public log methods just forward a fixed
 * placement name to the bfgPlacements singleton. logCustomEvent checks its arguments, may hand the
 * event to bfgKontagent, then rebuilds it as a flat table for bfgReporting. The rewarded-video
 * methods fill a bfgMTSWrapperParams with default values plus a bfgCustomEventParams payload and
 * send it at once. The single shared instance also holds player state and the purchase location,
 * which the two paywall-shown methods overwrite.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.Hashtable;
import java.util.Map;

/**
 * Wrapper class for logging events that involve game progression.
 */
public class bfgGameReporting {

    public static final String TAG = "bfgGameReporting";

    // Constants
    public static final String BFG_DEFAULT_D1_STRING = "gameplay";

    // IAP Button Press Constants

    /** Button Index for Buy Button */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    /** Button Index for Restore Button */
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    /** Button Index for Later Button */
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    /** Button Index for Close Button */
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    // Purchase locations

    /** Defines the undefined purchase location. Used as a default value. */
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";
    /** Defines the main menu purchase location. */
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    /** Defines the paywall purchase location. */
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";

    /**
     * Null until setPlayerSpend is first called, which is why getPlayerSpend is nullable; the
     * float argument is boxed on assignment.
     */
    private Float mPlayerSpend = null;
    private String mLastLevelPlayed = null;
    /**
     * Holds the map passed to setCustomData by reference, so later changes the caller makes to it
     * show through getCustomData; may be null.
     */
    private Map<Long, String> mCustomData = null;
    /**
     * Starts as undefined and keeps the last shown paywall type, because the matching closed
     * methods never change it.
     */
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    /**
     * Returns a singleton instance of this class.
     */
    @NonNull
    public static bfgGameReporting sharedInstance()
    {
        // The instance is built on the first call here, when the holder class is first
        // initialized, not when this class loads.
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

    /**
     * The JVM initializes this holder class exactly once, so concurrent first calls to
     * sharedInstance still get one instance without explicit locking.
     */
    private static class bfgGameReporting_SingletonWrapper
    {
        static final bfgGameReporting INSTANCE = new bfgGameReporting();
    }

    private bfgGameReporting()
    {
    }

    @NonNull
    public final String getPurchaseLocation() { return mPurchaseLocation; }

    /**
     * Records the fixed placement mainmenu_shown; the other fixed-name log methods below follow
     * the same single call with their own names.
     */
    public void logMainMenuShown()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    public void logOptionsShown()
    {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    public void logLevelStart(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    public void logLevelFinished(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    public void logMiniGameStart(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    public void logMiniGameSkipped(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    public void logMiniGameFinished(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    public void logAchievementEarned(@Nullable String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    /**
     * Maps the button index constants to "buy", "restore", "later" or "close"; any other index,
     * such as 7, falls to the default and becomes an empty string.
     */
    public void logIAPButtonTapped(int buttonNumber)
    {
        String button;
        switch (buttonNumber)
        {
            case BFG_PURCHASE_BUTTON_BUY:
                button = "buy";
                break;
            case BFG_PURCHASE_BUTTON_RESTORE:
                button = "restore";
                break;
            case BFG_PURCHASE_BUTTON_LATER:
                button = "later";
                break;
            case BFG_PURCHASE_BUTTON_CLOSE:
                button = "close";
                break;
            default:
                button = "";
                break;
        }

        Hashtable<String, Object> data = new Hashtable<>();
        data.put("button", button);
    }

    public void logGameCompleted()
    {
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    public void logGameHintRequested()
    {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logPurchaseMainMenuShown()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        // Overwrites any earlier value, so getPurchaseLocation reports main until a paywall is
        // shown.
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    public void logPurchaseMainMenuClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    public void logPurchasePayWallShown(@Nullable String productID)
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        // Switches getPurchaseLocation to paywall until logPurchaseMainMenuShown runs again.
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    public void logPurchasePayWallClosed(@Nullable String productID)
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    public boolean logCustomEvent(@NonNull final String eventName, @Nullable Integer value, @Nullable Integer level, @Nullable String details1, @Nullable String details2, @Nullable String details3, @NonNull final Hashtable<String, Object> data)
    {
        boolean isValid = bfgAssert.isNotNull(eventName, "name param cannot be null in logCustomEvent")
                && bfgAssert.isNotNull(data, "data param cannot be null in logCustomEvent");

        if (bfgKontagent.sharedInstance().isEnabled())
        {
            isValid = bfgKontagent.logCustomEvent(eventName, value, level, details1, details2, details3, data);
        }

        if (isValid)
        {
            // userID is a long, so Long.toString yields a non-null player ID; this matters because
            // Hashtable.put throws on a null value.
            logCustomEventToMTS(eventName, Long.toString(bfgManager.sharedInstance().userID()), value, level, details1, details2, details3, data);
        }

        return isValid;
    }

    /**
     * Copies data into a new table, so the caller's table is left unchanged, then adds its own
     * keys, which overwrite same-named keys from data. Example: name "bonus", value 5, empty
     * details1 and an empty data table give {value=5, s=<id>, name=bonus, details1=gameplay},
     * logged under the event name gameplay.
     */
    private void logCustomEventToMTS(@NonNull final String eventName, final @Nullable String playerID, @Nullable Integer value, @Nullable Integer level, @Nullable String details1, @Nullable String details2, @Nullable String details3, @NonNull final Hashtable<String, Object> data)
    {
        Hashtable<String, Object> hashtable = new Hashtable<>();
        hashtable.putAll(data);
        if (value != null) { hashtable.put("value", value); }
        if (level != null) { hashtable.put("level", level); }
        hashtable.put("s", playerID);
        if (!TextUtils.isEmpty(eventName)) { hashtable.put("name", eventName); }
        // A null or empty details1 falls back to "gameplay", the same text as
        // BFG_DEFAULT_D1_STRING; the chosen value is also the event name passed to bfgReporting
        // below.
        if (TextUtils.isEmpty(details1)) { details1 = "gameplay"; }
        hashtable.put("details1", details1);
        if (!TextUtils.isEmpty(details2)) { hashtable.put("details2", details2); }
        if (!TextUtils.isEmpty(details3)) { hashtable.put("details3", details3); }
        bfgReporting.sharedInstance().logCustomEvent(details1, hashtable);
    }

    public void logCustomPlacement(@NonNull String placement)
    {
        bfgPlacements.sharedInstance().logPlacement(placement);
    }

    /**
     * Sends a rewarded video event for the given provider and optional location immediately.
     */
    public void logRewardedVideoSeenWithProvider(@NonNull String provider, @Nullable String videoLocation)
    {
        // A null or empty provider is logged as an error, and nothing is sent.
        if (TextUtils.isEmpty(provider))
        {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            return;
        }

        // populateWithDefaultValues fills the routing and context fields first; eventType is then
        // overridden with bfgCustom.
        bfgMTSWrapperParams mtsParams = new bfgMTSWrapperParams();
        mtsParams.populateWithDefaultValues();
        mtsParams.eventType = "bfgCustom";

        bfgCustomEventParams customParams = new bfgCustomEventParams();
        Hashtable<String, Object> userInfo = new Hashtable<>();
        // Example: provider "AdNet" with location "Shop" yields {watchedVideo=1, provider=adnet,
        // videoLocation=shop}; a null or empty location leaves out the videoLocation key.
        userInfo.put("watchedVideo", 1);
        userInfo.put("provider", provider.toLowerCase());
        if (!TextUtils.isEmpty(videoLocation))
        {
            userInfo.put("videoLocation", videoLocation.toLowerCase());
        }
        customParams.eventData = userInfo;
        customParams.eventName = "rewardedVideo";
        mtsParams.data = customParams;

        String url = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");

        // Sent at once to the telemetry endpoint built just above, instead of being recorded as a
        // placement.
        bfgReporting.sharedInstance().sendEventImmediately(mtsParams, url, true);
    }

    /**
     * Sends a rewarded video event for the given provider without a location.
     */
    public void logRewardedVideoSeenWithProvider(@NonNull String provider)
    {
        // Passes a null location, so the payload carries no videoLocation key.
        logRewardedVideoSeenWithProvider(provider, null);
    }

    /** Returns the player spend */
    @Nullable
    public Float getPlayerSpend()
    {
        return mPlayerSpend;
    }

    /**
     * Sets the player spend.
     *
     * @param playerSpend The player spend
     */
    public void setPlayerSpend(float playerSpend)
    {
        mPlayerSpend = playerSpend;
    }

    /** Gets the last level that the player ended on */
    @Nullable
    public String getLastLevelPlayed()
    {
        return mLastLevelPlayed;
    }

    /**
     * Sets the last level the player played
     *
     * @param lastLevelPlayed a string ID to identify the last level the player ended on.
     */
    public void setLastLevelPlayed(@NonNull String lastLevelPlayed)
    {
        bfgAssert.isNotNull(lastLevelPlayed, "lastLevelPlayed param cannot be null in setLastLevelPlayed");

        mLastLevelPlayed = lastLevelPlayed;
    }

    /**
     * Sets the custom data.
     *
     * @param customData the custom data
     */
    public void setCustomData(@Nullable Map<Long, String> customData)
    {
        mCustomData = customData;
    }

    /**
     * Gets the custom data dictionary used by bfgGameReporting.
     */
    public Map<Long, String> getCustomData()
    {
        return mCustomData;
    }

    /**
     * Registers a callback to be invoked when the deep link is opened. See {@link bfgDeepLinkTracker} for more information.
     *
     * @param deepLinkListener {@link bfgDeepLinkListener} to be invoked.
     */
    public void setDeepLinkListener(bfgDeepLinkListener deepLinkListener)
    {
        // Forwards to the bfgDeepLinkTracker singleton; this class keeps no reference to the
        // listener.
        bfgDeepLinkTracker.getInstance().setDeepLinkListener(deepLinkListener);
    }

}
