/*
 * Launches the app with the test startup settings and checks that the library initialized. It also
 * checks that the session start and startup settings notifications were posted, a session id was
 * set, and the review URL came from the settings answer.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    /**
     * A copy-on-write list, so the waits below can read it while notification callbacks add to it.
     */
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    /**
     * Named by string in addObserver below, so it must stay public with this name and parameter.
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void theAppStarts() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "bfg_session_start", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

        TestApp.launch(TestApp.STARTUP_SETTINGS);
        // The wait covers both notifications and the billing failure log, so the asserts below run
        // only after all three have happened.
        TestApp.runUntil(() -> mPosted.size() == 2 && NativeEngine.calls.contains("WriteLog[notification_billing_init_failed]"));

        assertTrue(bfgManager.isInitialized());
        assertTrue(mPosted.contains("bfg_session_start"));
        assertNotNull(bfgSettings.get("session_id"));
        assertTrue(mPosted.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        assertEquals("https://review.example/tidaltown", bfgSettings.get("review_url"));
        assertNotNull(PurchaseController.getInstance());
        // No Play key is set, so billing's start fails and the game's purchase glue hears it.
        assertTrue(NativeEngine.calls.contains("WriteLog[notification_billing_init_failed]"));
    }
}
