/*
 * Checks the consent event queue saved in settings under gdprEventQueue. Events reported offline
 * are saved, and coming back online posts them and empties the queue. A 400 reply drops an event,
 * while a 503 keeps it for the next pass. Mock entries pick the reply by the domain set in
 * gdpr_serverdomain: a 200 for the game's consent endpoint, and a 404 for anything else.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsentReportingTest
{
    /** The saved queue of consent events, as policyId/action pairs. */
    private static String queued() throws Exception
    {
        // An absent queue reads as an empty array, so queued() then returns "".
        JSONArray queue = new JSONArray(bfgSettings.getString("gdprEventQueue", "[]"));
        StringBuilder events = new StringBuilder();
        // Each entry becomes policyId/action plus a space, and the trim drops the last space; two
        // events give "privacy/shown privacy/accepted".
        for (int i = 0; i < queue.length(); i++)
            events.append(queue.getJSONObject(i).getString("policyId")).append('/').append(queue.getJSONObject(i).getString("action")).append(' ');
        return events.toString().trim();
    }

    private static void awaitQueued(String events) throws Exception
    {
        // A parse error counts as not yet, so the wait goes on; the assert repeats the check
        // outside the lambda, where a mismatch or exception is reported.
        TestApp.runUntil(() -> { try { return queued().equals(events); } catch (Exception e) { return false; } });
        assertEquals(events, queued());
    }

    private static void setConnected(ConnectivityManager connectivity, NetworkInfo network)
    {
        // Sets the active network, broadcasts the change and drains the main looper, so the app's
        // receiver has run before the caller goes on.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentEventsAreSavedKeptOffLineAndPostedWhenTheConnectionReturns() throws Exception
    {
        TestApp.launch(TestApp.STARTUP_SETTINGS,
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"//refusing.example/consent-reporting/\"},\"response\":{\"status\":400}}",
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"//failing.example/consent-reporting/\"},\"response\":{\"status\":503}}",
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/consent-reporting/mobile/v1/com.telvator.tidaltowngooglef2p$\"},"
                        + "\"response\":{\"status\":200,\"data\":\"{\\\"result\\\":\\\"ok\\\"}\"}}",
                "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network present at launch is kept so it can be put back after the offline steps.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Offline first, so both events are held in the queue rather than posted.
        setConnected(connectivity, null);
        gdprReporting.getInstance().reportEvent("privacy", "shown");
        gdprReporting.getInstance().reportEvent("privacy", "accepted");
        awaitQueued("privacy/shown privacy/accepted");

        // Bringing the network back sends the queued events; the endpoint's 200 clears them.
        setConnected(connectivity, network);
        awaitQueued("");

        // A bad request is dropped; a server error keeps the event for the next pass.
        bfgSettings.set("gdpr_serverdomain", "https://refusing.example");
        gdprReporting.getInstance().reportEvent("terms", "declined");
        TestApp.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Client error 400")));
        // The rejected event is already gone from the queue.
        assertEquals("", queued());
        bfgSettings.set("gdpr_serverdomain", "https://failing.example");
        gdprReporting.getInstance().reportEvent("terms", "accepted");
        TestApp.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Unexpected error: '503'")));
        // The event that met the 503 is still queued.
        assertEquals("terms/accepted", queued());
        // With the override cleared, going offline and back online starts another pass, which
        // posts the kept event and empties the queue.
        bfgSettings.set("gdpr_serverdomain", null);
        setConnected(connectivity, null);
        setConnected(connectivity, network);
        awaitQueued("");
    }
}
