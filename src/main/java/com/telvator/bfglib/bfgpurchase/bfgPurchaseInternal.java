/*
 * Base for the store-specific purchase classes, and the place where the one shared instance is
 * chosen. initialize maps a store-type name to a subclass, creates it once, and runs its own
 * initialize. The class also holds state that subclasses share: fetched product info keyed by SKU,
 * the default product id, and the current user. Fetches made while offline can be deferred:
 * registerForProductInfoRetry saves the SKUs statically and subscribes the shared instance to
 * connectivity changes. notification_network_changed then retries until acquireProductInformation
 * returns true.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.Nullable;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;

public abstract class bfgPurchaseInternal extends bfgPurchase {
	
	private static final String TAG = bfgPurchaseInternal.class.getSimpleName();	
	/**
	 * Maps each SKU to its fetched details. Subclasses fill it in and also check it before
	 * allowing a purchase.
	 */
	protected Hashtable<String, Object> mProductInformation = new Hashtable<>();
	protected Hashtable<String, Object> mGenkeyCache = new Hashtable<>();
	protected String mDefaultProductId;
	protected static final Object sAcquireProductInfoLock = new Object();	
	/**
	 * Static and overwritten on each registration, so only the most recent deferred list is
	 * retried.
	 */
	private static List<String> sRetryProductIds;

	protected String mCurrentUserId;
	protected String mCurrentUserMarketplace;

	bfgPurchaseInternal() {
	}

	public abstract boolean _beginPurchase(String productId);

	public static synchronized void initialize(String storeType) {
		bfgLog.debug(TAG, "STARTUP: initialize called");
		// Enum valueOf throws IllegalArgumentException for a name that matches no bfgStoreType
		// constant, before the switch is reached.
		bfgStoreType appStoreType = bfgStoreType.valueOf(storeType);

		if (sInstance == null) {
			switch (appStoreType) {
				case google:
					sInstance = new bfgPurchaseGoogle();
					break;
				case amazon:
					sInstance = new bfgPurchaseAmazon();
					break;
				case debug:
					sInstance = new bfgPurchaseDebug();
					break;
                default:
                    throw new IllegalArgumentException("Unsupported store type found: " + appStoreType);
			}

			bfgLog.debug(TAG, "STARTUP: initialize completed");
			// Runs the instance-level initialize only on first creation, after sInstance is
			// assigned.
			bfgPurchaseInternal.sInstance.initialize();
			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            
		} else {
			// A repeat call keeps the existing instance, even if the requested store type differs.
			bfgLog.wtf(TAG, "STARTUP: bfgPurchase already initialized!");
            bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n"
                + TAG +  " was initialized elsewhere.");
		}
	}

	public void onProductInfoRetrieved(Product product) {
	}
	
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {
	}
	
	public void onPurchaseTaskComplete(PurchaseResponse response) {
	}
	
	public static void registerForProductInfoRetry(final List<String> productIds) {
		sRetryProductIds = productIds;
		// The observer is always the shared instance, and the named method is called on it when
		// connectivity changes.
		NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_network_changed",
				"BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
	}


	@Override
	public abstract boolean acquireProductInformation(String productId);
	
	@Override
	public abstract boolean acquireProductInformation(List<String> productIds);

	/**
	 * acquireProductInfo is called on default product id when single item id
	 * request is sent
	 */
	@Override
	public boolean acquireProductInformation() {
		// A missing default id is logged but still passed on, so the subclass receives null as the
		// SKU.
		if (mDefaultProductId == null) {
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		return acquireProductInformation(mDefaultProductId);
	}

	@Override
	public abstract void setCurrentUser(String username);

	@Override
	@Nullable
	public String getCurrentUser() {
		return mCurrentUserId;
	}

	public abstract String getSupportURL();

	public void notification_network_changed(NSNotification notification) {
		if (sRetryProductIds != null && !sRetryProductIds.isEmpty()) {
			// Clearing the list and unsubscribing happen only on a true return. A false return,
			// for example while still offline, keeps the observer so the next connectivity change
			// retries again.
			if (sInstance.acquireProductInformation(sRetryProductIds)) {
				sRetryProductIds = null;
				NSNotificationCenter.defaultCenter().removeObserver(this);
			}
		}
	}

}
