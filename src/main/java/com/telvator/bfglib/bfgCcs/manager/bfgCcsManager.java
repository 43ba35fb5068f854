/*
 * Shows corner cross-sell buttons over activities and opens an interstitial ad when one is tapped,
 * using a single shared manager instance. Public calls go through sharedInstance(), which blocks
 * until initialize() has read the settings and, when the feature is enabled, started the JSON
 * config download from the network or from SAMPLE_JSON. A show request passes through up to three
 * queues: a partial list while no config exists, a per-placement blocked list until both the
 * button image and the interstitial have loaded, and a per-activity deferred list until the
 * activity is resumed. Load callbacks count down each request's remainingDependencies, and
 * activity lifecycle callbacks update the showability map and release deferred requests. Taps log
 * tracking events, show the placement's interstitial and move the placement rotation index on, and
 * some of those moves are saved in settings.
 */
package com.telvator.bfglib.bfgCcs.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonBase;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonTapListener;
import com.telvator.bfglib.bfgCcs.button.bfgCcsDialogButton;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgImageCache;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in the one instance built at class load. Most maps are SparseArrays keyed by
 * Activity.hashCode(), by placement index or by placement-name hashCode(), so two keys with the
 * same int hash share one entry.
 */
public class bfgCcsManager
{
    /**
     * Something a user provides when requesting a bfgCcs button be shown.
     * Top level fields/bounds comes from user.
     */
    private static class ShowButtonRequest
    {
        /**
         * Weak, so a queued request does not keep a finished activity alive; the code that reads a
         * request checks get() for null and drops or skips the request.
         */
        public WeakReference<Activity> activityRef;
        /**
         * Caller-supplied bounds, converted with getRect() when showButton(ShowButtonRequest)
         * builds the button.
         */
        public bfgRect frame;

        // sub-param of CcsConfigParam (top level config)
        public bfgCcsPlacementParam placementParam; // contains imageSourceUrl

        // In order to render button, we need to download button image and load associated interstitial
        public int remainingDependencies;

        /**
         * The count starts at 2, one for the button image and one for the interstitial. The main
         * showButton recomputes it with getDependencyCount once a config exists, and requests
         * moved out of the partial list by updateRequestsWithConfig keep 2.
         */
        public ShowButtonRequest(Activity activity, bfgRect frame, bfgCcsPlacementParam placementParam)
        {
            this.activityRef = new WeakReference<>(activity);
            this.frame = frame;
            this.placementParam = placementParam;
            this.remainingDependencies = 2;
        }
    }

    /**
     * downloadConfig moves NOT_LOADED to LOADING, a valid response sets LOADED, and a failed
     * download goes back to NOT_LOADED so that a later downloadConfig call can try again.
     */
    private enum CcsConfigurationState { NOT_LOADED, LOADING, LOADED };

    /**
     * Chooses the channel source, the event name and the shown or clicked flag in
     * getMktTrackingEventParams.
     */
    private enum CcsEventType { BUTTON_SHOWN, BUTTON_CLICKED, AD_SHOWN, AD_CLICKED};

    // This map is essentially a 1:1 map. It allows us to use either the activity and placement name as a
    // key to look up one or the other. It keeps a weak reference to the activity.

    private static class bfgCcsActivityPlacementMap
    {
        private static final String TAG = bfgCcsActivityPlacementMap.class.getSimpleName();

        /**
         * Activity hash to placement name. It mirrors the next array, and size() logs a warning
         * when their counts differ.
         */
        private SparseArray<String> mActivityHashToPlacementName = new SparseArray<>();
        /**
         * Placement-name hash to activity, held weakly so the map does not keep a destroyed
         * activity alive.
         */
        private SparseArray<WeakReference<Activity>> mPlacementNameHashToActivityRef = new SparseArray<>();

        /**
         * If the activity already maps to a different name, both old entries are removed before
         * the new pair goes in. The same name again changes nothing. Example: with A mapped to
         * "p1", add(A, "p2") removes A->"p1" and "p1"->A, then adds A->"p2" and "p2"->A.
         */
        public synchronized void add(Activity activity, String placementName)
        {
            String existingPlacementName = mActivityHashToPlacementName.get(activity.hashCode());
            if((existingPlacementName != null) && (!existingPlacementName.equals(placementName)))
            {
                mActivityHashToPlacementName.remove(activity.hashCode());
                mPlacementNameHashToActivityRef.remove(existingPlacementName.hashCode());
            }

            // Also true after the removal above, so a changed name is always re-added.
            // SparseArray.append behaves like put when the key is not above the largest key, so an
            // existing key is replaced rather than duplicated.
            if((existingPlacementName == null) || (!existingPlacementName.equals(placementName)))
            {
                mActivityHashToPlacementName.append(activity.hashCode(), placementName);
                mPlacementNameHashToActivityRef.append(placementName.hashCode(), new WeakReference<>(activity));
            }
        }

        /**
         * Removes both directions, using the stored name to find the reverse entry. An activity
         * with no stored name only logs a warning.
         */
        public synchronized void remove(Activity activity)
        {
            String placementName = mActivityHashToPlacementName.get(activity.hashCode());

            mActivityHashToPlacementName.remove(activity.hashCode());

            if(placementName != null)
                mPlacementNameHashToActivityRef.remove(placementName.hashCode());
            else
                bfgLog.w(TAG, "Could not find original placement name for activity");
        }

        public synchronized void remove(String placementName)
        {
            // The activity is reached through the weak reference. If it has been collected, only
            // the name-keyed entry is removed and the activity-keyed entry stays.
            Activity activity = mPlacementNameHashToActivityRef.get(placementName.hashCode()).get();

            mPlacementNameHashToActivityRef.remove(placementName.hashCode());

            if(activity != null)
                mActivityHashToPlacementName.remove(activity.hashCode());
            else
                bfgLog.w(TAG, "Could not find activity for placement name " + placementName);
        }

        public synchronized String getPlacementName(Activity activity) { return mActivityHashToPlacementName.get(activity.hashCode()); }

        public synchronized Activity getActivity(String placementName) { return mPlacementNameHashToActivityRef.get(placementName.hashCode()).get(); }

        /**
         * Returns the count of name-keyed entries; a mismatch with the other array is only logged
         * and does not change the result.
         */
        public synchronized int size()
        {
            int activeActivities = mPlacementNameHashToActivityRef.size();

            if(activeActivities != mActivityHashToPlacementName.size())
                bfgLog.w(TAG, "bfgCcsActivityPlacementMap sizes don't match");

            return activeActivities;
        }
    }

    private static final String CCS_BUTTON_CHANNEL_SOURCE = "crossSellButton";
    private static final String CCS_AD_CHANNEL_SOURCE = "crossSellButtonAd";
    private static final String CCS_EVENT_NAME = "crossSellButton";
    /**
     * A 60 MiB disk cache for the OkHttp downloader that Picasso uses for button images.
     */
    private static final int MAX_IMAGE_DISK_CACHE_SIZE = 60 * 1024 * 1024;
    /**
     * Formatted with the placement name for the toast shown when the sample button is tapped.
     */
    private static final String SAMPLE_BUTTON_TOAST_MESSAGE = "Sample CCS button\nPlacement = %s\nInterstitials are not displayed";
    /**
     * Parsed in place of the network config when the sample button is enabled. The sample branch
     * of loadDependencies reports placements 0 and 1 under these two names as loaded, so the two
     * must stay in step.
     */
    private static final String SAMPLE_JSON = "{     version: \"1.0\",     bundleId: \"com.example.sampleapp\",     placements: [         {             placementName: \"ccs_default_1\",             ccsButton: {                 imageSourceURL: \"https://images.crosssell.example/1\",                 animation: {                     type: \"shake\",                     frequency: 5                 }             }         },         {             placementName: \"ccs_default_2\",             ccsButton: {                 imageSourceURL: \"https://images.crosssell.example/2\",                 animation: {                     type: \"bounce\",                     frequency: 5                 }             }         }     ] }";

    private enum ActivityState { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED };

    /**
     * Settings key under which mNextPlacementIndex is restored in the constructor and saved after
     * an interstitial is shown.
     */
    private static final String BFG_CCS_NEXT_PLACEMENT_INDEX = "bfg_ccs_next_placement_index";
    /**
     * Placement-name sentinel; showButton and updateRequestsWithConfig pick a placement from the
     * rotation for requests that carry it.
     */
    private static final String BFG_CCS_UNKNOWN_PLACEMENT_NAME = "unknown";
    private static final String BFG_CCS_UNKNOWN_GAME_LOCATION = "unknown";
    private static final String BUTTON_IMAGE = "image";
    private static final String BUTTON_ANIMATION = "animation";
    private static final String BUTTON_PLACEMENT = "buttonLocation";
    /**
     * Sentinel for "no placement index"; getNextPlacementIndex stores it in mNextPlacementIndex
     * when there is no config or no valid placement.
     */
    private static final int ERROR_VALUE = -1;
    /**
     * The sanitized application package name is appended as the last path segment in
     * downloadConfig.
     */
    private static final String BFG_CCS_CONFIG_BASE_URL = "https://api.crosssell.example/crosssell/v1/games";

    private CcsConfigurationState mConfigurationState;
    private boolean mUseSampleCcsButton = false;
    /**
     * Set only at the end of startManager; showButton, hideButton and isShowing refuse to work
     * while it is false, which is the case whenever the feature is disabled.
     */
    private boolean mIsStarted = false;
    /**
     * The last location given to showButton. It is reused when a button is re-shown after a tap
     * and is sent as the buttonLocation event value.
     */
    private String mCurrentGameLocation;
    private int mNextPlacementIndex;  // Index of the next placement to show; persisted in settings.

    /**
     * Null until a valid config arrives, and set back to null if a downloaded config is invalid.
     */
    private bfgCcsConfigParam mCcsConfigParams;
    /**
     * Placement-name hash to the interstitial's channel source id; a present key means the
     * interstitial for that name is cached.
     */
    private SparseArray<Object> mLoadedAdsForPlacementMap = new SparseArray<>();
    /**
     * Placement index to a placeholder object; a present key means the button image for that index
     * is in the memory cache.
     */
    private SparseArray<Object> mLoadedBtnImgsForPlacementMap = new SparseArray<>();
    /**
     * One button per activity hash; a new button for the same activity replaces the old entry.
     */
    private SparseArray<bfgCcsButtonBase> mButtonForActivityMap = new SparseArray<>();
    /**
     * Placement index to the last activity whose button show was logged, used to log a show once
     * per activity class until a new play session clears it.
     */
    private SparseArray<WeakReference<Activity>> mReportedActivityForPlacement = new SparseArray<>();
    /**
     * Every live button, scanned by isShowing(); destroyButton removes buttons from it.
     */
    private List<bfgCcsButtonBase> mButtons = new ArrayList<>();
    /**
     * Built with mImageCache as its memory cache, so images fetched here can be read back directly
     * from mImageCache by URL key.
     */
    private Picasso mPicasso;
    private Cache mImageCache;

    // List of requests to show a button, where the CcsConfigParams have not been downloaded yet.
    // When the config is downloaded, the requests are moved into the blocked list (mBlockedRequestsForPlacementMap).
    private List<ShowButtonRequest> mPartialShowRequests = new ArrayList<>();

    // List of blocked requests for each placement, waiting for the button image and the interstitial to load.
    private SparseArray<ArrayList<ShowButtonRequest>> mBlockedRequestsForPlacementMap = new SparseArray<>();

    // Requests per activity that are shown the next time the activity is resumed.
    private SparseArray<ArrayList<ShowButtonRequest>> mDeferredRequestsForActivityMap = new SparseArray<>();

    /**
     * Placement chosen for each activity. removeBlockedRequestsForActivity uses it to find which
     * blocked list to search.
     */
    private bfgCcsActivityPlacementMap mActivityPlacementMap = new bfgCcsActivityPlacementMap();
    /**
     * True only while the activity is resumed according to the lifecycle callbacks; at
     * registration it starts from whether the decor view is shown.
     */
    private SparseBooleanArray mActivityShowabilityMap = new SparseBooleanArray();

    /**
     * Used as a set of activity hashes that have requested a button; the lifecycle callbacks stay
     * registered while it is not empty.
     */
    private SparseArray<Object> mActivitiesWithButtonsMap = new SparseArray<>();

    /**
     * Created lazily by registerForLifecycleCallbacks and reused for every later registration and
     * unregistration.
     */
    private bfgCcsActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private static final String TAG = bfgCcsManager.class.getSimpleName();
    /**
     * Built eagerly at class load, so the constructor runs then and needs bfgManager's base
     * context to be available at that point.
     */
    private static bfgCcsManager sSharedInstance = new bfgCcsManager();

    // A gateway used to block public calls to the bfgCcsManager until the initialize routine has been executed
    private static Gateway sGateway = new Gateway(TAG);

    /**
     * Blocks the calling thread until initialize() opens the gateway. The tap delegate and the
     * lifecycle callbacks also reach the manager through here.
     */
    public static bfgCcsManager sharedInstance()
    {
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Reads the "cornerCrossSell" settings table. Any exception, such as a missing Boolean being
     * unboxed or a value of another type, is logged. Example: isEnabled true but useSampleButton
     * missing throws after the flag is set, so the manager still starts, without the sample
     * button.
     */
    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        boolean isCornerCrossSellEnabled = false;
        boolean useSampleButton = false;

        try
        {
            Hashtable config = (Hashtable)bfgSettings.get("cornerCrossSell");

            if(config != null)
            {
                // The unboxing throws if "isEnabled" is absent, which leaves the feature disabled.
                isCornerCrossSellEnabled = (Boolean) config.get("isEnabled");
                if(isCornerCrossSellEnabled)
                {
                    useSampleButton = (Boolean) config.get("useSampleButton");
                }
                else
                {
                    bfgLog.d(TAG, "CCS is disabled in settings");
                }
            }
            else
            {
                bfgLog.i(TAG, "Not initializing CCS - not in settings");
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Failed to initialize corner cross-sell : invalid start-up settings", e);
        }

        // Only an enabled feature starts the manager; otherwise mIsStarted stays false and the
        // public API logs errors and does nothing.
        if(isCornerCrossSellEnabled)
        {
            bfgLog.debug(TAG, "STARTUP: bfgCcsManager.startManager called");
            sSharedInstance.startManager(useSampleButton);
            bfgLog.debug(TAG, "STARTUP: bfgCcsManager.startManager completed");
        }

        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened whether or not the feature is enabled, so callers waiting in sharedInstance() are
        // always released once initialize runs.
        sGateway.open();
    }

    /**
     * Contacts CCS services for current configuration unless a sample button has been specified.
     */
    private void startManager(boolean useSampleCcsButton)
    {
        mUseSampleCcsButton = useSampleCcsButton;
        mConfigurationState = CcsConfigurationState.NOT_LOADED;

        bfgLog.d(TAG, String.format(Locale.getDefault(), "CCS manager started. Last interacted placement index is: %s", mNextPlacementIndex));

        // With the sample button, the config is parsed and processed synchronously inside this
        // call. Otherwise a network request is queued.
        downloadConfig();

        mIsStarted = true;
    }

    /**
     * Entry point for displaying cross-sell button. Optionally provide game location.
     */
    public void showButton(@NonNull Activity activity, @NonNull bfgRect buttonBounds)
    {
        // Uses the "unknown" game location.
        showButton(activity, buttonBounds, BFG_CCS_UNKNOWN_GAME_LOCATION);
    }

    /**
     * Entry point for displaying cross-sell button. Optionally provide game location.
     */
    public void showButton(@NonNull final Activity activity, @NonNull final bfgRect buttonBounds, @Nullable String gameLocation)
    {
        // Validates input, rotates to the next placement, reuses or replaces the activity's
        // existing button, registers lifecycle tracking, then shows, defers or blocks the request
        // depending on loaded dependencies and on whether the activity is resumed.
        if (bfgAssert.isNotNull(activity, "Unable to render CCS button. Activity instance cannot be null") &&
                bfgAssert.isNotNull(buttonBounds,"Unable to render CCS button. Button bounds cannot be null"))
        {
            bfgLog.d(TAG, "showButton called : " + activity);

            if (!mIsStarted)
            {
                bfgLog.e(TAG, "Failed to show CCS button : bfgCcsManager has not been started");
                return;
            }

            // The check compares the calling thread with the thread of the activity's main looper,
            // so calls from a background thread are rejected.
            if (Thread.currentThread() != activity.getMainLooper().getThread())
            {
                bfgLog.e(TAG, "Failed to show button - showButton must be called from the UI thread");
                return; //<------------------------- EARLY EXIT
            }

            mCurrentGameLocation = gameLocation;

            // The getNextPlacementParam method has a side-effect: it advances mNextPlacementIndex
            // to the next valid placement in the config.
            bfgCcsPlacementParam placementParam = getNextPlacementParam();
            // Also null when no config has loaded yet, because getNextPlacementIndex returns
            // ERROR_VALUE when there are no placements.
            if (placementParam == null)
            {
                bfgLog.e(TAG, "Failed to show button - no valid placements");
                return; //<------------------------- EARLY EXIT
            }

            int newPlacementIndex = placementParam.getPlacementIndex();
            String originalPlacementName = placementParam.getPlacementName(); // Used as the activity's placement key below.

            // An existing button on the same placement index is re-shown. Otherwise it is
            // destroyed before a new request is built for the new placement.
            if (mButtonForActivityMap.get(activity.hashCode()) != null)
            {
                if(showExistingButton(activity, buttonBounds, newPlacementIndex))
                    return; //<-----------------------------  EARLY EXIT
                else
                    bfgLog.debug(TAG, "Placement has changed for activity - removing out-dated button");

                // destroyButton clears the activity's showability entry and may unregister the
                // callbacks, so it has to run before registerForLifecycleCallbacks below, which
                // adds them back.
                destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
            }

            // Records whether the activity is visible now, so a request made while the activity is
            // already resumed can be shown at once.
            registerForLifecycleCallbacks(activity);

            ShowButtonRequest newRequest = new ShowButtonRequest(activity, buttonBounds, placementParam);
            // Case that CcsConfigParam is not loaded
            if(mCcsConfigParams == null || mCcsConfigParams.getPlacements() == null || mCcsConfigParams.getPlacements().isEmpty())
            {
                addToPartialRequests(newRequest);
                mActivityPlacementMap.add(activity, originalPlacementName);
                return; //<-------------------------- EARLY EXIT!
            }

            // Example: with 3 placements and mNextPlacementIndex 3, the index wraps to 0 and the
            // first placement is used.
            if(originalPlacementName.equals(BFG_CCS_UNKNOWN_PLACEMENT_NAME))
            {
                bfgLog.debug(TAG, "Unknown placement - placement index = " + mNextPlacementIndex);

                if(mNextPlacementIndex >= mCcsConfigParams.getPlacements().size())
                {
                    bfgLog.debug(TAG, "Placement index > max - setting to zero");
                    mNextPlacementIndex = 0;
                }

                placementParam = mCcsConfigParams.getPlacements().get(mNextPlacementIndex);
            }

            bfgLog.debug(TAG, "Resolved placement name = " + placementParam.getPlacementName());

            newRequest.placementParam = placementParam;
            // Counted for mNextPlacementIndex, which getNextPlacementParam has just moved to the
            // chosen placement. Example: image cached but interstitial not yet cached gives 1.
            newRequest.remainingDependencies = getDependencyCount(mNextPlacementIndex);

            // Stores the name taken before the "unknown" case above, not the name of the placement
            // the request resolved to.
            mActivityPlacementMap.add(activity, originalPlacementName);

            if(areDependenciesMet(newRequest))
            {
                if(canActivityShowButton(activity))
                {
                    bfgLog.debug(TAG, "Showing button - dependencies met and activity resumed");
                    showButton(newRequest);
                }
                else
                {
                    bfgLog.debug(TAG, "Deferring request - activity is not resumed");
                    addToDeferredList(newRequest);
                }
            }
            else
            {
                // Blocked dependencies.
                // A blocked request becomes an unblocked request when dependencies are met, and then
                // is moved into the deferred list if the activity is not resumed, or goes straight
                // to showing the button.
                bfgLog.debug(TAG, "Blocking request - dependencies not met");
                addToBlockedRequestsList(newRequest);
            }
        }
    }

    /**
     * Hides the activity's button, cancels every queued request for the activity and destroys its
     * button and tracking state.
     */
    public void hideButton(@NonNull final Activity activity)
    {
        // isNull returns true for a null activity, which ends the call here.
        if(bfgAssert.isNull(activity,"Unable to hide CCS button. Activity instance cannot be null."))
            return;

        bfgLog.d(TAG, "hideButton called : " + activity);

        if (!mIsStarted)
        {
            bfgLog.e(TAG, "Failed to hide CCS button : bfgCcsManager has not been started");
            return;
        }

        if (Thread.currentThread() != activity.getMainLooper().getThread())
        {
            bfgLog.e(TAG, "Failed to hide button - hideButton must be called from the UI thread");
            return; //<------------------------ EARLY EXIT
        }

        hideButtonInternal(activity);

        // Must run before destroyButton: removeBlockedRequestsForActivity finds the placement
        // through mActivityPlacementMap, and destroyButton removes that entry.
        cancelRequests(activity);

        destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
    }

    /**
     * Returns whether any corner cross-sell button is currently displayed.
     */
    public boolean isShowing()
    {
        if(!mIsStarted)
        {
            bfgLog.e(TAG, "API called but bfgCcsManager has not been started");
            return false;
        }

        // Every entry is cast to bfgCcsDialogButton, the only button type that
        // showButton(ShowButtonRequest) creates.
        for(bfgCcsButtonBase button: mButtons)
        {
            if(((bfgCcsDialogButton)button).isShowing())
                return true;
        }

        return false;
    }

    @NonNull
    public static bfgRect
    createCcsButtonBounds(@NonNull Activity activity, float sizeIndicator,
                          @NonNull bfgAnchorLocation ccsButtonHorizontalAnchor,
                          @NonNull bfgAnchorLocation ccsButtonVerticalAnchor)
    {
        // Any null argument yields an empty bfgRect instead of throwing.
        if(!bfgAssert.isNotNull(activity, "Activity parameter cannot be null in createCcsButtonBounds")
                || !bfgAssert.isNotNull(ccsButtonHorizontalAnchor, "horizontalAnchor parameter cannot be null in createCcsButtonBounds")
                || !bfgAssert.isNotNull(ccsButtonVerticalAnchor, "verticalAnchor parameter cannot be null in createCcsButtonBounds"))
            return new bfgRect();

        Rect displayRect = new Rect();
        // Fills displayRect with the part of the window not covered by system decorations, so
        // offsets are measured inside that visible area.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);

        int displayWidth = displayRect.width();
        int displayHeight = displayRect.height();
        float aspectRatio = (float)displayWidth/displayHeight;

        int buttonWidth = (int)(displayWidth * sizeIndicator);
        int buttonHeight = (int)(displayHeight * (aspectRatio * sizeIndicator));

        // Set horizontal coordinates
        int startX;
        // Any horizontal anchor other than CENTER or LEFT puts the button at the right edge.
        // Example: (1080-216)/2=432 for CENTER.
        if (ccsButtonHorizontalAnchor == bfgAnchorLocation.CENTER)
            startX = (displayWidth - buttonWidth) / 2;
        else if (ccsButtonHorizontalAnchor == bfgAnchorLocation.LEFT)
            startX = 0;
        else
            startX = displayWidth - buttonWidth;

        // Set vertical coordinates
        int startY = 0;
        // Any vertical anchor other than BOTTOM or CENTER leaves startY at 0, the top.
        if (ccsButtonVerticalAnchor == bfgAnchorLocation.BOTTOM)
            startY = displayHeight - buttonHeight;
        else if (ccsButtonVerticalAnchor == bfgAnchorLocation.CENTER)
            startY = (displayHeight - buttonHeight) / 2;

        return new bfgRect(startX, startY, buttonWidth, buttonHeight);
    }

    /**
     * Private; callers use sharedInstance().
     */
    private bfgCcsManager()
    {
        Context context = bfgManager.getBaseContext();

        mImageCache = new bfgImageCache();

        int maxImageCacheSize = mImageCache.maxSize();
        bfgLog.debug(TAG, "Max button image cache size is " + maxImageCacheSize);

        // fetch() calls in loadDependencies fill this memory cache, and onButtonImageLoaded reads
        // the bitmap back from mImageCache.
        mPicasso = new Picasso.Builder(context)
                .downloader(new OkHttpDownloader(context, MAX_IMAGE_DISK_CACHE_SIZE))
                .memoryCache(mImageCache)
                .build();

        // Restores the rotation position across launches; 0 on first run.
        mNextPlacementIndex = bfgSettings.getInteger(BFG_CCS_NEXT_PLACEMENT_INDEX, 0);

        // Registered by method name, so onNewPlaySession has to stay public and keep its name for
        // the notification to reach it.
        NSNotificationCenter.defaultCenter().addObserver(this, "onNewPlaySession", "bfg_new_play_session", null);
    }

    /**
     * Adds requests that can be fulfilled once the CCS config parameters have been downloaded.
     */
    private void addToPartialRequests(ShowButtonRequest request)
    {
        final String logMessageErrorPrefix = "Unable to process request - ";

        Activity activity = request.activityRef.get();
        if(activity == null)
        {
            bfgLog.debug(TAG, logMessageErrorPrefix + "activity is invalid");
            return;
        }

        // A duplicate is a queued request for the same activity and the same placement index; such
        // a request is dropped.
        boolean addToList = true;

        for(ShowButtonRequest r : mPartialShowRequests)
        {
            Activity a = r.activityRef.get();

            if(a != null && a.equals(activity) && r.placementParam.getPlacementIndex() == request.placementParam.getPlacementIndex())
            {
                addToList = false;
                break;
            }
        }

        if (addToList)
        {
            bfgLog.debug(TAG, "Adding new request to partial list - CCS config not downloaded - " + request.placementParam.getPlacementName());
            mPartialShowRequests.add(request);
        }
        else
        {
            bfgLog.debug(TAG, "Not adding duplicate request to partial list - " + request.placementParam.getPlacementName());
        }
    }

    /**
     * Helper method for handling partial requests.
     */
    private void removePartialRequestsForActivity(Activity activity)
    {
        Iterator<ShowButtonRequest> iter = mPartialShowRequests.iterator();

        // Removes through the iterator so the list can be changed during the walk without a
        // ConcurrentModificationException.
        while (iter.hasNext())
        {
            ShowButtonRequest request = iter.next();

            WeakReference<Activity> activityRef = request.activityRef;

            Activity ccsActivity = activityRef.get();
            if (ccsActivity != null && ccsActivity.equals(activity))
            {
                iter.remove();
            }
        }
    }

    private void addToDeferredList(ShowButtonRequest request)
    {
        Activity activity = request.activityRef.get();
        if(activity == null)
        {
            bfgLog.w(TAG, "unable to defer show button request - activity no longer exists");
            return;
        }

        boolean isDuplicate = false;
        // Requests are grouped by activity hash; the list is created on first use.
        ArrayList<ShowButtonRequest> requestsList = mDeferredRequestsForActivityMap.get(activity.hashCode());

        if(requestsList != null)
        {
            for (ShowButtonRequest r : requestsList)
            {
                Activity a = r.activityRef.get();

                // As with partial requests, the same activity and placement index count as a
                // duplicate, which is not added again.
                if(a != null && a.equals(activity) && r.placementParam.getPlacementIndex() == request.placementParam.getPlacementIndex())
                {
                    isDuplicate = true;
                    break;
                }
            }
        }
        else
        {
            requestsList = new ArrayList<>();
            mDeferredRequestsForActivityMap.append(activity.hashCode(), requestsList);
        }

        if(!isDuplicate)
        {
            requestsList.add(request);
        }
    }

    private void removeDeferredRequestsForActivity(Activity activity)
    {
        int hash = activity.hashCode();
        ArrayList<ShowButtonRequest> requests = mDeferredRequestsForActivityMap.get(hash);
        if(requests != null)
        {
            Iterator<ShowButtonRequest> iter = requests.iterator();

            while (iter.hasNext())
            {
                ShowButtonRequest request = iter.next();

                WeakReference<Activity> activityRef = request.activityRef;

                Activity ccsActivity = activityRef.get();
                if (ccsActivity != null && ccsActivity.equals(activity))
                {
                    iter.remove();
                }
            }

            // Empty lists are dropped so the map does not keep entries for activities with nothing
            // deferred.
            if(requests.isEmpty())
                mDeferredRequestsForActivityMap.remove(hash);
        }
    }

    private void addToBlockedRequestsList(ShowButtonRequest request)
    {
        // Requests are grouped by placement index, so the dependency callbacks for that index can
        // find them.
        int placementIndex = request.placementParam.getPlacementIndex();

        ArrayList<ShowButtonRequest> blockedRequests = mBlockedRequestsForPlacementMap.get(placementIndex);
        boolean isDuplicate = false;

        if(blockedRequests != null)
        {
            for (ShowButtonRequest r : blockedRequests)
            {
                Activity queuedActivity = r.activityRef.get();
                Activity requestActivity = request.activityRef.get();

                // Within one placement's list, a second request from the same activity is a
                // duplicate and is not added.
                if(queuedActivity != null && requestActivity != null && queuedActivity.equals(requestActivity))
                {
                    isDuplicate = true;
                    break;
                }
            }
        }
        else
        {
            blockedRequests = new ArrayList<>();
            mBlockedRequestsForPlacementMap.append(placementIndex, blockedRequests);
        }

        if(!isDuplicate)
        {
            blockedRequests.add(request);
        }
    }

    private void removeBlockedRequestsForActivity(Activity activity)
    {
        // Only the list of the placement currently mapped to the activity is searched. If no
        // config or no mapping exists, placementParam is null and nothing is removed.
        bfgCcsPlacementParam placementParam = getPlacementParam(mActivityPlacementMap.getPlacementName(activity));
        if (placementParam != null)
        {
            int placementIndex = placementParam.getPlacementIndex();

            ArrayList<ShowButtonRequest> blockedRequests = mBlockedRequestsForPlacementMap.get(placementIndex);
            if (blockedRequests != null)
            {
                Iterator<ShowButtonRequest> iter = blockedRequests.iterator();

                while (iter.hasNext())
                {
                    ShowButtonRequest request = iter.next();

                    WeakReference<Activity> activityRef = request.activityRef;

                    Activity ccsActivity = activityRef.get();
                    if (ccsActivity != null && ccsActivity.equals(activity))
                    {
                        iter.remove();
                    }
                }

                // An emptied list is removed so the placement has no stale entry.
                if (blockedRequests.isEmpty())
                    mBlockedRequestsForPlacementMap.remove(placementIndex);
            }
        }
    }

    private boolean isButtonForPlacement(bfgCcsButtonBase button, int placementIndex)
    {
        bfgCcsPlacementParam placementParam = button.getPlacementParam();

        return (placementParam.getPlacementIndex() == placementIndex);
    }

    // Helper method for handling downloaded config.
    // Resolves the placement of each partial request and moves the request into the blocked list.
    private void updateRequestsWithConfig()
    {
        // Called once the config is valid. Each partial request is resolved to a config placement
        // and appended to that placement's blocked list without a duplicate check. The partial
        // list is then cleared.
        if(mPartialShowRequests.isEmpty())
            return; //<------------ EARLY EXIT: no requests to process

        Iterator<ShowButtonRequest> iter = mPartialShowRequests.iterator();

        while(iter.hasNext())
        {
            ShowButtonRequest request = iter.next();

            String placementName = request.placementParam.getPlacementName();

            // Requests for the "unknown" placement take the next valid placement from the
            // rotation, and the activity is re-mapped to that placement's name.
            if(placementName.equals(BFG_CCS_UNKNOWN_PLACEMENT_NAME))
            {
                request.placementParam = getNextPlacementParam();
                request.placementParam.setPlacementIndex(request.placementParam.getPlacementIndex());

                // Update activity placement map
                Activity activity = request.activityRef.get();
                if(activity != null)
                {
                    mActivityPlacementMap.remove(activity);
                    mActivityPlacementMap.add(activity, request.placementParam.getPlacementName());
                }
            }
            else
            {
                // Named requests are re-pointed at the config's own placement object at the same
                // index, so later load updates to that object are seen.
                request.placementParam = mCcsConfigParams.getPlacements().get(request.placementParam.getPlacementIndex());
            }

            ArrayList<ShowButtonRequest> currentBlockedRequests = mBlockedRequestsForPlacementMap.get(request.placementParam.getPlacementIndex());
            if(currentBlockedRequests == null)
            {
                currentBlockedRequests = new ArrayList<>();
                mBlockedRequestsForPlacementMap.put(request.placementParam.getPlacementIndex(), currentBlockedRequests);
            }
            currentBlockedRequests.add(request);
        }

        mPartialShowRequests.clear();
    }

    /**
     * Determines whether a request has met all the state dependencies needed to make a button visible.
     */
    private boolean areDependenciesMet(ShowButtonRequest request)
    {
        // Only exactly zero counts as met.
        return request.remainingDependencies == 0;
    }

    private boolean canActivityShowButton(Activity activity)
    {
        // SparseBooleanArray.get returns false for a missing key, so an activity that has never
        // been registered, or whose entry was deleted, counts as not showable.
        Boolean isActivityResumed = mActivityShowabilityMap.get(activity.hashCode());

        return (isActivityResumed != null && isActivityResumed);
    }

    /**
     * Starts at 2 and subtracts one for a cached button image, keyed by index, and one for a
     * cached interstitial, keyed by the placement-name hash. Example: image loaded and ad not
     * loaded gives 1.
     */
    private int getDependencyCount(int placementIndex)
    {
        int dependencyCount = 2;

        Object btnImgStatusObject = mLoadedBtnImgsForPlacementMap.get(placementIndex);

        if(btnImgStatusObject != null)
            dependencyCount--;

        String placementName = mCcsConfigParams.getPlacements().get(placementIndex).getPlacementName();
        int placementNameHash = placementName.hashCode();

        Object adStatusObject = mLoadedAdsForPlacementMap.get(placementNameHash);

        if(adStatusObject != null)
            dependencyCount--;

        return dependencyCount;
    }

    /**
     * @return true if there is an existing button for the activity and new placement index matches button placement
     */
    private boolean showExistingButton(Activity activity, bfgRect buttonBounds, int newPlacementIndex)
    {
        // Returns true when the existing button was handled here, whether it was re-shown, left
        // hidden because the activity is not resumed, or already visible. A placement mismatch
        // returns false so the caller replaces the button.
        bfgCcsDialogButton button = (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode());
        if(button != null && isButtonForPlacement(button, newPlacementIndex))
        {
            if(!button.isShowing())
            {
                if(canActivityShowButton(activity))
                {
                    bfgLog.d(TAG, "Reshowing existing button");
                    showButton(button, buttonBounds.getRect());
                }
                else
                {
                    bfgLog.debug(TAG, "Not showing existing button - activity is not resumed");
                }
            }
            else
            {
                bfgLog.debug(TAG, "Button is already visible - ignoring");
            }

            return true; //<-------------- EARLY RETURN, short-circuit the request by showing the button again.
        }

       return false;
    }

    /**
     * Called on resume when the activity has no button. Requests for this activity are shown and
     * removed, and requests whose activity has been collected are discarded.
     */
    private void showDeferredRequestsForActivity(Activity activity)
    {
        int hash = activity.hashCode();

        ArrayList<ShowButtonRequest> requests = mDeferredRequestsForActivityMap.get(hash);
        if (requests != null)
        {
            Iterator<ShowButtonRequest> iter = requests.iterator();

            while (iter.hasNext())
            {
                ShowButtonRequest request = iter.next();

                WeakReference<Activity> activityRef = request.activityRef;

                Activity ccsActivity = activityRef.get();
                if(ccsActivity != null)
                {
                    if (ccsActivity.equals(activity))
                    {
                        bfgLog.debug(TAG, "Showing button for deferred request for activity " + activity);
                        showButton(request);
                        iter.remove();
                    }
                }
                else
                {
                    bfgLog.debug(TAG, "Found deferred show request with obsolete activity - removing");
                    iter.remove();
                }
            }

            // The activity's entry is dropped once nothing is left for it.
            if (requests.isEmpty())
                mDeferredRequestsForActivityMap.remove(hash);
        }
    }

    /**
     * Shows a button based on the current cross-sell placement if one is not already visible.
     */
    private void showButtonInternal(Activity activity, Rect buttonBounds)
    {
        bfgLog.debug(TAG, "showButtonInternal called : " + activity);
        // An existing hidden button is re-shown with its own stored bounds. Otherwise a new
        // showButton call starts from the passed bounds and the last game location.
        bfgCcsDialogButton button = (bfgCcsDialogButton) mButtonForActivityMap.get(activity.hashCode());
        if (button != null)
        {
            if (!button.isShowing())
                showButton(button, button.getBounds());
            else
                bfgLog.debug(TAG, "Not showing button - already displayed : " + activity);
        }
        else
        {
            // Reuse the previous bounds.
            if(buttonBounds != null && activity != null)
            {
                showButton(activity, new bfgRect(buttonBounds), mCurrentGameLocation);
            }
            else
            {
                bfgLog.debug(TAG, "Unable to show next placement - bounds or activity is null");
            }
        }
    }

    /**
     * Creates a button for the request and shows it.
     */
    private void showButton(ShowButtonRequest request)
    {
        // Builds a new dialog button for the request's activity and placement, records it in the
        // per-activity map and the button list, attaches the tap delegate and shows it at the
        // request's frame. A collected activity only logs.
        bfgLog.debug(TAG, "showButton called : request = " + request);
        Activity activity = request.activityRef.get();

        if(activity != null)
        {
            bfgCcsDialogButton cornerCrossSellButton = new bfgCcsDialogButton(activity, request.placementParam);
            mButtonForActivityMap.append(activity.hashCode(), cornerCrossSellButton);

            cornerCrossSellButton.setOnTapListener(new bfgCcsButtonDelegateImpl());
            mButtons.add(cornerCrossSellButton);
            showButton(cornerCrossSellButton, request.frame.getRect());
        }
        else
        {
            bfgLog.debug(TAG, "Unable to show button - activity has been destroyed");
        }
    }

    /**
     * Shows the button in its own context, which is cast to Activity. On success a BUTTON_SHOWN
     * event is logged unless that placement was already reported for the same activity class.
     */
    private void showButton(bfgCcsButtonBase button, Rect buttonBounds)
    {
        bfgLog.debug(TAG, "showButton called : button is " + button);

        final bfgCcsDialogButton cornerCrossSellButton = (bfgCcsDialogButton) button;

        final Activity activity = (Activity) cornerCrossSellButton.getContext();

        if (activity != null)
        {
            cornerCrossSellButton.show(activity, buttonBounds, new bfgCcsDialogButton.ShowButtonCallback()
            {
                @Override
                public void onSuccess()
                {
                    bfgLog.d(TAG, "Button shown for activity " + activity);

                    bfgCcsPlacementParam placementParam = cornerCrossSellButton.getPlacementParam();
                    if(!wasAlreadyReported(placementParam.getPlacementIndex(), activity))
                    {
                        bfgLog.debug(TAG, "Logging button show for (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName());
                        logCcsEvent(CcsEventType.BUTTON_SHOWN, placementParam.getPlacementName());
                        // Recording the activity here makes later shows of this placement index in
                        // the same activity class skip logging until a new play session clears the
                        // map.
                        mReportedActivityForPlacement.put(placementParam.getPlacementIndex(), new WeakReference<Activity>(activity));
                    }
                    else
                    {
                        bfgLog.debug(TAG, "Not logging button show - already reported - for (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName());
                    }
                }

                @Override
                public void onFail(String reason)
                {
                    bfgLog.w(TAG, reason);
                }
            });
        }
        else
        {
           bfgLog.w(TAG, "Unable to show button - activity is null");
        }
    }

    /**
     * Example: placement 0 reported from an instance of one activity class; a new instance of the
     * same class returns true, an activity of another class returns false, and a collected
     * reference returns false.
     */
    private boolean wasAlreadyReported(int placementIndex, Activity activity)
    {
        WeakReference<Activity> weakActivity = mReportedActivityForPlacement.get(placementIndex);

        if(weakActivity != null)
        {
            Activity refActivity = weakActivity.get();

            // Reported once per activity class for the placement.
            if ((refActivity != null) && (activity != null) && (refActivity.getClass().equals(activity.getClass())))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides the button of the activity without destroying it.
     */
    private void hideButtonInternal(Activity activity)
    {
        bfgLog.debug(TAG, "hideButtonInternal called : " + activity);

        // Only hides; the button stays in the maps so a later resume can show it again.
        bfgCcsDialogButton button = (bfgCcsDialogButton)getButton(activity);
        if(button == null)
            return;

        if(button.isShowing())
        {
            bfgLog.debug(TAG, String.format(Locale.getDefault(), "hiding CCS button for %s.", button.getPlacementParam().getPlacementName()));
            button.hide();
        }
        else
        {
            bfgLog.debug(TAG, String.format(Locale.getDefault(), "Unable to hide CCS button for %s - not showing.", button.getPlacementParam().getPlacementName()));
        }
    }

    /**
     * Clears all three queues for the activity. Partial and deferred removal match on the activity
     * itself, and blocked removal relies on mActivityPlacementMap.
     */
    private void cancelRequests(Activity activity)
    {
        removePartialRequestsForActivity(activity);
        removeDeferredRequestsForActivity(activity);
        removeBlockedRequestsForActivity(activity);
    }

    /**
     * Hides and removes the button of the activity along with the activity's tracking state.
     * Unregisters the lifecycle callbacks once no activity has a button left.
     */
    private void destroyButton(Activity activity, bfgCcsDialogButton button)
    {
        bfgLog.d(TAG, "destroyButton called : " + activity);

        // A null button is allowed; the per-activity tracking state below is removed either way.
        if(button != null)
        {
            if(button.isShowing())
                button.hide();

            mButtons.remove(button);
            mButtonForActivityMap.remove(activity.hashCode());
        }

        mActivityPlacementMap.remove(activity);
        mActivitiesWithButtonsMap.remove(activity.hashCode());
        mActivityShowabilityMap.delete(activity.hashCode());

        // With no tracked activity left, the callbacks are unregistered through the activity's
        // Application; registerForLifecycleCallbacks registers them again for the next activity.
        if (mActivitiesWithButtonsMap.size() == 0)
        {
            bfgLog.debug(TAG, "Unregistering for LifeCycleCallbacks");
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    /**
     * Returns the cross-sell placement with the given name, or null.
     */
    private bfgCcsPlacementParam getPlacementParam(String placementName)
    {
        // Linear search that returns the first placement with the given name, or null when there
        // is no config.
        if(mCcsConfigParams != null)
        {
            for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
            {
                if (placementParam.getPlacementName().equals(placementName))
                    return placementParam;
            }
        }

        return null;
    }

    private bfgCcsButtonBase getButton(Activity activity)
    {
        return mButtonForActivityMap.get(activity.hashCode());
    }

    private void downloadConfig()
    {
        // Only one download runs at a time: calls while LOADING or after LOADED are ignored.
        if(mConfigurationState != CcsConfigurationState.NOT_LOADED)
        {
            bfgLog.debug(TAG, "Ignoring CCS config download request - already loading or loaded");
            return;
        }

        mConfigurationState = CcsConfigurationState.LOADING;

        if (!mUseSampleCcsButton)
        {
            Context baseContext;

            try
            {
                // A null parent view controller throws here. The state is reset to NOT_LOADED so a
                // later call can retry.
                baseContext = bfgManager.getParentViewController().getApplicationContext();
            }
            catch (NullPointerException e)
            {
                bfgLog.e(TAG, "Application context is null!", e);
                mConfigurationState = CcsConfigurationState.NOT_LOADED;
                return;
            }

            String packageName = baseContext.getPackageName();
            // Dots become dashes and the name is lower-cased. Example: "com.example.app" becomes
            // "com-example-app".
            String sanitizedPackage = packageName.replace('.', '-').toLowerCase();
            String ccsConfigUrl = String.format(Locale.getDefault(), "%s/%s", BFG_CCS_CONFIG_BASE_URL, sanitizedPackage);

            // GET with no request body; success and failure go to onBfgDownloadConfigSuccess and
            // onBfgDownloadConfigFailure.
            bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(new MockableJsonObjectRequest(Request.Method.GET,
                    ccsConfigUrl, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            bfgCcsManager.this.onBfgDownloadConfigSuccess(response);
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            bfgCcsManager.this.onBfgDownloadConfigFailure(error.getMessage());
                        }
                    })
            {
                @Override
                public Map getHeaders() throws AuthFailureError
                {
                    Map<String, String> params = new HashMap<>();
                    // The Basic authorization value is a fixed string encoded with Base64; NO_WRAP
                    // keeps the encoded value on one line, as a header requires.
                    String base64encodeCredentials = Base64.encodeToString("CCS_CLIENT_ID:CCS_CLIENT_SECRET".getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", "Basic " + base64encodeCredentials); // Basic authentication header, username and password

                    return params;
                }
            });
        }
        else
        {
            JSONObject ccsConfigJSON;
            try
            {
                // The sample config goes through the same success path as a downloaded one, and a
                // parse error goes through the failure path.
                ccsConfigJSON = new JSONObject(SAMPLE_JSON);
                onBfgDownloadConfigSuccess(ccsConfigJSON);
            }
            catch (JSONException e) { onBfgDownloadConfigFailure("Unable to parse sample JSON"); }
        }
    }

    /**
     * Tasks performed after a config has been downloaded: caches the interstitials and button images of the placements.
     */
    private void loadDependencies()
    {
        // Starts loading the interstitial and the button image for every placement. Cached-ad
        // markers are cleared first, while image markers are kept.
        mLoadedAdsForPlacementMap.clear();

        for (final bfgCcsPlacementParam placement : mCcsConfigParams.getPlacements())
        {
            String placementName = placement.getPlacementName();
            if(!mUseSampleCcsButton)
            {
                // Each completion or error calls back into this manager, which counts down or
                // reroutes the blocked requests for the placement name.
                bfgInterstitialManager.cachePlacement(placementName, new bfgInterstitialManager.CacheListener()
                {
                    @Override
                    public void onCompletion(String placementName, String channelSourceId)
                    {
                        onPlacementLoaded(placementName, channelSourceId);
                    }

                    @Override
                    public void onError(String placementName, Exception error)
                    {
                        onPlacementLoadFail(placementName);
                    }
                });

                final String urlString = placement.getCcsButtonParam().getImageSourceUrl();

                // fetch() downloads into Picasso's caches without a target view, and the callback
                // reports the placement's index.
                mPicasso.load(urlString).fetch(new Callback()
                {
                    @Override
                    public void onSuccess() { onButtonImageLoaded(placement.getPlacementIndex()); }

                    @Override
                    public void onError()
                    {
                        onButtonImageLoadFail(placement.getPlacementIndex());
                    }
                });
            }
            else
            {
                // The sample branch needs no network. It decodes a bundled drawable and stores it
                // under each placement's image URL plus newline, the key that onButtonImageLoaded
                // reads.
                Context context = bfgManager.getParentViewController();

                // Without a parent view controller, no sample images are stored or reported; the
                // interstitial side is still reported below.
                if (context != null)
                {
                    Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.bfg_ccs_sample_button);

                    for (bfgCcsPlacementParam param : mCcsConfigParams.getPlacements())
                        mImageCache.set(param.getCcsButtonParam().getImageSourceUrl() + '\n', image);

                    // The sample config has exactly two placements, at indices 0 and 1, so both
                    // are reported directly.
                    onButtonImageLoaded(0);
                    onButtonImageLoaded(1);
                }

                onPlacementLoaded("ccs_default_1", "unknown_1");
                onPlacementLoaded("ccs_default_2", "unknown_2");
            }
        }
    }

    /**
     * Finds a valid placement at or after mNextPlacementIndex, wrapping once, and stores the
     * result. A valid placement at the current index is returned as it is; the rotation moves on
     * only through the +1 steps in onCcsButtonTapped.
     */
    private int getNextPlacementIndex()
    {
        if (mCcsConfigParams == null || mCcsConfigParams.getPlacements() == null || mCcsConfigParams.getPlacements().isEmpty())
        {
            mNextPlacementIndex = ERROR_VALUE;
            return mNextPlacementIndex;
        }

        List<bfgCcsPlacementParam> placements = mCcsConfigParams.getPlacements();
        int placementCount = placements.size();

        // If this is the first time, or we have reset to the end.
        if (mNextPlacementIndex >= placementCount || mNextPlacementIndex == ERROR_VALUE)
        {
            mNextPlacementIndex = 0;
        }

        // Forward search
        final int minPlacementIndex = mNextPlacementIndex;
        // Example: validity [true, false, true] and index 1: index 1 is invalid, so the search
        // stops at 2.
        while (mNextPlacementIndex < placementCount && !placements.get(mNextPlacementIndex).isValidPlacement())
            mNextPlacementIndex++;

        // Loop back to zero to search for valid placements before the original index
        if (mNextPlacementIndex >= placementCount)
        {
            // Example: validity [true, false] and index 1: the forward search runs past the end,
            // so the search restarts at 0 and finds placement 0 before reaching the old start.
            mNextPlacementIndex = 0;

            while (mNextPlacementIndex < minPlacementIndex && !placements.get(mNextPlacementIndex).isValidPlacement())
                mNextPlacementIndex++;
        }

        // If every placement is invalid, the search ends on an invalid entry and ERROR_VALUE is
        // returned.
        if(!placements.get(mNextPlacementIndex).isValidPlacement())
            mNextPlacementIndex = ERROR_VALUE;

        return mNextPlacementIndex;
    }

    /**
     * Returns the next valid placement to show, rotating through the placements of the configuration.
     *
     * @return the next valid placement, or null if there is none
     */
    private bfgCcsPlacementParam getNextPlacementParam()
    {
         // Moves mNextPlacementIndex as a side effect, through getNextPlacementIndex.
         int index = getNextPlacementIndex();

         if (index == ERROR_VALUE)
            return null;

        return mCcsConfigParams.getPlacements().get(index);
    }

    /**
     * Marks a placement whose button image or interstitial failed to load, and moves its blocked requests
     * to the next valid placement.
     *
     * @param placementIndex a zero-based index which uniquely identifies a corner cross-sell placement within the CCS service
     */
    private void updateRequestsForFailedPlacement(int placementIndex)
    {
        // Marks the placement as failed and takes its blocked requests off it. Those requests are
        // moved to the next placement from the rotation, with a freshly counted dependency total;
        // if there is no valid placement they are dropped.
        bfgCcsPlacementParam placementParam = mCcsConfigParams.getPlacements().get(placementIndex);
        placementParam.setHasLoadFailed(true);

        ArrayList<ShowButtonRequest> requests = mBlockedRequestsForPlacementMap.get(placementIndex);
        if(requests != null && !requests.isEmpty())
        {
            bfgLog.w(TAG, "Canceling show requests - no placements loaded");
            mBlockedRequestsForPlacementMap.remove(placementIndex);
        }

        bfgCcsPlacementParam newPlacementParam = getNextPlacementParam();

        // The blocked requests were already removed from the map above, so returning here drops
        // them.
        if(newPlacementParam == null)
            return;

        // set dependencies for new placement
        if(requests != null)
        {
            // Counted as in getDependencyCount. Example: image cached and interstitial not cached
            // gives 1, so the requests are added to the new placement's blocked list.
            int dependencyCount = 2;

            // As in getDependencyCount, the image counts once onButtonImageLoaded has set it on the
            // placement: Picasso fills the memory cache before it calls back.
            if (mLoadedBtnImgsForPlacementMap.get(newPlacementParam.getPlacementIndex()) != null)
                dependencyCount--;

            String placementName = newPlacementParam.getPlacementName();
            int placementNameHash = placementName.hashCode();
            Object isLoadedAd = mLoadedAdsForPlacementMap.get(placementNameHash);
            if (isLoadedAd != null)
                dependencyCount--;

            for(ShowButtonRequest request : requests)
            {
                request.placementParam = newPlacementParam;
                request.remainingDependencies = dependencyCount;

                // With both dependencies already loaded, each moved request is shown at once
                // instead of being queued again.
                if(dependencyCount == 0)
                    showButton(request);
            }

            if(dependencyCount > 0)
            {
                ArrayList<ShowButtonRequest> newRequests = mBlockedRequestsForPlacementMap.get(newPlacementParam.getPlacementIndex());
                // Requests join any list already waiting on the new placement, without a duplicate
                // check.
                if(newRequests != null)
                {
                    for (ShowButtonRequest request : requests)
                    {
                        newRequests.add(request);
                    }
                }
                else
                {
                    mBlockedRequestsForPlacementMap.append(newPlacementParam.getPlacementIndex(), requests);
                }
            }
        }
    }

    /**
     * Marks the placements with the given name as failed.
     *
     * @param placementName a unique string identifying a corner cross-sell placement within the CCS service
     */
    private void updateRequestsForFailedPlacement(String placementName)
    {
        // Every placement with a matching name is failed, in config order.
        for(bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
        {
            if(placementName.equals(placementParam.getPlacementName()))
                updateRequestsForFailedPlacement(placementParam.getPlacementIndex());
        }
    }

    private void logCcsEvent(CcsEventType eventType, String placementName)
    {
        // The event is skipped, with an error log, when the name is not in the current config.
        bfgCcsPlacementParam placementParam = getPlacementParam(placementName);
        if (placementParam == null)
        {
            bfgLog.e(TAG, "Unable to log CCS event - no placement params for " + placementName);
            return;
        }

        bfgMktTrackingEventParams eventParams = getMktTrackingEventParams(eventType, placementParam);
        bfgReporting.sharedInstance().logTracking(eventParams);
    }

    private bfgMktTrackingEventParams getMktTrackingEventParams(CcsEventType eventType, bfgCcsPlacementParam placementParam)
    {
        // Uses the channel source id that onPlacementLoaded stored on the placement. Button events
        // get CCS_EVENT_NAME and an eventData table. Ad events have a null event name and no
        // eventData.
        bfgMktTrackingEventParams eventParams = new bfgMktTrackingEventParams(placementParam.getChannelSourceId());

        eventParams.clicked = 0;
        eventParams.shown = 0;

        Hashtable<String, Object> eventData = null;

        switch(eventType)
        {
            case BUTTON_CLICKED:
                eventParams.eventName = CCS_EVENT_NAME;
                eventParams.channelSource = CCS_BUTTON_CHANNEL_SOURCE;
                eventParams.clicked = 1;
                eventParams.shown = 0;
                break;
            case BUTTON_SHOWN:
                eventParams.eventName = CCS_EVENT_NAME;
                eventParams.channelSource = CCS_BUTTON_CHANNEL_SOURCE;
                eventParams.clicked = 0;
                eventParams.shown = 1;
                break;
            case AD_CLICKED:
                eventParams.eventName = null;
                eventParams.channelSource = CCS_AD_CHANNEL_SOURCE;
                eventParams.clicked = 1;
                eventParams.shown = 0;
                break;
            case AD_SHOWN:
                eventParams.eventName = null;
                eventParams.channelSource = CCS_AD_CHANNEL_SOURCE;
                eventParams.clicked = 0;
                eventParams.shown = 1;
                break;
            default:
                bfgLog.w(TAG, "Bad CCS event type : " + eventType.ordinal());
                eventParams.eventName = CCS_EVENT_NAME;
                eventParams.clicked = 0;
                eventParams.shown = 0;
                break;
        }

        // Image name and animation type are added only when non-empty.
        if (eventParams.eventName != null)
        {
            eventData = new Hashtable<>();
            bfgCcsButtonParam buttonParam = placementParam.getCcsButtonParam();
            if(!TextUtils.isEmpty(buttonParam.getImageName()))
                eventData.put(BUTTON_IMAGE, buttonParam.getImageName());

            if(!TextUtils.isEmpty(buttonParam.getAnimationTypeString()))
                eventData.put(BUTTON_ANIMATION, buttonParam.getAnimationTypeString());

            // Set button location param.
            if (!TextUtils.isEmpty(placementParam.getPlacementName()))
            {
                // The value is the current game location, added only when the placement has a
                // non-empty name.
                eventData.put(BUTTON_PLACEMENT, mCurrentGameLocation);
            }
        }

        eventParams.eventData = eventData;
        return eventParams;
    }

    private void registerForLifecycleCallbacks(Activity activity)
    {
        bfgLog.debug(TAG, "Registering for LifeCycleCallbacks");

        // One callbacks object is shared by all activities.
        if (mActivityLifecycleCallbacks == null)
            mActivityLifecycleCallbacks = new bfgCcsActivityLifecycleCallbacks();

        // Deleting and then appending acts as a put, replacing any earlier value for this
        // activity.
        mActivityShowabilityMap.delete(activity.hashCode());
        // isShown() is true only when the view and every ancestor are visible and the view is
        // attached to a window.
        boolean shown = activity.getWindow().getDecorView().getRootView().isShown();
        mActivityShowabilityMap.append(activity.hashCode(), shown);

        // Registers only for the first tracked activity, so the application never receives a
        // second copy of the callbacks.
        if (mActivitiesWithButtonsMap.size() == 0)
        {
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

        mActivitiesWithButtonsMap.append(activity.hashCode(), new Object());
    }

    /**
     * Logs the size of every container and the counts of valid and invalid placements; it reads
     * the config's placements.
     */
    private void logContainerCounts()
    {
        bfgLog.debug(TAG, "********** Container Sizes **********");
        bfgLog.debug(TAG, "mActivityPlacementMap: " + mActivityPlacementMap.size());
        bfgLog.debug(TAG, "mActivityShowabilityMap: " + mActivityShowabilityMap.size());
        bfgLog.debug(TAG, "mBlockedRequestsForPlacementMap: " + mBlockedRequestsForPlacementMap.size());
        bfgLog.debug(TAG, "mButtonForActivityMap: " + mButtonForActivityMap.size());
        bfgLog.debug(TAG, "mButtons: " + mButtons.size());
        bfgLog.debug(TAG, "mLoadedAdsForPlacementMap: " + mLoadedAdsForPlacementMap.size());
        bfgLog.debug(TAG, "mLoadedBtnImgsForPlacementMap: " + mLoadedBtnImgsForPlacementMap.size());
        bfgLog.debug(TAG, "mDeferredRequestsForActivityMap: " + mDeferredRequestsForActivityMap.size());
        bfgLog.debug(TAG, "mPartialShowRequests: " + mPartialShowRequests.size());

        int validPlacementCount = 0;
        int invalidPlacementCount = 0;
        for(bfgCcsPlacementParam param : mCcsConfigParams.getPlacements())
        {
            if(param.isValidPlacement())
                ++validPlacementCount;
            else
                ++invalidPlacementCount;
        }
        bfgLog.debug(TAG, "validPlacementCount: " + validPlacementCount);
        bfgLog.debug(TAG, "invalidPlacementCount: " + invalidPlacementCount);
        bfgLog.debug(TAG, "currentIndex: " + mNextPlacementIndex);
    }

    /**
     * Handles a tap on a cross-sell button. When online, the interstitial of the button's placement is shown;
     * with the sample button a toast is shown instead and the next placement's button is displayed.
     */
    private void onCcsButtonTapped(final bfgCcsDialogButton button)
    {
        // With no connection, an alert is shown and its button re-shows the tapped button so the
        // user can try again.
        boolean isConnected = bfgManager.sharedInstance().checkForInternetConnection(false);

        if (!isConnected)
        {
            bfgAlertUtils.showCustomAlert(
                    null,
                    bfgUtils.getStringFromRes("no_connection"),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Show the button again so it can be retried
                            showButton(button, button.getBounds());
                        }
                    });

            return; //<------------- EARLY EXIT
        }

        bfgCcsPlacementParam placementParam = button.getPlacementParam();

        // The click is logged before the interstitial is requested, so it is counted even if the
        // interstitial fails.
        logCcsEvent(CcsEventType.BUTTON_CLICKED, placementParam.getPlacementName());

        // Outside sample mode the tap opens the interstitial; the sample branch shows a toast and
        // moves to the next placement instead.
        if (!mUseSampleCcsButton)
        {
            bfgInterstitialManager.showPlacement(placementParam.getPlacementName(), new bfgInterstitialManager.PlacementListener()
            {
                @Override
                public void onShown(String placementName, String channelSourceId)
                {
                    bfgLog.d(TAG, "Interstitial for placement " + placementName + " displayed.");
                    logCcsEvent(CcsEventType.AD_SHOWN, placementName);

                    // Advance to the next placement and save it before hiding the button.
                    mNextPlacementIndex = mNextPlacementIndex + 1;
                    // The advanced index is saved so the next launch continues the rotation from
                    // here.
                    bfgSettings.set(BFG_CCS_NEXT_PLACEMENT_INDEX, mNextPlacementIndex);

                    // hideButton destroys the button, so after the dismissal a new button is built
                    // rather than the old one reused.
                    hideButton((Activity) button.getContext());
                }

                @Override
                public void onClicked(String placementName, String channelSourceId)
                {
                    bfgLog.d(TAG, "Interstitial for placement " + placementName + " clicked.");
                    logCcsEvent(CcsEventType.AD_CLICKED, placementName);
                }

                @Override
                public void onDismissed(String placementName, String channelSourceId)
                {
                    bfgLog.d(TAG, "Interstitial for placement " + placementName + " dismissed.");

                    Activity activity = null;
                    Rect bounds = null;

                    if (button != null)
                    {
                        activity = (Activity) button.getContext();
                        bounds = button.getBounds();
                    }

                    // The button is destroyed and then a new request is made with the old bounds,
                    // which picks the placement at the current rotation index.
                    hideButton(activity);

                    if (bounds != null && activity != null)
                    {
                        showButton(activity, new bfgRect(bounds), mCurrentGameLocation);
                    }
                }

                @Override
                public void onError(String placementName, Exception error)
                {
                    bfgLog.w(TAG, "failed to show " + placementName + " - " + error.getMessage());

                    // In the event that the reason for the error is a lack of internet,
                    // show the button again so it can be tapped again.

                    if (!bfgManager.sharedInstance().checkForInternetConnection(false))
                    {
                        // Offline errors show the connection alert and re-show the same button for
                        // another try.
                        bfgManager.sharedInstance().showAlert(false);
                        showButton(button, button.getBounds());
                        return;
                    }

                    final Activity activity = (Activity) button.getContext();

                    // While the generic alert is up the activity counts as not showable, so show
                    // requests made meanwhile are deferred instead of displayed.
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), false);

                    // Otherwise, show generic alert for the error.
                    bfgAlertUtils.showGenericErrorAlert(null, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The click comes after the code below has run, so the showability
                            // entry that destroyButton deleted is added back as true before the
                            // button is requested again.
                            final Activity activity = (Activity)button.getContext();

                            mActivityShowabilityMap.delete(activity.hashCode());
                            mActivityShowabilityMap.append(activity.hashCode(), true);

                            // Used only to check that a valid placement exists; showButton runs
                            // its own rotation lookup.
                            final bfgCcsPlacementParam placementParam = getNextPlacementParam();
                            if (placementParam != null)
                            {
                                showButton(activity, new bfgRect(button.getBounds()), mCurrentGameLocation);
                            }
                        }
                    });

                    // On a server error the placement is marked as failed, so the rotation skips
                    // it. Any other error just moves the in-memory index on, without persisting it.
                    if(error instanceof ServerError)
                    {
                        bfgLog.w(TAG, "Removing CCS button - invalid placement " + placementName);
                        // The button is removed and its placement is marked as failed.
                        destroyButton(activity, button);

                        // The invalid placement stays in the list, whose positions are the placement indices.
                        button.getPlacementParam().setHasLoadFailed(true);
                    }
                    else
                    {
                        // The in-memory index moves on without being saved in settings.
                        mNextPlacementIndex = mNextPlacementIndex + 1;
                    }
                }
            });
        }
        else
        {
            bfgLog.debug(TAG, "Using sample CCS button. No interstitial on button tap.");

            Activity activity = (Activity) button.getContext();
            if(activity != null)
            {
                // hideButton also destroys the button, so the call below builds a new one for the
                // next placement.
                hideButton(activity);

                // The toast is posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final String toastMessage = String.format(SAMPLE_BUTTON_TOAST_MESSAGE, placementParam.getPlacementName());
                        Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                });

                // Not saved to settings, unlike after a shown interstitial.
                mNextPlacementIndex = mNextPlacementIndex + 1;

                Rect bounds = button.getBounds();
                if(bounds != null && activity != null)
                    showButton(activity, new bfgRect(bounds), mCurrentGameLocation);
            }
        }
    }

    /**
     * Forwards to every placement index whose name matches.
     */
    private void onDependencyMetForPlacementName(String placementName)
    {
        for(bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
        {
            if(placementName.equals(placementParam.getPlacementName()))
                onDependencyMetForPlacement(placementParam.getPlacementIndex());
        }
    }

    /**
     * Counts down each request blocked on this placement. Example: a request at 2 goes to 1 when
     * the image loads and to 0 when the interstitial loads; then it is removed and shown if the
     * activity is resumed, or else deferred.
     */
    private void onDependencyMetForPlacement(int placementIndex)
    {
        ArrayList<ShowButtonRequest> requestList = mBlockedRequestsForPlacementMap.get(placementIndex);
        if(requestList == null)
            return;

        Iterator<ShowButtonRequest> iter = requestList.iterator();

        while(iter.hasNext())
        {
            final ShowButtonRequest request = iter.next();

            request.remainingDependencies--;
            if(areDependenciesMet(request))
            {
                iter.remove();

                final Activity activity = request.activityRef.get();
                // A request whose activity has been collected is still removed from the list but
                // is not shown.
                if(activity != null)
                {
                    String placementName = mCcsConfigParams.getPlacements().get(placementIndex).getPlacementName();

                    if(canActivityShowButton(activity))
                    {
                        bfgLog.debug(TAG, "Showing unblocked request - dependencies met : (" + placementIndex + ") " + placementName);
                        showButton(request);
                    }
                    else
                    {
                        bfgLog.debug(TAG, "Deferring unblocked request - activity not ready: " + placementName);
                        addToDeferredList(request);
                    }
                }
            }
        }

        // The list is dropped once every request on it has been released.
        if(requestList.isEmpty())
            mBlockedRequestsForPlacementMap.remove(placementIndex);
    }

    private void onActivityStateChanged(Activity activity, ActivityState state)
    {
        // Ignores activities that never requested a button; the callbacks see every activity in
        // the application.
        if(mActivitiesWithButtonsMap.get(activity.hashCode()) == null)
            return; //<----------------------------- EARLY EXIT

       switch(state)
       {
           case CREATED:
               bfgLog.debug(TAG, "CREATED " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               mActivityShowabilityMap.append(activity.hashCode(), false);
               break;
           case STARTED:
               bfgLog.debug(TAG, "STARTED " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               mActivityShowabilityMap.append(activity.hashCode(), false);
               break;
           // Only RESUMED makes an activity showable. An existing button is re-shown with its
           // stored bounds; otherwise deferred requests for the activity are released.
           case RESUMED:
               bfgLog.debug(TAG, "RESUMED " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               mActivityShowabilityMap.append(activity.hashCode(), true);
               bfgCcsButtonBase button = mButtonForActivityMap.get(activity.hashCode());
               if(button != null)
               {
                   showButtonInternal(activity, button.getBounds());
               }
               else
               {
                   showDeferredRequestsForActivity(activity);
               }
               break;
           // PAUSED and STOPPED only hide the button; it stays tracked so the next resume shows it
           // again.
           case PAUSED:
               bfgLog.debug(TAG, "PAUSED " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               mActivityShowabilityMap.append(activity.hashCode(), false);
               hideButtonInternal(activity);
               break;
           case STOPPED:
               bfgLog.debug(TAG, "STOP " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               mActivityShowabilityMap.append(activity.hashCode(), false);
               hideButtonInternal(activity);
               break;
           // Requests are cancelled before the button is destroyed, because destroyButton removes
           // the placement mapping that blocked-request removal needs.
           case DESTROYED:
               bfgLog.debug(TAG, "DESTROYED " + activity);
               mActivityShowabilityMap.delete(activity.hashCode());
               cancelRequests(activity);
               destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
               break;
           default:
               bfgLog.d(TAG, "UNKNOWN activity state " + state.toString() + " for activity " + activity);
               break;
       }
    }

    /**
     * Stores the channel source id in the cached-ad map and on each placement with this name, then
     * counts down that placement's blocked requests.
     */
    private void onPlacementLoaded(String placementName, String channelSourceId)
    {
        if(placementName == null)
            return; //<----------------------- EARLY EXIT

        for (bfgCcsPlacementParam param : mCcsConfigParams.getPlacements())
        {
            if (placementName.equals(param.getPlacementName()))
            {
                bfgLog.d(TAG, "Interstitial cached SUCCESSFULLY for placement (" + param.getPlacementIndex() + ") " + placementName);

                mLoadedAdsForPlacementMap.append(placementName.hashCode(), channelSourceId);
                param.setChannelSourceId(channelSourceId);
                onDependencyMetForPlacement(param.getPlacementIndex());
            }
        }
    }

    private void onPlacementLoadFail(String placementName)
    {
        bfgLog.w(TAG, "FAILED to load interstitial for placement: " + placementName);
        updateRequestsForFailedPlacement(placementName);
    }

    /**
     * Reads the fetched bitmap from the shared memory cache, attaches it to the placement's button
     * parameters and counts down blocked requests. A bitmap missing from the cache is handled like
     * a failed load.
     */
    private void onButtonImageLoaded(int placementIndex)
    {
        if(placementIndex == ERROR_VALUE)
        {
            bfgLog.e(TAG, "Button image loaded but has no placement name");
            return; //<----------------- EARLY EXIT
        }

        bfgCcsPlacementParam placementParam = mCcsConfigParams.getPlacements().get(placementIndex);
        bfgLog.d(TAG, "Button image loaded SUCCESSFULLY for placement (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName());

        Bitmap buttonImage = null;

        try
        {
            String url = placementParam.getCcsButtonParam().getImageSourceUrl();
            // Image cache keys are the URL followed by a newline.
            buttonImage = mImageCache.get(url + '\n');
        }
        catch (NullPointerException e)
        {
            bfgLog.e(TAG, "Unexpected: button image URL is null for placement (" + placementIndex + ") " + placementParam.getPlacementName());
        }

        // An image missing from the cache is treated as a failed load
        if(buttonImage != null)
        {
            // The marker lets getDependencyCount and the failed-placement path count the image as
            // already loaded.
            mLoadedBtnImgsForPlacementMap.append(placementIndex, new Object());
            placementParam.getCcsButtonParam().setImage(buttonImage);
            onDependencyMetForPlacement(placementIndex);
        }
        else
        {
            bfgLog.e(TAG, "Button image loaded but not in cache for placement: (" + placementIndex + ") " + placementParam.getPlacementName());
            updateRequestsForFailedPlacement(placementIndex);
        }
    }

    /**
     * Reroutes the placement's blocked requests through updateRequestsForFailedPlacement.
     */
    private void onButtonImageLoadFail(int placementIndex)
    {
        bfgCcsPlacementParam placementParam = mCcsConfigParams.getPlacements().get(placementIndex);
        bfgLog.w(TAG, "FAILED to load button image for placement: (" + placementIndex + ") " + placementParam.getPlacementName());
        updateRequestsForFailedPlacement(placementIndex);
    }

    /**
     * The order matters: partial requests are moved into blocked lists before loading starts,
     * because the sample path reports loads synchronously inside loadDependencies and those
     * callbacks only count down requests already in blocked lists.
     */
    private void onBfgDownloadConfigSuccess(JSONObject params)
    {
        mCcsConfigParams = new bfgCcsConfigParam(params);

        if(mCcsConfigParams.isValid())
        {
            mConfigurationState = CcsConfigurationState.LOADED;
            updateRequestsWithConfig();
            loadDependencies();
        }
        else
        {
            bfgLog.e(TAG, "CCS initialization failed - bad config JSON");
            // An invalid config is discarded, so getNextPlacementParam keeps returning null and
            // show requests fail early.
            mCcsConfigParams = null;
        }

    }

    private void onBfgDownloadConfigFailure(String error)
    {
        bfgLog.w(TAG, "unable to load configuration - " + error);

        // Back to NOT_LOADED so that downloadConfig will accept the retry.
        mConfigurationState = CcsConfigurationState.NOT_LOADED;

        boolean isConnected = bfgManager.sharedInstance().checkForInternetConnection(false);
        if(!isConnected)
        {
            bfgLog.d(TAG, "Offline - postponing CCS button config download until online");
            // When offline, the manager subscribes by method name to the connectivity
            // notification; onConnectivityChanged retries the download once a connection exists.
            NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
        else
        {
            bfgLog.w(TAG, "unable to load configuration - " + error);
        }
    }

    public void onConnectivityChanged(NSNotification notif)
    {
        boolean isConnected = bfgManager.sharedInstance().checkForInternetConnection(false);
        if(isConnected)
        {
            // Unsubscribing before retrying means each failed download leads to at most one retry
            // through this notification.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            downloadConfig();
        }
    }

    public void onNewPlaySession(NSNotification notification)
    {
        bfgLog.debug(TAG, "New play-session started");
        // Clearing the map lets the next show of each placement be logged again.
        mReportedActivityForPlacement.clear();
    }

    /**
     * Static, so it holds no manager reference and goes through sharedInstance() on every tap.
     */
    private static class bfgCcsButtonDelegateImpl implements bfgCcsButtonTapListener
    {
        @Override
        public void onCcsButtonTapped(bfgCcsDialogButton button)
        {
            bfgCcsManager.sharedInstance().onCcsButtonTapped(button);
        }
    }

    /**
     * Forwards each lifecycle event to onActivityStateChanged through sharedInstance(); saving
     * instance state is ignored.
     */
    private static class bfgCcsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.CREATED);
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.STARTED);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.PAUSED);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.STOPPED);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.DESTROYED);
        }
    }
}
