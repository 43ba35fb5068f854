/*
 * Serves one white-listed cross-sell button and its interstitial from stubs and a local image
 * server, with telemetry answering 500. It checks three things. The button image must be saved as
 * a local file and its animation parsed. Reporting the button as shown and then clicked must open
 * an interstitial activity for csb_a. Three tracking events must sit in the saved event queue in
 * order. trackingEvents turns each queued cross-sell event into a short readable line for that
 * comparison.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.entry;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.nextInterstitial;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.run;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.startImageServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgCrossSellButton.bfgCrossSellButton;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GameCrossSellButtonTest
{
    @Test
    public void theGameDrawsTheButtonAndItsClickShowsTheInterstitial() throws Exception
    {
        HttpServer server = startImageServer(new CountDownLatch(0), new CopyOnWriteArrayList<>());
        String images = "http://127.0.0.1:" + server.getAddress().getPort();
        // The empty Hashtable passes no extra settings; each entry pairs a URL pattern with the
        // JSON body returned for it.
        ActivityController<AppActivity> app = launch(new Hashtable<>(),
                entry("/whitelist", "{\"placements\":[\"csb_a\"]}"),
                entry("/crosssellbutton/v1/games/com-telvator-tidaltowngooglef2p", "{\"placements\":[{\"placementName\":\"csb_a\","
                        + "\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/a\",\"animation\":{\"type\":\"bounce\",\"frequency\":7}}}]}"),
                entry("/placements/csb_a", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + images + "/ad\"}"),
                // Reporting fails, so the events stay queued where the test reads them.
                "{\"request\":{\"urlPattern\":\"/telemetry/\"},\"response\":{\"status\":500}}");

        run(() -> !bfgCrossSellButton.getCsbButtonInfo().isEmpty());
        CrossSellButton button = CrossSellButton.parseFrom(bfgCrossSellButton.getCsbButtonInfo());
        // The image URI must name an existing file, which shows the image was fetched and stored,
        // not just referenced.
        assertTrue(new File(Uri.parse(button.imageSourceUri).getPath()).isFile());
        assertEquals("bounce", button.animationType);
        assertEquals(Integer.valueOf(7), button.animationFrequency);

        // The location given here is carried into the click event as well, as the expected
        // "clicked at menu" line shows.
        bfgCrossSellButton.csbButtonShownWithGameLocation("menu");
        bfgCrossSellButton.csbButtonClicked();
        assertEquals("csb_a", nextInterstitial(app).getIntent().getStringExtra("bfgInterstitialPlacementName"));
        assertEquals(Arrays.asList("crossSellButton shown at menu", "crossSellButton clicked at menu", "crossSellButtonAd shown"), trackingEvents());
        server.stop(0);
    }

    /** The cross-sell tracking events queued for the reporting server. */
    private static List<String> trackingEvents() throws Exception
    {
        List<String> events = new ArrayList<>();
        // Events are kept as a JSON array in the mtsEventQueue setting; each entry's body is
        // itself a JSON string that must be parsed again.
        JSONArray queue = new JSONArray(bfgSettings.getString("mtsEventQueue", "[]"));
        for (int i = 0; i < queue.length(); i++)
        {
            JSONObject data = new JSONObject(queue.getJSONObject(i).getString("body")).getJSONObject("data");
            JSONObject eventData = data.optJSONObject("eventData");
            // The prefix keeps both crossSellButton and crossSellButtonAd sources. A clicked value
            // of 1 reads as a click and anything else as a view. The location is appended only
            // when eventData exists, so the ad impression reads "crossSellButtonAd shown".
            if (data.optString("channelSource").startsWith("crossSellButton"))
                events.add(data.getString("channelSource") + (data.getInt("clicked") == 1 ? " clicked" : " shown")
                        + (eventData != null ? " at " + eventData.getString("buttonLocation") : ""));
        }
        return events;
    }
}
