/*
 * Checks the rules for showing interstitials. Only white-listed placement names show, and a
 * placement logged while another is on screen waits until that one closes. Suppressing placements
 * twice needs two releases before a held placement shows. The helpers come from PlacementsTest: a
 * local server supplies the ad image, launch answers each level placement request with the same ad
 * JSON, and nextInterstitial and close stand in for Android starting and closing the screen.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.close;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.entry;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.nextInterstitial;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.startImageServer;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.whiteList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlacementRulesTest
{
    @Test
    public void onlyWhiteListedPlacementsShowOneAtATimeAndNotWhileSuppressed() throws Exception
    {
        // A latch of zero lets the server answer at once; the list of requested paths is not
        // checked here.
        HttpServer server = startImageServer(new CountDownLatch(0), new CopyOnWriteArrayList<>());
        // The ad's image points at the local server, so loading it needs no outside network.
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png";
        // The main menu placement is left off the white list. The one pattern /placements/level_
        // matches both level_started and level_finished, so both get the same ad.
        ActivityController<AppActivity> app = launch(whiteList("level_started", "level_finished"),
                entry("/placements/level_", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + image + "\"}"));
        bfgGameReporting game = bfgGameReporting.sharedInstance();

        // The main menu placement is not white-listed: the level's is the first to show.
        game.logMainMenuShown();
        game.logLevelStart("1");
        ActivityController<bfgInterstitialActivity> interstitial = nextInterstitial(app);
        assertEquals("level_started", placement(interstitial));
        // A placement logged meanwhile waits for the one on screen to close.
        game.logLevelFinished("1");
        // Idling runs anything already queued; no started activity shows that level_finished was
        // held back rather than stacked over the open screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        close(app, interstitial);
        // Closing the first interstitial releases the waiting one.
        interstitial = nextInterstitial(app);
        assertEquals("level_finished", placement(interstitial));
        close(app, interstitial);

        // Suppressed twice (say a Rave dialog over the branding): shown once both have ended.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        game.logLevelStart("2");
        shadowOf(Looper.getMainLooper()).idle();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
        assertEquals("level_started", placement(nextInterstitial(app)));
        server.stop(0);
    }

    private static String placement(ActivityController<bfgInterstitialActivity> interstitial)
    {
        // The placement's name travels in this intent extra.
        return interstitial.getIntent().getStringExtra("bfgInterstitialPlacementName");
    }
}
