/*
 * Checks IronSourceSDKUtils' rewarded-video handling with two placements loaded into the
 * IronSource SDK. NativeEngine.calls records calls to the engine as a name plus bracketed
 * arguments, and count tallies exact matches of one such entry.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IronSourceSDKUtilsTest
{
    private static int count(String call)
    {
        return Collections.frequency(NativeEngine.calls, call);
    }

    @Test
    public void aRewardThenACloseTellsTheEngineAndShowsTheRewardDialogOnce() throws Exception
    {
        TestApp.launch();
        IronSourceSDKUtils ads = IronSourceSDKUtils.getInstance();
        // The flag is set by hand so the test decides when ads count as initialized. The call log
        // is cleared after launch so only this test's calls are counted.
        ads.isIronSourceIsInited = false;
        NativeEngine.calls.clear();
        // Loads shop with 5 gems and daily with 9 coins; the second argument leaves daily
        // unavailable, as isVideoAvailable shows below.
        IronSource.loadRewardedVideo(new Placement[] { new Placement("shop", "gems", 5), new Placement("daily", "coins", 9) }, "daily");

        ads.showRewardedVideo("shop");
        assertEquals("nothing shows before initialization", 0, count("OnWillShowAd[]"));

        ads.isIronSourceIsInited = true;
        assertFalse(ads.isVideoAvailable("daily"));
        assertEquals("coins", ads.getRewardNameByPlacement("daily"));
        assertEquals(0, ads.getRewardAmountByPlacement("unknown"));
        assertTrue(ads.isVideoAvailable("shop"));
        // Neither the unavailable daily placement nor an unknown one shows anything.
        ads.showRewardedVideo("daily");
        ads.showRewardedVideo("unknown");
        assertEquals("a capped or unknown placement shows nothing", 0, count("OnWillShowAd[]"));
        // The one successful show yields one show, one reward, one close and one dialog, and the
        // dialog comes after the close.
        ads.showRewardedVideo("shop");

        assertEquals(1, count("OnWillShowAd[]"));
        assertEquals(1, count("OnRecieveRewardForAd[shop, gems, 5]"));
        assertEquals(1, count("OnWillCloseAd[]"));
        assertEquals(1, count("showRewardDialog[shop: 5 gems]"));
        assertTrue(NativeEngine.calls.indexOf("OnWillCloseAd[]") < NativeEngine.calls.indexOf("showRewardDialog[shop: 5 gems]"));

        // A second close with no reward pending adds no dialog, and shop is no longer available
        // once shown.
        ads.onRewardedVideoAdClosed();
        assertEquals("a close without a reward shows no dialog", 1, count("showRewardDialog[shop: 5 gems]"));
        assertFalse(ads.isVideoAvailable("shop"));
    }
}
