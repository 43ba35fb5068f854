/*
 * Deprecated network-state shim: reachabilityForInternetConnection forwards to bfgConnectivity,
 * and startMonitoringConnectivity registers a receiver for the connectivity-change broadcast and
 * returns it. The receiver's onReceive is empty, so received broadcasts change nothing.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;

@Deprecated
public class bfgReachability extends BroadcastReceiver
{
    private static final String TAG = "bfgReachability";
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    @Deprecated
    public static int reachabilityForInternetConnection()
    {
        return bfgConnectivity.connectivityForInternetConnection();
    }

    @Deprecated
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
    }

    @Deprecated
    @Nullable
    public static bfgReachability startMonitoringConnectivity(@NonNull Context context) {
        // When bfgAssert.isNotNull returns false, this returns null without registering any
        // receiver.
        if (!bfgAssert.isNotNull(context, "context param cannot be null in startMonitoringConnectivity")) {
            return null;
        }
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        bfgReachability receiver = new bfgReachability();
        // The receiver stays registered until the caller passes the returned object to
        // unregisterReceiver on the same context.
        context.registerReceiver(receiver, intentFilter);
        return receiver;
    }

}
