/*
 * Checks the sample corner cross-sell button, which shows with no config from the server. It
 * appears with a rotate animation. A tap shows a toast naming the sample placement and switches
 * the button to a translate animation, without opening an interstitial.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.CornerCrossSellTest.button;
import static com.telvator.ttcocos.tidaltownapp.CornerCrossSellTest.cornerCrossSell;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.launch;
import static com.telvator.ttcocos.tidaltownapp.PlacementsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CornerCrossSellSampleTest
{
    @Test
    public void theSampleButtonShowsWithoutTheServerAndATapShowsTheNextSample() throws Exception
    {
        // No entry for the cross-sell config: every request is answered 404.
        ActivityController<AppActivity> app = launch(cornerCrossSell(true));

        // The show is asked for inside the wait, so it is retried until the sample button is up.
        run(() -> {
            bfgManager.sharedInstance().showCcsButton(app.get(), new bfgRect(0, 0, 80, 80));
            return bfgManager.sharedInstance().isShowingCcsButton();
        });
        // Idling the main looper lets the animation start before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(button()).getAnimations().get(0) instanceof RotateAnimation);

        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast names ccs_default_1 and says interstitials are not displayed, while the button
        // stays shown.
        assertEquals("Sample CCS button\nPlacement = ccs_default_1\nInterstitials are not displayed", ShadowToast.getTextOfLatestToast());
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());
        assertTrue(shadowOf(button()).getAnimations().get(0) instanceof TranslateAnimation);
    }
}
