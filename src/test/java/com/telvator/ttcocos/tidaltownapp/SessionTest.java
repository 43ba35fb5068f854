/*
 * Follows one session through the telemetry queue. With the network off, the sessionStart event
 * queues on launch and sessionEnd queues on stop, each checked against the session settings. When
 * connectivity returns, both are posted and leave the queue. A later restart begins a new session
 * whose start type is "resume".
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    /** The queued telemetry event of this type, as it is posted, or null. */
    private static JSONObject queued(String eventType) throws Exception
    {
        // An empty queue reads as an empty array.
        JSONArray queue = new JSONArray(bfgSettings.getString("mtsEventQueue", "[]"));
        for (int i = 0; i < queue.length(); i++)
        {
            // Each queue entry holds its event as a JSON string in body, so the string is parsed a
            // second time.
            JSONObject body = new JSONObject(queue.getJSONObject(i).getString("body"));
            // Returns the first entry of this type, or null if there is none.
            if (body.getString("eventType").equals(eventType))
                return body;
        }
        return null;
    }

    private static JSONObject awaitQueued(String eventType) throws Exception
    {
        // A parse failure counts as "not yet", so the wait goes on and does not end the test.
        TestApp.runUntil(() -> { try { return queued(eventType) != null; } catch (Exception e) { return false; } });
        return queued(eventType);
    }

    @Test
    public void aSessionIsKeptAndReportedFromResumeToTheLastStop() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network keeps the events in the queue. The original network is kept so it can
        // be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The first stub answers posts of session start and end with 200; a stub with an empty URL
        // pattern answers 404.
        ActivityController<AppActivity> app = TestApp.launch(TestApp.STARTUP_SETTINGS,
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/telemetry/session(Start|End)/\"},\"response\":{\"status\":200}}",
                "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");

        // Off line, the reports wait in the queue as they will be posted.
        JSONObject start = awaitQueued("sessionStart");
        String sessionId = bfgSettings.getString("session_id", null);
        assertEquals(sessionId, start.getString("sessionId"));
        assertEquals("launch", start.getJSONObject("data").getJSONObject("eventData").getString("sessionStartType"));
        assertEquals(bfgSettings.get("BFGUDID"), start.getString("bfgudid"));
        // The start time is saved so the duration can be checked after the stop.
        long startTime = (Long) bfgSettings.get("session_starttime");

        // Stopping the activity ends the session and queues sessionEnd.
        app.pause().stop();
        JSONObject end = awaitQueued("sessionEnd");
        long endTime = (Long) bfgSettings.get("session_endtime");
        // The stored duration is in milliseconds.
        assertEquals(endTime - startTime, bfgSettings.get("session_duration"));
        // The reported duration is in whole seconds, rounded down by integer division; 2,500 ms
        // becomes 2.
        assertEquals((endTime - startTime) / 1000, end.getJSONObject("data").getJSONObject("eventData").getLong("sessionDuration"));
        assertEquals(sessionId, end.getString("sessionId"));
        assertEquals(bfgSettings.get("game_playtime"), end.getJSONObject("data").getJSONObject("eventData").getLong("gamePlaytime"));

        // When the connection returns they are posted, and the server's answer takes them off the queue.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast prompts the queue to be posted now that a network is active
        // again.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.runUntil(() -> { try { return queued("sessionStart") == null && queued("sessionEnd") == null; } catch (Exception e) { return false; } });
        assertEquals(null, queued("sessionStart"));
        assertEquals(null, queued("sessionEnd"));

        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming after the last stop starts a new session with a new id.
        assertNotEquals(sessionId, bfgSettings.get("session_id"));
        assertEquals("resume", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
    }
}
