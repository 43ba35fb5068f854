/*
 * Drives the corner cross-sell button through a full cycle, using mocked config and placement
 * answers and a local image server. It also holds two helpers the other cross-sell tests import.
 * The button is asked for before its images are released and appears only afterwards, at the
 * requested rect, with the first placement's shake played as a rotation. A tap opens ccs_a's
 * interstitial, and closing it brings back the button with ccs_b's bounce played as a translation.
 * Offline, a tap shows the no-connection alert, and the button returns once the alert is
 * dismissed.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.close;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.entry;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.nextInterstitial;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.run;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.startImageServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CornerCrossSellTest
{
    @Test
    public void theButtonShowsEachPlacementAndATapShowsItsInterstitial() throws Exception
    {
        // Counted down only after showCcsButton, so the show has to wait for the images.
        CountDownLatch imagesServed = new CountDownLatch(1);
        List<String> imageRequests = new CopyOnWriteArrayList<>();
        HttpServer server = startImageServer(imagesServed, imageRequests);
        String images = "http://127.0.0.1:" + server.getAddress().getPort();
        // The config is matched by the game's package with dots turned into dashes; each placement
        // names its button image and an animation type and frequency.
        ActivityController<AppActivity> app = launch(cornerCrossSell(false),
                entry("/crosssell/v1/games/com-telvator-tidaltowngooglef2p", "{\"version\":\"1.0\",\"placements\":["
                        + "{\"placementName\":\"ccs_a\",\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/a\",\"animation\":{\"type\":\"shake\",\"frequency\":5}}},"
                        + "{\"placementName\":\"ccs_b\",\"ccsButton\":{\"imageSourceURL\":\"" + images + "/button/b\",\"animation\":{\"type\":\"bounce\",\"frequency\":5}}}]}"),
                entry("/placements/ccs_", "{\"channelSourceId\":\"cs1\",\"imageSourceURL\":\"" + images + "/ad\"}"));

        // Asked for while the config has come but the images and interstitials have not: shown once they have.
        run(() -> imageRequests.size() >= 2);
        bfgManager.sharedInstance().showCcsButton(app.get(), new bfgRect(10, 20, 100, 100), "menu");
        // A condition that is never met, so this step only lets pending work run; the button must
        // still be hidden afterwards.
        run(() -> false);
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
        imagesServed.countDown();
        run(() -> bfgManager.sharedInstance().isShowingCcsButton());
        // The dialog window sits at the rect's x and y, 10 and 20.
        WindowManager.LayoutParams window = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(10, window.x);
        assertEquals(20, window.y);
        // The shake animation is played as a RotateAnimation.
        assertTrue(shadowOf(button()).getAnimations().get(0) instanceof RotateAnimation);

        // A tap shows ccs_a's interstitial; once it closes, ccs_b's button shows.
        button().performClick();
        ActivityController<bfgInterstitialActivity> interstitial = nextInterstitial(app);
        assertEquals("ccs_a", interstitial.getIntent().getStringExtra("bfgInterstitialPlacementName"));
        // After the interstitial closes and the looper idles, the button moves on to ccs_b.
        close(app, interstitial);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());
        // The bounce animation is played as a TranslateAnimation.
        assertTrue(shadowOf(button()).getAnimations().get(0) instanceof TranslateAnimation);

        // Off line, a tap tells so; the button comes back once the alert is answered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        run(() -> false);
        button().performClick();
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection), shadowOf(alert).getMessage().toString());
        // While the alert is up, the button is hidden.
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
        // The positive button dismisses the alert, and the button is back once the looper has
        // idled.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());
        // Stopping the server releases its port.
        server.stop(0);
    }

    /** The button's image view, in the latest dialog window. */
    static View button()
    {
        // Takes the first child of the latest dialog's content, so the result is only right while
        // the button's dialog is the newest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Builds the settings table, keyed by cornerCrossSell, that turns the feature on; passing true
     * picks the sample button, which needs no server config.
     */
    static Hashtable<String, Object> cornerCrossSell(boolean useSampleButton)
    {
        Hashtable<String, Object> cornerCrossSell = new Hashtable<>();
        cornerCrossSell.put("isEnabled", true);
        cornerCrossSell.put("useSampleButton", useSampleButton);
        Hashtable<String, Object> settings = new Hashtable<>();
        settings.put("cornerCrossSell", cornerCrossSell);
        return settings;
    }
}
