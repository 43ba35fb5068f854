/*
 * Serves four cross-sell button placements from stubbed endpoints and a local image server, then
 * checks which one the library offers and that going off line clears it. Only a, c and d are
 * white-listed, and a has no interstitial. c points its image at a /button/missing path. The
 * expected frequency of 4 identifies d as the button offered. The button helper builds each
 * placement's JSON from its name, image URL and frequency.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.entry;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.run;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.startImageServer;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.whiteList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgCrossSellButton.bfgCrossSellButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GameCrossSellButtonRulesTest
{
    @Test
    public void onlyAWhiteListedButtonWithItsInterstitialAndImageIsOfferedAndNoneOffLine() throws Exception
    {
        // The latch is already at zero, so any wait on it returns at once.
        HttpServer server = startImageServer(new CountDownLatch(0), new CopyOnWriteArrayList<>());
        String images = "http://127.0.0.1:" + server.getAddress().getPort();
        launch(whiteList("csb_a", "csb_c", "csb_d"),
                entry("/crosssellbutton/v1/games/", "{\"placements\":["
                        + button("csb_a", images + "/button/a", 1) + ","   // no interstitial: the catch-all answers 404
                        + button("csb_b", images + "/button/b", 2) + ","   // not white-listed
                        + button("csb_c", images + "/button/missing", 3) + ","
                        + button("csb_d", images + "/button/d", 4) + "]}"),
                entry("/placements/csb_[bcd]", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + images + "/ad\"}"));

        run(() -> !bfgCrossSellButton.getCsbButtonInfo().isEmpty());
        assertEquals(Integer.valueOf(4), CrossSellButton.parseFrom(bfgCrossSellButton.getCsbButtonInfo()).animationFrequency);

        // EXTRA_NO_CONNECTIVITY marks the broadcast as a loss of network; idling the main looper
        // delivers it before the button info is read, which must then be empty.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", bfgCrossSellButton.getCsbButtonInfo());
        server.stop(0);
    }

    private static String button(String placementName, String imageUrl, int animationFrequency)
    {
        // The animation type is fixed as shake; only the name, image and frequency differ between
        // buttons.
        return "{\"placementName\":\"" + placementName + "\",\"ccsButton\":{\"imageSourceURL\":\"" + imageUrl
                + "\",\"animation\":{\"type\":\"shake\",\"frequency\":" + animationFrequency + "}}}";
    }
}
