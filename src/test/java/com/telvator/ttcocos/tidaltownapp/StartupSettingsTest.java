/*
 * Checks which startup-settings answers the library accepts and how it maps them into settings.
 * The app is launched with mock answers for English, French, German and Spanish requests. Two
 * counters drive the waits: updates posted to updated() and "Discarding JSON" log lines. The
 * English answer carries this app's bundle id and store and is taken. Each of the others differs
 * in bundle id, in store, or has reportingPercentage 101. After a locale change and an activity
 * restart, each one is expected to add one discard and no update.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartupSettingsTest
{
    /**
     * Atomic so the count stays visible to the polling in runUntil, whichever thread posts the
     * notification.
     */
    private final AtomicInteger mUpdates = new AtomicInteger();

    /**
     * The notification center is given this method by name, so it must stay public with this name
     * and parameter.
     */
    public void updated(NSNotification notification)
    {
        mUpdates.incrementAndGet();
    }

    /** A mock control entry answering the startup settings request of one language. */
    private static String startupAnswer(String language, String answer)
    {
        // JSONObject.quote makes the answer a JSON string, so data holds the answer as text; "fr"
        // gives the URL pattern "/startup/settings/v1/fr/".
        return "{\"request\":{\"method\":\"GET\",\"urlPattern\":\"/startup/settings/v1/" + language + "/\"},"
                + "\"response\":{\"status\":200,\"data\":" + JSONObject.quote(answer) + "}}";
    }

    private static long discarded()
    {
        // Counts all matching log lines so far; the loop below compares counts taken before and
        // after each restart.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Discarding JSON")).count();
    }

    @Test
    public void theAnswerIsSavedAndOnlyAnAnswerForThisAppAndStoreWithinRangeIsTaken() throws Exception
    {
        // The bundle id and store an answer must carry to be taken.
        String thisApp = "\"bundleId\":\"com.telvator.tidaltowngooglef2p\",\"appStore\":\"google\"";
        NSNotificationCenter.defaultCenter().addObserver(this, "updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        ActivityController<AppActivity> app = TestApp.launch(
                startupAnswer("en", "{" + thisApp + ",\"ratingsPrompt\":0,\"reviewUrl\":\"https://review.example/tt\",\"reportingPercentage\":100,"
                        + "\"vModeOverride\":\"2\",\"gdnEnabled\":0,\"notification\":[{\"messageId\":7,\"title\":\"News\",\"message\":\"Hello\","
                        + "\"startDateTime\":\"2020-01-01T00:00:00+0000\",\"endDateTime\":\"2099-01-01T00:00:00+0000\","
                        + "\"lastModifiedDateTime\":\"2020-01-01T00:00:00+0000\",\"language\":\"en\"}],"
                        + "\"tracking\":[{\"vendor\":\"kontagent\",\"setting\":{\"start_datetime\":\"2020-01-01T00:00:00+0000\",\"api_key1\":\"k1\"}}]}"),
                startupAnswer("fr", "{\"bundleId\":\"com.other.game\",\"appStore\":\"google\",\"reviewUrl\":\"https://other.example\"}"),
                startupAnswer("de", "{\"bundleId\":\"com.telvator.tidaltowngooglef2p\",\"appStore\":\"amazon\",\"reviewUrl\":\"https://other.example\"}"),
                startupAnswer("es", "{" + thisApp + ",\"reportingPercentage\":101,\"reviewUrl\":\"https://other.example\"}"),
                "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}");
        // The English answer must give exactly one update before the settings are read.
        TestApp.runUntil(() -> mUpdates.get() == 1);

        assertEquals("https://review.example/tt", bfgSettings.get("review_url"));
        // One reviewUrl fills both review_url and rating_url.
        assertEquals("https://review.example/tt", bfgSettings.get("rating_url"));
        assertEquals(0, bfgSettings.get("ratings_prompt"));
        assertEquals(100, bfgSettings.get("reportingPercentage"));
        assertEquals(1, ((List<?>) bfgSettings.get("notification")).size());
        assertEquals("k1", ((Hashtable<?, ?>) bfgSettings.get("kontagent")).get("api_key1"));
        // vModeOverride is stored under vmode and stays the string "2".
        assertEquals("2", bfgSettings.get("vmode"));
        // gdnEnabled 0 becomes dashboard_active 0.
        assertEquals(0, bfgSettings.get("dashboard_active"));

        // A change of language within the play session asks again; each of these answers is refused.
        for (String language : new String[] {"fr", "de", "es"})
        {
            // Discards counted before this language's request.
            long refused = discarded();
            // The new default locale selects the language path of the next request: "fr" refuses
            // another bundle id, "de" the amazon store, and "es" reportingPercentage 101.
            Locale.setDefault(new Locale(language));
            app.pause().stop();
            // Drains work queued by the stop before restarting.
            shadowOf(Looper.getMainLooper()).idle();
            app.restart().resume();
            TestApp.runUntil(() -> discarded() > refused);
            // Exactly one more discard per language; the language names the failing round.
            assertEquals(language, refused + 1, discarded());
        }
        // Still one update, and the English values stand, so none of the refused answers changed a
        // setting.
        assertEquals(1, mUpdates.get());
        assertEquals("https://review.example/tt", bfgSettings.get("review_url"));
        assertEquals(100, bfgSettings.get("reportingPercentage"));
    }
}
