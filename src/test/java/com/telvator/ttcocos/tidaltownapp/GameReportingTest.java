/*
 * Checks the game-facing calls of bfgGameReporting in one run. A registered placement provider
 * records the placement names logged for menu and level events. With the network switched off, two
 * custom events are queued and their JSON is checked field by field. Restoring the network must
 * empty the queue. A rewarded video shown through IronSourceSDKUtils must then produce a
 * rewardedVideo event with its provider and location. The custom telemetry endpoints answer 200 so
 * the queue can drain.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgCustomEventParams;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameReportingTest
{
    /**
     * Placement names received by the test provider, in call order.
     */
    private final List<String> mPlacements = new CopyOnWriteArrayList<>();
    /**
     * Events the library reports as sent, captured through the reporting_event_succeeded
     * notification.
     */
    private final List<bfgCustomEventParams> mSent = new CopyOnWriteArrayList<>();

    /**
     * Invoked by name from the notification center; the cast requires the notification object to
     * be a bfgCustomEventParams.
     */
    public void sent(NSNotification notification)
    {
        mSent.add((bfgCustomEventParams) notification.getObject());
    }

    /** The queued custom events, as they will be posted. */
    private static JSONArray queuedCustomEvents() throws Exception
    {
        JSONArray queue = new JSONArray(bfgSettings.getString("mtsEventQueue", "[]"));
        JSONArray custom = new JSONArray();
        for (int i = 0; i < queue.length(); i++)
        {
            if (queue.getJSONObject(i).getString("url").contains("/telemetry/custom/v1/"))
                custom.put(new JSONObject(queue.getJSONObject(i).getString("body")));
        }
        return custom;
    }

    /**
     * Swaps the active network, broadcasts the connectivity change and idles the main looper so
     * receivers have run before the caller continues; passing null means off line.
     */
    private static void setConnected(ConnectivityManager connectivity, NetworkInfo network)
    {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGamesEventsReachTheTelemetryEndpointAndItsProgressIsPlaced() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "sent", "reporting_event_succeeded", null);
        TestApp.launch(TestApp.STARTUP_SETTINGS,
                "{\"request\":{\"method\":\"POST\",\"urlPattern\":\"/telemetry/(custom|bfgCustom)/v1/\"},\"response\":{\"status\":200}}",
                "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        // Reports itself enabled and never presenting; only logPlacement does anything, recording
        // names for the assertion below.
        bfgPlacementsInternal.registerProvider(new bfgPlacementsInternal.PlacementProvider()
        {
            public boolean isEnabled() { return true; }
            public boolean isPresenting() { return false; }
            public void onResume(Activity resumingActivity) { }
            public void onPause() { }
            public void logPlacement(String placement) { mPlacements.add(placement); }
        });
        // Waits for the session id and BFGUDID, which the queued events below must carry.
        TestApp.runUntil(() -> bfgSettings.get("session_id") != null && bfgSettings.get("BFGUDID") != null);

        bfgGameReporting game = bfgGameReporting.sharedInstance();
        game.logMainMenuShown();
        game.logLevelStart("3");
        game.logLevelFinished("3");
        assertEquals(List.of("mainmenu_shown", "level_started", "level_finished"), mPlacements);

        // Off line the custom events wait in the queue, as they will be posted.
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the off-line part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        setConnected(connectivity, null);
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("gold", 10);
        // The assertions below read this back as eventData name boss_beaten, value 5 and level 3,
        // data eventName quest, and the extra gold 10 merged into eventData.
        assertTrue(game.logCustomEvent("boss_beaten", 5, 3, "quest", null, null, data));
        assertTrue(game.logCustomEvent("tutorial_done", null, null, null, null, null, new Hashtable<>()));

        JSONArray events = queuedCustomEvents();
        assertEquals(2, events.length());
        JSONObject boss = events.getJSONObject(0);
        assertEquals(bfgSettings.get("session_id"), boss.getString("sessionId"));
        assertEquals(bfgSettings.get("BFGUDID"), boss.getString("bfgudid"));
        assertEquals(bfgManager.sharedInstance().userID(), boss.getLong("appUserId"));
        assertEquals("1.10.229", boss.getString("appVersion"));
        assertEquals("quest", boss.getJSONObject("data").getString("eventName"));
        JSONObject bossData = boss.getJSONObject("data").getJSONObject("eventData");
        // The s field carries the user id, so the expected string ends with userID().
        assertEquals("boss_beaten 5 3 10 " + bfgManager.sharedInstance().userID(), bossData.getString("name") + " " + bossData.getInt("value")
                + " " + bossData.getInt("level") + " " + bossData.getInt("gold") + " " + bossData.getString("s"));
        JSONObject tutorial = events.getJSONObject(1).getJSONObject("data");
        // With no event name given the event is filed as gameplay, and a null value leaves the
        // value key out entirely.
        assertEquals("gameplay", tutorial.getString("eventName"));
        assertFalse(tutorial.getJSONObject("eventData").has("value"));

        setConnected(connectivity, network);
        // Parsing the queue can throw while it is being changed, so a failure counts as not yet
        // drained.
        TestApp.runUntil(() -> { try { return queuedCustomEvents().length() == 0; } catch (Exception e) { return false; } });
        assertEquals(0, queuedCustomEvents().length());

        // A rewarded video seen through the ad glue is sent at once.
        IronSource.loadRewardedVideo(new Placement[] { new Placement("shop", "gems", 5) });
        IronSourceSDKUtils.getInstance().showRewardedVideo("shop");
        TestApp.runUntil(() -> !mSent.isEmpty());
        assertEquals("rewardedVideo", mSent.get(0).eventName);
        assertEquals("ironsource", mSent.get(0).eventData.get("provider"));
        assertEquals("shop", mSent.get(0).eventData.get("videoLocation"));
    }
}
