package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Tracks the offset of the device clock relative to a reference time source (a remote server) and updates it via internet requests.
 */
public class bfgTimeManager {

    /**
     * Notification sent when the time manager has synchronized with the server and computed a time difference relative to the device date/time.
     * UserInfo will contain the delta, which is the difference in milliseconds between the local device clock time
     * and the remote server's time, as well as the forgiving delta.
     * A negative delta means that the local clock is _behind_ the remote reference date.
     * A positive delta means that the local device clock is _ahead_ of the remote reference date.
     */
    public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

    /**
     * Key for the difference in milliseconds between the device clock and the server clock.
     * Clients can use this key when accessing parameters of the NOTIFICATION_TIME_MANAGER_DID_UPDATE message.
     */
    public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";

    /**
     * Key for the forgiving difference in milliseconds between the device clock and the server clock.
     * Clients can use this key when accessing parameters of the NOTIFICATION_TIME_MANAGER_DID_UPDATE message.
     * The forgiving delta is zero when the absolute delta does not exceed DELTA_SENSITIVITY_IN_MILLISECONDS,
     * otherwise it equals the delta.
     */
    public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";

    /**
     * The number of ms in a given day.
     */
    private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

    /** Common BFG Date/Time Format */
    public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";

    //Used to get the initial hist object in the settings
    public static final String HISTORY_KEY = "hist";
    /**
     * This key names the first-launch value inside the persisted history. Renaming it would make
     * stored history unreadable under the new key.
     */
    public static final String HISTORY_EPOCH_KEY = "st";  //should never change

    /**
     * Deltas whose absolute value does not exceed this are treated as zero.
     */
    private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;

    /**
     * Format of the server's 'Date' response header.
     */
    private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";
    /**
     * A server url whose 'Date' response header is used as the reference clock time.
     */
    private static final String TIME_STAMP_SERVER_URL = "http://cdn.example/";

    /** TAG */
    private static final String TAG = bfgTimeManager.class.getSimpleName();

    /**
     * DeltaInMilliSeconds is needed to calculate any subsequent/future server-adjusted dates based on the device time.
     * Managed directly by setCurrentEpochTime()
     */
    private long mDeltaInMilliSeconds = DELTA_SENSITIVITY_IN_MILLISECONDS;

    /**
     * Cached first launch DateTime.
     * NOTE: This will be Long.MIN_VALUE if the value has not yet been set. Use the accessor methods!
     */
    private long mFirstLaunchDtmMs = Long.MIN_VALUE;

    /** Flag to indicate we have done at least one update for this app session. */
    private boolean mDidUpdateThisSession;

    /**
     * The local date time when a server current date time request is initiated.
     */
    private Date mServerTimeRequestStartDate;

    // Static accessors and initializers
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgTimeManager sSharedInstance = null;

    /**
     * Singleton accessor. This object should not be accessed directly.
     */
    public static bfgTimeManager sharedInstance() {
        // Blocks until initialize() has opened the gateway, so callers never see the instance
        // before it exists.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Initializes the sharedInstance.
     */
    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // The instance is assigned before the gateway opens, so threads released from
        // waitUntilOpen() get a non-null value.
        sSharedInstance = new bfgTimeManager();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        sGateway.open();
    }

    /**
     * Enables this manager and starts the updates.
     */
    public final void startService() {
        // Fetches at most once per session while a sync has succeeded. Pausing clears the flag.
        if (!mDidUpdateThisSession) {
            fetchServerCurrentTime();
        }
    }

    /**
     * This only returns mDeltaInMilliSeconds if its absolute value is greater than the DELTA_SENSITIVITY_IN_MILLISECONDS.
     * Otherwise it returns zero.
     */
    public final long getForgivingDeltaInMilliseconds() {
        // With the sensitivity at 0, any non-zero delta is returned unchanged.
        if (Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS) {
            return mDeltaInMilliSeconds;
        }
        return 0;
    }

    /**
     * Returns true if this manager has updated its date info (i.e. synced with the time server and calculated a delta).
     */
    public final boolean getDidUpdateThisSession() {
        return mDidUpdateThisSession;
    }

    /**
     * Updates the manager to use the indicated currentEpochTime as the new reference.
     */
    private void setCurrentEpochTime(long currentEpochTime) {
        long deviceDtm = getDeviceDtmMs();
        // Delta is device minus server. For example, device 10000 ms and server 9000 ms give
        // +1000, meaning the device is ahead; adjusted times subtract it.
        long newDelta = deviceDtm - currentEpochTime;
        mDeltaInMilliSeconds = newDelta;

        bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", newDelta));

        // Persisted so the constructor can restore the last known delta on the next launch, before
        // any new sync.
        bfgSettings.set("time_manager_delta", newDelta);

        // Set before the notification is posted, so observers reading getDidUpdateThisSession()
        // see true.
        mDidUpdateThisSession = true;

        Hashtable<String, Object> userInfo = new Hashtable<>();
        userInfo.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, newDelta);
        userInfo.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();

        if(notificationCenter != null)
        {
            notificationCenter.postNotification(NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, userInfo), 0);
        }
    }

    /**
     * Async request to the time server. The 'Date' header of its response, corrected by half the request duration,
     * is used as the current epoch time, and the difference to the device clock becomes the new delta.
     */
    private void fetchServerCurrentTime() {
        // Recorded before the connectivity check. It is the start point for the half-duration
        // compensation in the response parser.
        mServerTimeRequestStartDate = getDeviceDate();

        // Defense in depth: check for Internet connection in here
        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
            // While offline, waits for a connectivity change. The handler unregisters itself and
            // calls back into this method.
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

            return;
        }

        // Create a volley HEAD (Api21+) or GET request to the timeserver
        int requestMethod;
        // Only the response headers are used. HEAD is chosen on API 21 and above, GET below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestMethod = Request.Method.HEAD; // Api21+
        } else {
            requestMethod = Request.Method.GET; // Api20-
        }

        MockableStringRequest timeRequest = new MockableStringRequest(requestMethod, TIME_STAMP_SERVER_URL,
            new Response.Listener<String>() {
                // Intentionally empty. All work happens in parseNetworkResponse, which Volley
                // calls before delivering to this listener.
                @Override
                public void onResponse(String response) {
                    // NOTE: We're relying on the override of parseNetworkResponse
                    // to trigger the calculation stuff here (see below)
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
                }
            }) {
            // Volley calls this on a network worker thread, so setCurrentEpochTime and its
            // notification run off the main thread.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response){
                // pull off our time and use that as reference to our set currentEpochTime
                // retrieve the date string of the server's response
                String dateHeader = response.headers.get("Date");
                bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", dateHeader));

                if (dateHeader == null) {
                    bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
                } else {
                    // parse the string format we know
                    SimpleDateFormat parseFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

                    Date serverDate = null;
                    try {
                        serverDate = parseFormat.parse(dateHeader);
                    } catch (ParseException parseException) {}

                    if (serverDate == null) {
                        bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
                    } else {
                        // calculate our delta and set our epoch time
                        long serverTimeInMilliseconds = serverDate.getTime();

                        // An epoch of 0 is treated as a bogus server time, and the delta is left
                        // unchanged.
                        if (serverTimeInMilliseconds == 0) {
                            bfgLog.e(TAG, "Time server returned invalid time.");
                        } else {
                            // Since we lose the requestStart time over the network, let's just compensate
                            // for 1/2 the requestDuration (finalTime - requestStartTime) to adjust
                            //  server's serverTimeInMilliseconds. May not be perfect, but should be
                            //  better than nothing.
                            long finalTime = getDeviceDtmMs();
                            long startTime = mServerTimeRequestStartDate.getTime();
                            long requestDuration = finalTime - startTime;
                            // Assumes the server stamped the header halfway through the request.
                            // For example, start 1000 and finish 1400 give a duration of 400, so
                            // 200 ms is added to the server time.
                            serverTimeInMilliseconds += requestDuration / 2; /* Diff by 2 so half the amount can be added.*/

                            setCurrentEpochTime(serverTimeInMilliseconds);
                        }
                    }
                }
                // Returned on every path, including failed parsing, so Volley completes the
                // request normally.
                return super.parseNetworkResponse(response);
            }
        };
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(timeRequest);
    }

    /**
     * Gets the adjusted date.
     "Adjusted" means the difference between the device's clock and the remote server's clock is factored into the date object.
     */
    public final Date adjustedDate() {
        // Subtracting the delta maps device time onto server time. A device 1000 ms ahead gets
        // 1000 ms removed.
        long adjDeviceDtm = getDeviceDtmMs() - getForgivingDeltaInMilliseconds();
        return new Date(adjDeviceDtm);
    }

    public static final long adjustedNowMs() {
        // Static, but it blocks in sharedInstance() until the manager is initialized.
        long adjDeviceDtm = getDeviceDtmMs() - sharedInstance().getForgivingDeltaInMilliseconds();
        bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", adjDeviceDtm, new Date(adjDeviceDtm)));
        return adjDeviceDtm;
    }

    /**
     * Adjusts any given epochMs by the forgiving delta to get a date object that matches the server's clock.
     * @param epochMs The epoch time in milliseconds to adjust
     */
    public final Date adjustedDate(long epochMs) {
        long adjDtmMs = epochMs - getForgivingDeltaInMilliseconds();
        return new Date(adjDtmMs);
    }

    /**
     * A null epochMs throws NullPointerException when unboxed for adjustedDate(long).
     */
    public final String adjustedDateTimeWithFormat(Long epochMs, String formatString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
        dateFormat.applyLocalizedPattern(formatString);
        return dateFormat.format(adjustedDate(epochMs));
    }

    /**
     * Gets the first, earliest time that the app was ever launched.
     * @return Time in Milliseconds
     */
    public synchronized long getFirstLaunchDateTime() {
        // Long.MIN_VALUE marks the value as not yet loaded. The method is synchronized so
        // concurrent first calls cannot each create and store a different history.
        if (mFirstLaunchDtmMs == Long.MIN_VALUE) {
            // first attempt to pull anything out of the stored settings for history
            // if history doesn't exist, then we know this is the very first time
            // save history date (EPOCH) as either the stored setting.mFirstLaunchDtmMs or a new mFirstLaunchDtmMs
            Hashtable<String, Object> settingsHistory = (Hashtable<String, Object>)
                bfgSettings.get(HISTORY_KEY);

            bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", settingsHistory != null));
            if (settingsHistory == null) {
                settingsHistory = new Hashtable<>();
                // The first launch time is stored in server-adjusted time, using whatever delta is
                // current at that moment.
                mFirstLaunchDtmMs = adjustedNowMs();

                // We may have first-launch devices that return some other epoch date in the past
                // (for example, 1970 instead of 2011).
                // Log anything earlier than 24 hours before 'now'...
                long yesterday = getDeviceDtmMs() - MS_PER_DAY;
                // Only logged. The suspicious value is still stored and kept from then on.
                if (mFirstLaunchDtmMs < yesterday) {
                    bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
                }

                settingsHistory.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
                bfgSettings.set(HISTORY_KEY, settingsHistory);
            } else {
                // The stored value must be a Long. Another numeric type throws ClassCastException,
                // and a missing key throws NullPointerException.
                mFirstLaunchDtmMs = (long)(settingsHistory.get(HISTORY_EPOCH_KEY));
            }
            bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
        }

        return mFirstLaunchDtmMs;
    }

    /**
     * Gets the number of whole 24-hour periods since the first launch of the app.
     * NOTE: A launch at 10pm on Monday followed by a launch at 1am Tuesday
     * will report zero days passing. On the other hand exactly 24 hours
     * after the first launch on Monday it would report 1 day.
     * @param nowMs The current epoch time in ms used as a reference
     */
    public int getDaysSinceFirstLaunch(long nowMs) {
        // Integer division truncates. For example, 47 hours gives 1 and 23 hours gives 0. A nowMs
        // before the first launch gives 0 or a negative count.
        return (int)((nowMs - getFirstLaunchDateTime()) / MS_PER_DAY);
    }

    /**
     * Returns a new Date representing the device's current date/time (not adjusted).
     */
    private static Date getDeviceDate() {
        return new Date();
    }

    /**
     * Returns the device epoch time in milliseconds (not adjusted).
     */
    private static long getDeviceDtmMs() {
        return getDeviceDate().getTime();
    }

    /**
     * Notification called when pausing the app.
     * Stops listening for connectivity changes and resets the session update flag.
     * @param inN the notification that triggered this event
     */
    public void notification_app_paused(NSNotification inN) {
        // Removal may fail if the connectivity observer was never added or was already removed.
        try {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        } catch (Exception e) {
            //The notification might have already been unregistered
        }
        // Cleared so that startService() will sync again after the next resume.
        mDidUpdateThisSession = false;
    }

    /**
     * Notification called when resuming the app.
     * Calls #fetchServerCurrentTime to force a re-calculation of the deltaInMilliSeconds.
     * @param inN the notification that triggered this event
     */
    public void notification_app_resumed(NSNotification inN) {
        // Resume always refetches, whatever the session flag says.
        fetchServerCurrentTime();
    }

    /**
     * Triggered by the BFG_CONNECTIVITY_CHANGED_NOTIFICATION notification.
     * @param inN the notification
     */
    public void notification_network_status_updated(NSNotification inN) {
        // Unregistered first, so each offline abort causes one retry. A retry that is still
        // offline registers again.
        NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

        // fetchServerCurrentTime() checks connectivity itself, so the status value can be ignored.
        fetchServerCurrentTime();
    }

    static void mockInitialize(bfgTimeManager timeManager) {
    }

    private bfgTimeManager() {
        super();
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        // Restores the last persisted delta so adjusted times are usable before the first sync of
        // this session.
        mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", DELTA_SENSITIVITY_IN_MILLISECONDS);
        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null) {
            notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
            notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
        }
        mDidUpdateThisSession = false;
    }
}
