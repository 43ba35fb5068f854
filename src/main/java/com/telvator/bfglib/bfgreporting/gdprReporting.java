/*
 * Keeps a saved queue of consent-policy events and posts each one to the consent-reporting server.
 * initialize builds the singleton, then on a background thread restores the queue from
 * bfgSettings, opens sGateway and sends what was pending. reportEvent adds an event, saves the
 * whole queue and starts a send of every event not already in flight. A server response or a 400
 * error removes the event and saves again. Other errors, no connectivity or a restart leave it
 * queued for the next send pass, which a connectivity notification also starts.
 */
package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class gdprReporting
{
    private static final String TAG = gdprReporting.class.getSimpleName();

    /**
     * Opened once initialize has restored the saved queue. getInstance blocks until then.
     */
    private static final Gateway sGateway = new Gateway(TAG);
    /**
     * Guards mEventQueue; every read, change and save of the queue in this class happens while
     * holding it.
     */
    private final Object mEventQueueLock = new Object();
    /**
     * Null until restoreQueue runs on the background thread, and never null after that.
     */
    private ArrayList<gdprReportingData> mEventQueue;
    private static gdprReporting sInstance = null;

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // Built on the calling thread, so the constructor registers the connectivity observer at
        // once, before the queue exists.
        sInstance = new gdprReporting();

        bfgUtils.runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Order matters: the queue must be restored before the gateway opens, because
                // getInstance callers and onConnectivityChanged only touch mEventQueue once the
                // gateway is open.
                sInstance.restoreQueue();
                sGateway.open();
                sInstance.sendPendingEvents();
            }
        });
        bfgLog.debug(TAG, "STARTUP: initialize completed");
    }

    public static gdprReporting getInstance()
    {
        sGateway.waitUntilOpen();

        return sInstance;
    }

    private gdprReporting()
    {
        // Names onConnectivityChanged by string for the connectivity notification, so renaming
        // that method means changing this string too.
        NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
    }

    public void reportEvent(@NonNull String policyId, @NonNull String action)
    {
        // Returns without queuing anything when bfgAssert.nullParameter flags the policy id;
        // action is passed on unchecked.
        if (bfgAssert.nullParameter(policyId))
            return;

        queueAndSendEvent(new gdprReportingData(policyId, action));
    }

    private void sendPendingEvents()
    {
        // Figure out what to send
        bfgLog.debug(TAG, "Sending pending events");

        synchronized (mEventQueueLock)
        {
            // The in-flight check stops a second request for an event whose first request has not
            // yet answered.
            for (gdprReportingData event : mEventQueue)
            {
                if (!event.isInFlight())
                {
                    sendEventData(event);
                }
            }
        }
    }

    private void queueAndSendEvent(@NonNull gdprReportingData event)
    {
        synchronized (mEventQueueLock)
        {
            // Saved before any send so the event survives a restart even if its request never
            // completes.
            mEventQueue.add(event);
            saveQueue();
        }

        // Called outside the lock; sendPendingEvents takes the lock again itself.
        sendPendingEvents();
    }

    private void removeQueuedEvent(@NonNull gdprReportingData data)
    {
        String id = data.clientEventId;
        synchronized (mEventQueueLock)
        {
            Iterator<gdprReportingData> i = mEventQueue.iterator();
            while (i.hasNext())
            {
                gdprReportingData e = i.next();
                // Matches on the random id made in the gdprReportingData constructor; only the
                // first match is removed, and the queue is saved only when something was removed.
                if (!TextUtils.isEmpty(e.clientEventId) && e.clientEventId.equalsIgnoreCase(id))
                {
                    i.remove();
                    saveQueue();
                    return;
                }
            }
        }
    }

    private void saveQueue()
    {
        Gson gson = new GsonBuilder().create();
        // Serializes the full list each time; mInFlight is transient, so restored events always
        // start out not in flight.
        String packedJson = gson.toJson(mEventQueue);

        bfgSettings.set("gdprEventQueue", packedJson);
        bfgSettings.write();
    }

    private void restoreQueue()
    {
        // The empty default makes Gson return null, which falls into the blank-queue branch below.
        String jsonString = bfgSettings.getString("gdprEventQueue", "");

        Gson gson = new GsonBuilder().create();
        Type arrayListType = new TypeToken<ArrayList<gdprReportingData>>() {}.getType();

        synchronized (mEventQueueLock)
        {
            mEventQueue = gson.fromJson(jsonString, arrayListType);
            if (mEventQueue == null)
            {
                // Failed to restore. Initialize to a blank queue
                bfgLog.debug(TAG, "No stored GDPR events");
                mEventQueue = new ArrayList<>();
            }
        }
    }

    private void sendEventData(@NonNull final gdprReportingData data)
    {
        if (data.isInFlight())
        {
            bfgLog.w(TAG, String.format(Locale.US, "BUG: Attempting to send event that is already in flight %s", eventToString(data)));
        }

        // Returns before marking the event in flight, so it stays eligible for the next send pass.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false))
        {
            bfgLog.debug(TAG, String.format(Locale.US, "Deferring event %s until network connectivity achieved", eventToString(data)));
            return;
        }
        bfgLog.debug(TAG, String.format(Locale.US, "Sending event %s", eventToString(data)));

        String url = bfgUtils.standardizeGetURL("gdpr_serverdomain", "https://policy.telvator.com",
                "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID");
        // The event's own JSON, from toJsonString, becomes the POST body.
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, url, data.toJsonString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) 
            {
                String value;
                try 
                {
                    if (TextUtils.isEmpty(result)) {
                        // An empty body counts as ok, so a success reply with no content is logged
                        // as reported.
                        result = "{\"result\":\"ok\"}";
                    }
                    JSONObject json = new JSONObject(result);
                    value = (String) json.get("result");
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                    // Unparseable JSON still leads to removal below; the value then starts with
                    // 'Exception:' and lands in the unexpected-result branch.
                    value = "Exception: " + e.getMessage();
                }

                // Successfully reported. Remove the event from the queue. Do not save the queue at this point,
                // the remove function will do that
                removeQueuedEvent(data);

                // Whatever value was parsed, the event has already left the queue; these branches
                // only choose the log message, e.g. a body of {"result":"failed"} removes the
                // event and logs a failure.
                if (value.equalsIgnoreCase("ok"))
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully", eventToString(data)));
                }
                else if (value.equalsIgnoreCase("failed"))
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but response indicates failure", eventToString(data)));
                }
                else
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Event %s reported successfully, but with unexpected result '%s'", eventToString(data), value));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only status 400 discards the event; any other status, or an error with no
                // network response, keeps it queued.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400)
                {
                    // Network response of 400 is a bad request, something about the json payload did not conform. Remove the
                    // event from the queue since we obviously have a system bug
                    bfgLog.e(TAG, String.format(Locale.US,
                            "onErrorResponse: Client error %d (e.g. Bad request, invalid payload) for event %s with JSON '%s'. Discarding event.",
                            error.networkResponse.statusCode, eventToString(data), data.toJsonString()));
                    removeQueuedEvent(data);
                }
                else
                {
                    // Something unexpected wrong. Do not remove the event from the queue,
                    // but be sure to update the in flight status to reflect that the response has completed
                    bfgLog.e(TAG, String.format(Locale.US, "onErrorResponse: Unexpected error: '%s' for event %s. Will be retried in the future.",
                            error.networkResponse != null ? error.networkResponse.statusCode : error.toString(), eventToString(data)));
                    // Clearing the flag lets the next send pass, from a new report or a
                    // connectivity change, send this event again.
                    data.setInFlight(false);
                }
            }
        });
        request.setShouldRetryServerErrors(false);
        // Set before the request is queued, so a send pass that runs before the response arrives
        // skips this event.
        data.setInFlight(true);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    public void onConnectivityChanged(NSNotification notification)
    {
        boolean connected = bfgManager.sharedInstance().checkForInternetConnection(false);
        // Before the saved queue is restored there is nothing to send; initialize sends it then.
        if (connected && sGateway.isOpen())
        {
            // Network connection is now available. Any stored messages will get sent
            sendPendingEvents();
        }
    }

    /**
     * Formats an event for log lines only; a null event gives a fixed placeholder text.
     */
    private String eventToString(gdprReportingData event)
    {
        if (event != null)
        {
            return String.format(Locale.US, "{action: %s, policyID: %s, eventID: %s}", event.action, event.policyId, event.clientEventId);
        }
        return "{null event}";

    }
}
