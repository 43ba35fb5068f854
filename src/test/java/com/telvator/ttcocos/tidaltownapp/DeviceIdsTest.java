/*
 * Launches the app, waits for the advertising-ID notification and checks the identifiers the app
 * has saved. These are a 40-hex-digit BFGUDID that is not all zeros, a UUID-shaped advertising ID
 * with advertising enabled, and a UID within a fixed range. A second device-info send must post
 * the notification again but leave BFGUDID and UID unchanged.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgUDIDManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest
{
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    /**
     * Called by name from the notification center, so its name and signature must stay as they
     * are.
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void theBfgUdidIsKeptAndTheAdvertisingIdAndUserIdSaved() throws Exception
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        TestApp.launch(TestApp.STARTUP_SETTINGS);
        TestApp.runUntil(() -> mPosted.size() == 1);

        String udid = bfgSettings.getString("BFGUDID", null);
        assertTrue(udid.matches("[0-9a-f]{40}"));
        assertNotEquals("0000000000000000000000000000000000000000", udid);
        assertTrue(bfgSettings.getString("GoogleAdvertisingID", "").matches("[0-9a-f-]{36}"));
        assertTrue(bfgSettings.getBoolean("googleAdvertisingEnabled", false));
        long uid = bfgSettings.getLong("UID", 0L);
        // The range is half-open: the lower bound is allowed, the upper bound is not.
        assertTrue(uid >= 20000000000L && uid < 600851475143L);

        bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
        // Waiting for the second notification ensures sendDeviceInfoParameters has run through
        // before the identifiers are compared again.
        TestApp.runUntil(() -> mPosted.size() == 2);
        assertEquals(2, mPosted.size());
        assertEquals("the BFGUDID is made once", udid, bfgSettings.getString("BFGUDID", null));
        assertEquals(uid, (long) bfgSettings.getLong("UID", 0L));
    }
}
