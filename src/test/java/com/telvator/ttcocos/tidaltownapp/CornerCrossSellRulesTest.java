/*
 * Checks that the corner cross-sell button leaves out placements it cannot use. ccs_a gets no
 * interstitial, since only ccs_b and ccs_c match the placements entry. ccs_b asks for its button
 * image at /button/missing. The button is asked for before any image is released, so the waiting
 * show has to pass over these placements, and the first tap then opens ccs_c's interstitial.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.CornerCrossSellTest.button;
import static com.telvator.ttcocos.tidaltownapp.CornerCrossSellTest.cornerCrossSell;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.entry;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.nextInterstitial;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.run;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.startImageServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CornerCrossSellRulesTest
{
    @Test
    public void placementsWhoseInterstitialOrImageFailsAreSkippedAndAWaitingShowMovesOn() throws Exception
    {
        // Counted down only after the show is asked for, so the button images are released after
        // that request.
        CountDownLatch imagesServed = new CountDownLatch(1);
        List<String> imageRequests = new CopyOnWriteArrayList<>();
        HttpServer server = startImageServer(imagesServed, imageRequests);
        String images = "http://127.0.0.1:" + server.getAddress().getPort();
        ActivityController<AppActivity> app = launch(cornerCrossSell(false),
                entry("/crosssell/v1/games/", "{\"placements\":["
                        + "{\"placementName\":\"ccs_a\",\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/a\"}},"
                        + "{\"placementName\":\"ccs_b\",\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/missing\"}},"
                        + "{\"placementName\":\"ccs_c\",\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/c\"}}]}"),
                // ccs_a has no interstitial (the catch-all answers 404).
                entry("/placements/ccs_[bc]", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + images + "/ad\"}"));

        // All three button images have been requested before the show is asked for.
        run(() -> imageRequests.size() >= 3);
        bfgManager.sharedInstance().showCcsButton(app.get(), new bfgRect(0, 0, 80, 80));
        imagesServed.countDown();
        // Waits for the button to appear once the images are released.
        run(() -> bfgManager.sharedInstance().isShowingCcsButton());
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());

        button().performClick();
        // The first tap skips ccs_a and ccs_b and opens ccs_c's interstitial.
        assertEquals("ccs_c", nextInterstitial(app).getIntent().getStringExtra("bfgInterstitialPlacementName"));
        // Stopping the server releases its port.
        server.stop(0);
    }
}
