/*
 * Measures the clock offset from a server Date header. A HEAD stub returns a Date one hour behind
 * the device. The library then posts the delta through a NOTIFICATION_TIME_MANAGER_DID_UPDATE
 * notification, stores it in the settings, and subtracts it in bfgTimeManager.adjustedNowMs.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest
{
    /**
     * Volatile because the notification may set the field on another thread while runUntil polls
     * it.
     */
    private volatile Hashtable<String, Object> mUserInfo;

    @SuppressWarnings("unchecked")
    public void didUpdate(NSNotification notification)
    {
        mUserInfo = (Hashtable<String, Object>) notification.getObject();
    }

    @Test
    public void theServersDateHeaderGivesTheDeltaThatAdjustsTheTime() throws Exception
    {
        // The HTTP date format, in GMT with US day and month names.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long before = System.currentTimeMillis();
        // One hour back, dropped to whole seconds because the header has no milliseconds. For
        // example, 7,200,123 ms before gives 3,600,123, which becomes 3,600,000.
        long server = (before - 3600000L) / 1000 * 1000;
        String serverDate = format.format(new Date(server));
        NSNotificationCenter.defaultCenter().addObserver(this, "didUpdate", "NOTIFICATION_TIME_MANAGER_DID_UPDATE", null);

        // A stub that answers a HEAD request matching this pattern with the Date header.
        TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"method\":\"HEAD\",\"urlPattern\":\"cdn.example\"},"
                + "\"response\":{\"status\":200,\"headers\":{\"Date\":\"" + serverDate + "\"}}}");
        TestApp.runUntil(() -> mUserInfo != null);

        long delta = (Long) mUserInfo.get("NOTIFICATION_TIME_MANAGER_DELTA_KEY");
        // The device read the header between before and now, so the delta must fall between the
        // two gaps to the server time, each about an hour.
        assertTrue("device is an hour ahead: " + delta, delta >= before - server && delta <= System.currentTimeMillis() - server);
        assertEquals(delta, (long) bfgSettings.getLong("time_manager_delta", 0L));
        // Adjusted time is the device time minus the delta, allowing a second for the gap between
        // the two clock reads.
        assertTrue(Math.abs(System.currentTimeMillis() - delta - bfgTimeManager.adjustedNowMs()) < 1000);
    }
}
