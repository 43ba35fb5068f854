/*
 * Tracks the device's network reachability as one of four status codes held in a static field, and
 * posts a connectivity-changed notification through the default NSNotificationCenter whenever that
 * code changes. startMonitoringConnectivity computes the first status, then registers one receiver
 * instance for connectivity broadcasts. Each broadcast reaches onReceive, which passes the
 * no-connectivity extra to updateConnectivity. stopMonitoringConnectivity unregisters that
 * receiver and clears it so a later start can register again, while readers poll the status under
 * the class lock.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgConnectivity extends BroadcastReceiver {
    private static final String TAG = "bfgConnectivity";
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    public static final int BFG_NETWORK_NOT_REACHABLE = 0;

    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    public static final int BFG_NETWORK_REACHABLE_VIA_ETHERNET = 3;
    /**
     * One of the four constants above. As a static int it starts at 0, not reachable, until the
     * first update sets it.
     */
    private static int sConnectivityStatus;
    @Nullable
    private static bfgConnectivity sConnectivityReceiver;
    
    public static synchronized int connectivityForInternetConnection() {
    	return sConnectivityStatus;
    }
    
    public static boolean networkIsAvailable() {
    	return connectivityForInternetConnection() != BFG_NETWORK_NOT_REACHABLE;
    }
    
    public static synchronized void startMonitoringConnectivity(@NonNull final Context context) {
    	bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity called");
        if(! bfgAssert.isNotNull(context, "context param cannot be null in startMonitoringConnectivity"))
        	return;

    	final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	// Only the first call registers a receiver; later calls just log. The status is computed
    	// before registering so it is set before any broadcast arrives. For example, on Wi-Fi it
    	// goes from 0 to 1 and a change notification is posted.
    	if (sConnectivityReceiver == null) {
    		updateConnectivity(context, false);
    		sConnectivityReceiver = new bfgConnectivity();
    		context.registerReceiver(sConnectivityReceiver, filter);
    		bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity completed");
    	} else {
    		bfgLog.w(TAG, "STARTUP: startMonitoringConnectivity skipped - already initialized");
    	}
    }
    
    public static synchronized void stopMonitoringConnectivity(@NonNull final Context context) {
        if(! bfgAssert.isNotNull(context, "context param cannot be null in stopMonitoringConnectivity"))
            return;

    	context.unregisterReceiver(sConnectivityReceiver);
    	sConnectivityReceiver = null;
    }
    
    /**
     * When offline is true, the status is forced to not reachable, whatever the active network
     * info reports.
     */
    private static synchronized void updateConnectivity(@NonNull final Context context, final boolean offline) {
        if(! bfgAssert.isNotNull(context, "Unable to update connectivity. Context cannot be null"))
            return;

    	final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo nw = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		
		int newStatus = BFG_NETWORK_NOT_REACHABLE;
		// A connected mobile network gives 2, and a disconnected network or null network info
		// gives 0.
		if(!offline && nw != null && nw.isConnected()) {
			switch(nw.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					newStatus = BFG_NETWORK_REACHABLE_VIA_WIFI;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					newStatus = BFG_NETWORK_REACHABLE_VIA_WWAN;
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					newStatus = BFG_NETWORK_REACHABLE_VIA_ETHERNET;
					break;
				default:
					// Unknown connected network type; leave as not reachable.
			}
		}
		
		// Observers are notified only on a change, so repeated broadcasts for the same network
		// type post nothing. The notification carries no payload, so observers read the new status
		// from connectivityForInternetConnection.
		if (newStatus != sConnectivityStatus) {
			sConnectivityStatus = newStatus;

			if (NSNotificationCenter.defaultCenter() != null) {
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null), 0);
			} else {
				bfgLog.w(TAG, "Unable to notify - default notification center null");
			}
		} else {
			bfgLog.debug(TAG, "Ignoring connectivity update - did not change");
		}
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        if(! bfgAssert.isNotNull(intent, "Unable to update Connectivity. Null intent received.")
               || ! bfgAssert.isNotNull(intent.getAction(), "Unable to update Connectivity. Intent action cannot be null."))
              return;

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
			// The system sets this extra to true when no network at all is available. A missing
			// extra reads as false, and the active network then decides the status.
			final boolean offline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			updateConnectivity(context, offline);
		}
    	
    }
}
