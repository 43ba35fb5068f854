package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Sends the SDK's events to the publisher's telemetry server (MTS). Each event is a
 * bfgMTSWrapperParams filled with the standard values and carrying a bfgStandardParams payload,
 * POSTed as JSON to urlForEndpoint("/telemetry", "/EVENT_TYPE/v1/").
 * <p>
 * Logged events are queued and the queue is saved to bfgSettings under mtsEventQueue, so an event
 * survives a restart until the server answers. Any response, or a 400, drops the event; other
 * errors leave it for the next pass, which runs on each new event and when the network returns.
 * </p>
 */
public class bfgReporting {
    private static final String TAG = bfgReporting.class.getSimpleName();

    /** Posted after sendEventImmediately, with the sent payload (bfgStandardParams) as object. */
    public static final String NOTIFICATION_REPORTING_EVENT_SUCCEEDED = "reporting_event_succeeded";
    public static final String NOTIFICATION_REPORTING_EVENT_FAILED = "reporting_event_failed";

    private static final String QUEUE_SETTING = "mtsEventQueue";

    /**
     * Opened at the end of initialize. sharedInstance blocks until then.
     */
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgReporting sInstance;

    /**
     * Writes only the exposed MTS fields. Collections go through bfgMTSWrapperParams.serialize.
     */
    private final Gson mGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(Collection.class, new bfgMTSWrapperParams())
            .create();
    private final Object mEventQueueLock = new Object();
    private ArrayList<QueuedEvent> mEventQueue;
    /**
     * GDN dashboard counts and load state since the last takeGDNStats.
     */
    private final Hashtable<String, Object> mGdnStats = new Hashtable<>();

    /** One event waiting for the server, as it will be POSTed. */
    private static class QueuedEvent {
        String url;
        String body;
        String clientEventId;
        transient boolean inFlight;
    }

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sInstance = new bfgReporting();
        sInstance.restoreQueue();
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        sGateway.open();

        sInstance.sendPendingEvents();
    }

    public static bfgReporting sharedInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * For example ("/telemetry", "/bfgCustom/v1/") gives
     * https://mobile.appmaker.example/telemetry/bfgCustom/v1/BUNDLE_ID; the setting
     * mts_serverdomain replaces the server.
     */
    public static String urlForEndpoint(@NonNull String service, @NonNull String endpoint) {
        return bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.appmaker.example",
                "VAR_SERVER" + service + endpoint + "VAR_BUNDLE_ID");
    }

    /**
     * The environment the events are meant for, from the setting message_env.
     */
    public String getMTSEnvironment() {
        return bfgSettings.getString("message_env", "production");
    }

    //<editor-fold desc="Events">

    public void sendSessionStartEvent() {
        bfgManagerInternal manager = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
        Hashtable<String, Object> data = new Hashtable<>();
        putIfSet(data, "sessionStartType", manager.sessionStartType);
        if ("push_notification".equals(manager.sessionStartType)) {
            putIfSet(data, "pushId", manager.getPushId());
        } else if ("deep_link".equals(manager.sessionStartType)) {
            putIfSet(data, "referrerUrl", bfgSettings.getString("referrerUrl", null));
        }
        logEvent("sessionStart", customEventParams("sessionStart", data));
    }

    /**
     * Sent after sessionEnd stored the session times: duration in seconds, total play time in
     * seconds, and how the user left (sessionEndEvent).
     */
    public void sendSessionEnd() {
        bfgManagerInternal manager = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
        Hashtable<String, Object> data = new Hashtable<>();
        putIfSet(data, "sessionEndEvent", manager.sessionEndEvent);
        data.put("sessionDuration", bfgSettings.getLong("session_duration", 0) / 1000);
        data.put("gamePlaytime", bfgSettings.getLong("game_playtime", 0));
        logEvent("sessionEnd", customEventParams("sessionEnd", data));
    }

    /**
     * Queues the install event and marks the install as reported, so later sessions are no
     * longer first-launch sessions.
     */
    public void logInstallEvent() {
        logEvent("install", customEventParams("install", new Hashtable<String, Object>()));
        bfgAppUtils.installReported();
    }

    public void logCustomEvent(@NonNull String eventName, @NonNull Hashtable<String, Object> data) {
        logEvent("custom", customEventParams(eventName, data));
    }

    public void logBfgCustomEvent(@NonNull String eventName, @NonNull Hashtable<String, Object> data) {
        logEvent("bfgCustom", customEventParams(eventName, data));
    }

    public void logGenericError(@NonNull String errorName, @NonNull Hashtable<String, Object> data) {
        logEvent("genericError", customEventParams(errorName, data));
    }

    /**
     * Size in characters of the payload JSON that logBfgCustomEvent would send for these values.
     */
    public int getCustomEventSize(@NonNull String eventName, @NonNull Hashtable<String, Object> data) {
        return mGson.toJson(customEventParams(eventName, data)).length();
    }

    public void logPurchaseError(int errorCode, int transactionState, int productType, @Nullable String sku, @Nullable String expectedSku) {
        bfgPurchaseParams params = new bfgPurchaseParams();
        params.errorCode = errorCode;
        params.transactionState = transactionState;
        params.productType = productType;
        params.productId = sku;
        params.expectedProductId = expectedSku;
        logEvent("purchaseError", params);
    }

    public void logTracking(@NonNull bfgMktTrackingEventParams params) {
        logEvent("mktTracking", params);
    }

    /**
     * Answers of the rating survey: the three reasons ticked and the free comment.
     */
    public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, @NonNull String comments) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("confused", confused);
        data.put("noReward", noReward);
        data.put("techIssue", techIssue);
        data.put("comments", comments);
        logBfgCustomEvent("ratingSurvey", data);
    }

    /**
     * POSTs the event now instead of queueing it. The outcome is posted as
     * reporting_event_succeeded (any response) or reporting_event_failed, with params.data as
     * object. With queueOnFailure a failed event, other than a 400, joins the queue to be resent.
     */
    public void sendEventImmediately(@NonNull final bfgMTSWrapperParams params, @NonNull final String url, final boolean queueOnFailure) {
        final String body = mGson.toJson(params);
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, url, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                bfgLog.debug(TAG, "Event " + params.clientEventId + " sent to " + url);
                postResult(NOTIFICATION_REPORTING_EVENT_SUCCEEDED, params.data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                boolean badRequest = error.networkResponse != null && error.networkResponse.statusCode == 400;
                bfgLog.e(TAG, "Event " + params.clientEventId + " failed: " + error);
                if (queueOnFailure && !badRequest) {
                    queueEvent(url, body, params.clientEventId);
                }
                postResult(NOTIFICATION_REPORTING_EVENT_FAILED, params.data);
            }
        });
        request.setShouldRetryServerErrors(false);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    //</editor-fold>

    //<editor-fold desc="GDN dashboard statistics">

    public void recordGDNNoInternet() {
        countGDN("gdnNoInternet");
    }

    public void recordGDNNotShown() {
        countGDN("gdnNotShown");
    }

    public void recordGDNStaticShown() {
        countGDN("gdnStaticShown");
    }

    public void recordGDNDynamicShown() {
        countGDN("gdnDynamicShown");
    }

    /** The static GDN page request was sent; its response code has not arrived yet. */
    public void setStaticInProgress() {
        mGdnStats.put("gdnStaticInProgress", true);
    }

    public void setDynamicInProgress() {
        mGdnStats.put("gdnDynamicInProgress", true);
    }

    public void setGDNStaticResponseCode(int responseCode) {
        synchronized (mGdnStats) {
            mGdnStats.remove("gdnStaticInProgress");
            mGdnStats.put("gdnStaticResponseCode", responseCode);
        }
    }

    public void setGDNDynamicResponseCode(int responseCode) {
        synchronized (mGdnStats) {
            mGdnStats.remove("gdnDynamicInProgress");
            mGdnStats.put("gdnDynamicResponseCode", responseCode);
        }
    }

    private void countGDN(String key) {
        synchronized (mGdnStats) {
            Integer count = (Integer) mGdnStats.get(key);
            mGdnStats.put(key, count == null ? 1 : count + 1);
        }
    }

    /**
     * Hands the GDN statistics to bfgReportingInternal and starts counting again.
     */
    Hashtable<String, Object> takeGDNStats() {
        synchronized (mGdnStats) {
            Hashtable<String, Object> stats = new Hashtable<>(mGdnStats);
            mGdnStats.clear();
            return stats;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Queue">

    private static bfgCustomEventParams customEventParams(String eventName, Hashtable<String, Object> data) {
        bfgCustomEventParams params = new bfgCustomEventParams();
        params.eventName = eventName;
        params.eventData = data;
        return params;
    }

    private static void putIfSet(Hashtable<String, Object> table, String key, @Nullable Object value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    private void logEvent(@NonNull String eventType, @NonNull bfgStandardParams data) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = eventType;
        params.setParams(data);
        queueEvent(urlForEndpoint("/telemetry", "/" + eventType + "/v1/"), mGson.toJson(params), params.clientEventId);
    }

    private void queueEvent(String url, String body, String clientEventId) {
        QueuedEvent event = new QueuedEvent();
        event.url = url;
        event.body = body;
        event.clientEventId = clientEventId;
        synchronized (mEventQueueLock) {
            mEventQueue.add(event);
            // Saved before sending, so the event survives a restart before delivery.
            saveQueue();
        }
        sendPendingEvents();
    }

    private void sendPendingEvents() {
        // Offline, events stay queued; onConnectivityChanged sends them later.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
            return;
        }
        synchronized (mEventQueueLock) {
            for (QueuedEvent event : mEventQueue) {
                if (!event.inFlight) {
                    sendQueuedEvent(event);
                }
            }
        }
    }

    private void sendQueuedEvent(@NonNull final QueuedEvent event) {
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, event.url, event.body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                bfgLog.debug(TAG, "Event " + event.clientEventId + " sent to " + event.url);
                removeQueuedEvent(event);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    // The server refused the payload itself, so sending it again cannot help.
                    bfgLog.e(TAG, "Event " + event.clientEventId + " refused as a bad request. Discarding: " + event.body);
                    removeQueuedEvent(event);
                } else {
                    bfgLog.e(TAG, "Event " + event.clientEventId + " failed: " + error + ". Will be retried.");
                    synchronized (mEventQueueLock) {
                        event.inFlight = false;
                    }
                }
            }
        });
        request.setShouldRetryServerErrors(false);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
        event.inFlight = true;
    }

    private void removeQueuedEvent(@NonNull QueuedEvent event) {
        synchronized (mEventQueueLock) {
            if (mEventQueue.remove(event)) {
                saveQueue();
            }
        }
    }

    /** Callers hold mEventQueueLock. inFlight is transient, so restored events are not in flight. */
    private void saveQueue() {
        bfgSettings.set(QUEUE_SETTING, new Gson().toJson(mEventQueue));
        bfgSettings.write();
    }

    private void restoreQueue() {
        ArrayList<QueuedEvent> queue = new Gson().fromJson(bfgSettings.getString(QUEUE_SETTING, ""),
                new TypeToken<ArrayList<QueuedEvent>>() {}.getType());
        synchronized (mEventQueueLock) {
            mEventQueue = queue != null ? queue : new ArrayList<QueuedEvent>();
        }
    }

    private void postResult(String notificationName, bfgStandardParams data) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(notificationName, data), 0);
    }

    public void onConnectivityChanged(NSNotification notification) {
        sendPendingEvents();
    }

    //</editor-fold>
}
