/*
 * Launches the activity with a VIEW intent carrying a deep link. It checks that the library
 * records a deep_link session start, stores the link as the referrerUrl setting, and hands the
 * link exactly once to the game's deep-link listener.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkLaunchTest
{
    @Test
    public void anAppOpenedByADeepLinkStartsADeepLinkSessionAndTellsTheGame() throws Exception
    {
        List<bfgDeepLinkHolder> received = new CopyOnWriteArrayList<>();
        // The listener is registered before launch so that a delivery made during startup is
        // captured; the copy-on-write list lets the waiting condition read it while items are
        // added.
        bfgGameReporting.sharedInstance().setDeepLinkListener(received::add);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tidaltown://open/shop?gift=7"),
                RuntimeEnvironment.getApplication(), AppActivity.class);

        PushLaunchTest.launch(intent, TestApp.STARTUP_SETTINGS);
        TestApp.runUntil(() -> !received.isEmpty());

        assertEquals("deep_link", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
        assertEquals("tidaltown://open/shop?gift=7", bfgSettings.getString("referrerUrl", null));
        assertEquals(1, received.size());
        assertEquals("tidaltown://open/shop?gift=7", received.get(0).getDeepLink());
    }
}
