/*
 * Starts the app with no active network, then waits for the first advertising-ID notification and
 * for Rave's background init to finish. It then brings a Wi-Fi connection up and waits for a
 * second notification. After that it signs in through the Rave sign-in dialog and logs out to get
 * a guest user. Finally it checks that the device service data follows the guest's Rave ID, not
 * the signed-in account's. Notifications are counted through the posted method, which the
 * notification center calls by name.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgUDIDManager;
import com.telvator.bfglib.bfgreporting.bfgRave;

import co.ravesocial.sdk.RaveSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DeviceIdsTest started off line; a class of its own, as the library starts once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdsOfflineTest
{
    /**
     * A thread-safe list, so the waiting conditions can read it while notifications are being
     * added.
     */
    private final List<String> mPosted = new CopyOnWriteArrayList<>();

    /**
     * Must stay public with this name and an NSNotification parameter, because it is registered by
     * the string "posted".
     */
    public void posted(NSNotification notification)
    {
        mPosted.add(notification.getName());
    }

    @Test
    public void aRaveIdChangeIsKeptAfterTheNetworkComesBack() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the app start off line.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NSNotificationCenter.defaultCenter().addObserver(this, "posted", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        AppActivity activity = TestApp.launch(TestApp.STARTUP_SETTINGS).get();
        TestApp.runUntil(() -> mPosted.size() == 1 && bfgRave.sharedInstance().isBackgroundInitFinished());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone notifies no receiver, so the connectivity broadcast is sent by
        // hand.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.runUntil(() -> mPosted.size() == 2);
        String account = RaveSocial.getCurrentUser().getRaveId();
        bfgRave.sharedInstance().presentSignIn(activity);
        // Picks the first item of the sign-in dialog; idling the main looper after each step lets
        // the sign-in and then the logout finish before the current user is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        bfgRave.sharedInstance().logoutCurrentUser();
        shadowOf(Looper.getMainLooper()).idle();
        String guest = RaveSocial.getCurrentUser().getRaveId();
        TestApp.runUntil(() -> guest.equals(bfgUDIDManager.sharedInstance().getDeviceServiceData().get("RaveID")));

        assertNotEquals(account, guest);
        assertEquals(guest, bfgUDIDManager.sharedInstance().getDeviceServiceData().get("RaveID"));
    }
}
