/*
 * Checks that starting offline posts nothing. It then checks that a Wi-Fi connection broadcast
 * posts the connectivity change and lets the time manager sync against the mocked HEAD response's
 * Date header. Notifications are recorded by name, and connectivity ones are tagged with the
 * library's connection value at that moment.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest
{
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    public void posted(NSNotification notification)
    {
        // Connectivity notifications get "=" and the current value appended, e.g.
        // BFG_CONNECTIVITY_CHANGED_NOTIFICATION=1 once connected; others are stored by name alone.
        mPosted.add(notification.getName() + (notification.getName().startsWith("BFG_CONN") ? "=" + bfgConnectivity.connectivityForInternetConnection() : ""));
    }

    @Test
    public void aNetworkChangeIsPostedAndTheTimeSyncWaitsForIt() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network before launch, so the app starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "NOTIFICATION_TIME_MANAGER_DID_UPDATE", null);
        // The extra mock entry answers HEAD requests to cdn.example with a Date header for the
        // time sync to read.
        TestApp.launch(TestApp.STARTUP_SETTINGS, "{\"request\":{\"method\":\"HEAD\",\"urlPattern\":\"cdn.example\"},"
                + "\"response\":{\"status\":200,\"headers\":{\"Date\":\"Tue, 15 Dec 2026 10:00:00 GMT\"}}}");
        // The billing failure log marks that the start has run far enough for the empty check
        // below to mean something.
        TestApp.runUntil(() -> NativeEngine.calls.contains("WriteLog[notification_billing_init_failed]"));
        assertTrue("off line: no network change, no time sync", mPosted.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow's new network is noticed only once the broadcast is sent.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.runUntil(() -> mPosted.size() == 2);

        // Exactly two posts, with the network change ahead of the time update.
        assertEquals(List.of("BFG_CONNECTIVITY_CHANGED_NOTIFICATION=1", "NOTIFICATION_TIME_MANAGER_DID_UPDATE"), mPosted);
    }
}
