/*
 * Simulates an app store for testing, with no real billing service behind it. Every outcome is
 * chosen by switches on the shared bfgDebugStore: each operation first checks its matching "fails"
 * flag, then asks the debug store to act on the SKU and reports the result by posting a named
 * notification, not through the return value. Product details must be loaded with
 * acquireProductInformation before any other call, because canStartPurchase and completePurchase
 * refuse any SKU that has no entry in mProductInformation. Consumable SKUs set through
 * defineConsumableSKUs are consumed automatically at the end of completePurchase.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDebugStore;
import com.telvator.bfglib.bfgDebugStoreProductInfo;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class bfgPurchaseDebug extends bfgPurchaseInternal {

	private static final String TAG = bfgPurchaseDebug.class.getSimpleName();
	/**
	 * SKUs that completePurchase consumes right after buying them. The set is synchronized, and
	 * defineConsumableSKUs replaces it with a new one instead of changing it in place.
	 */
	private Set<String> mConsumableSKUs;
	
	public static final String debugStoreName = "Debug";

	public bfgPurchaseDebug() {
		mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
	}

	@Override
	public void setupService(Activity activity) {
		bfgLog.d(TAG, "setupService called");
	}
	
	@Override
	public void stopUsingService() {
		bfgLog.d(TAG, "bfgPurchaseDebug.stopUsingService called.");
	}
	
	@Override
	public void cleanupService() {
		bfgLog.d(TAG, "bfgPurchaseDebug.cleanupService called.");
	}
	
	@Override
	public boolean startUsingService() {
		
		bfgLog.d(TAG, "startUsingService called");
		String notificationName;
		// The debug store's flag picks which startup notification is posted. The method returns
		// true either way, so listeners must watch the notification to learn whether billing
		// started.
		boolean startupFailure = bfgDebugStore.sharedInstance().get_billing_init_fails();
		
		if (startupFailure) {
			
			bfgLog.d(TAG, "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_FAILED: Simulation requested failure.");
			notificationName = "NOTIFICATION_BILLING_INITIALIZE_FAILED";
			
		} else {
			bfgLog.d(TAG, "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED.");
			notificationName = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
		}
		
		NSNotification notification = NSNotification.notificationWithName(notificationName, null);
		
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
		return true;
		
		
	}
	
	@Override
	public void resumeUsingService() {
		bfgLog.d(TAG, "resumeUsingService called");
	}

	@Override
	public boolean canStartPurchase() {
		if (mDefaultProductId == null) {
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
			return false;
		}
		return canStartPurchase(mDefaultProductId);
	}

	@Override
	public boolean canStartPurchase(String productId) {

		// Entries here are written only by acquireProductInformation, so a SKU whose info was
		// never fetched always fails this check, whatever the debug store's flags say.
		if (!mProductInformation.containsKey(productId)) {
			bfgLog.d(TAG, "canStartPurchase failed: No product information for " + productId);
			return false;
		}

		// The flag is inverted: when the store is set to fail, result is false.
		boolean result = !bfgDebugStore.sharedInstance().get_can_start_purchase_fails();

		if (result) {
			bfgLog.d(TAG, "canStartPurchase succeeded: can purchase: " + productId);
		} else {
			bfgLog.d(TAG, "canStartPurchase failed: Simulation requested failure.");
		}

		return result;

	}

	
	@Override
	public boolean beginPurchase() {
		if (mDefaultProductId == null) {
			bfgLog.e(TAG, "beginPurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
			return false;
		}
		return beginPurchase(mDefaultProductId);
	}

	@Override
	public boolean beginPurchase(String productId) {
		
		NSNotification notification;
		
		if (bfgDebugStore.sharedInstance().get_begin_purchase_fails()) {
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
			bfgLog.d(TAG, "beginPurchase failed: Simulation requested failure. NOTIFICATION_PURCHASE_FAILED posted.");
		} else {
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId);
			bfgLog.d(TAG, "beginPurchase succeeded: NOTIFICATION_PURCHASE_ASKUSER posted.");
		}

		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
		// Returns true even after posting NOTIFICATION_PURCHASE_FAILED. The simulated outcome
		// reaches callers only as a notification, and ASKUSER is followed by a separate call to
		// completePurchase.
		return true;
	}

	@Override
	public void completePurchase(String productId) {
		
		NSNotification notification;
		
		// Each of the three guards posts NOTIFICATION_PURCHASE_FAILED and returns before
		// NOTIFICATION_PURCHASE_STARTED, so listeners never see STARTED for a purchase that was
		// rejected up front.
		if (!mProductInformation.containsKey(productId)) {
			bfgLog.e(TAG, "Could not find product info. Purchase event for " + productId + " failed.");
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
		}
		
		// canStartPurchase checks product info again and also applies the debug store's can-start
		// flag, so a purchase that reaches this point still fails when that flag is set.
		if (!canStartPurchase(productId)) {
			bfgLog.e(TAG, "canStartPurchase failed in completePurchase.  Purchase event for " + productId + " failed.");
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
		}
		
		if (bfgDebugStore.sharedInstance().get_complete_purchase_fails()) {
		
			bfgLog.d(TAG, "completePurchase failed: Simulation requested failure.");
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
			
		} else {
			bfgLog.d(TAG, "Purchasing " + productId);
		}

		// STARTED is posted before do_purchase runs, so listeners always receive it ahead of the
		// SUCCEEDED or FAILED notification below.
		notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
		if (bfgDebugStore.sharedInstance().do_purchase(productId)) {
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
		} else {
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);			
		}
		
		// Consumption runs for any SKU in the consumable set whether do_purchase returned true or
		// false, and it happens before the result notification is posted.
		if ( mConsumableSKUs.contains(productId) ) {
			bfgDebugStore.sharedInstance().do_consume(productId);
		}
		
		bfgLog.d(TAG, "bfgPurchaseDebug.completePurchase posting " + notification.getName());
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}
	
	@Override
	public void finishPurchase(String productId) {
		// no op
	}

	@Override
	public void restorePurchase() {
		
		if (mDefaultProductId == null) {
			bfgLog.e(TAG, "restorePurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
			return;
		}
		restorePurchase(mDefaultProductId);
		
	}
	
	@Override
	public void restorePurchase(String productId) {
		if (productId == null) {
			bfgLog.d(TAG, "restorePurchase aborting: null productId argument");
			return;
		}
		
		ArrayList<String> productIds = new ArrayList<String>();
		productIds.add(productId);
		
		// Wraps the single SKU in a one-item list so that both restore overloads share the list
		// path and its notifications.
		restorePurchase(productIds);
	}
	
	@Override
	public void restorePurchase(List<String> productIds) {

		NSNotification notification;
		
		// On simulated failure only RESTORE_FAILED is posted; RESTORE_COMPLETED is skipped.
		if (bfgDebugStore.sharedInstance().get_restore_purchase_fails()) {
			
			bfgLog.d(TAG, "restorePurchase failed: Simulation requested failure.");
			notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			
			return;
			
		}
		
		// Simulate restores...
		List<String> restoredProducts = bfgDebugStore.sharedInstance().get_purchased_product_skus(productIds);
		
		// The debug store reports which of the requested SKUs count as purchased. Each one gets
		// its own RESTORE_SUCCEEDED, and RESTORE_COMPLETED always follows once, even when the list
		// is empty.
		for ( String sku : restoredProducts ) {
			
			bfgLog.d(TAG, "bfgPurchaseDebug posting NOTIFICATION_RESTORE_SUCCEEDED for product SKU: " + sku);
			notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			
		}
		
		bfgLog.d(TAG, "bfgPurchaseDebug posting NOTIFICATION_RESTORE_COMPLETED");
		notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
	}
	
	@Override
	public void consumePurchase(String productId) {

		NSNotification notification;
		
		// The failure flag wins over the store. When it is set, do_consume is never called and the
		// item is left unconsumed.
		if (bfgDebugStore.sharedInstance().get_consume_purchase_fails()) {
			
			bfgLog.d(TAG, "consumePurchase failed: Simulation requested failure.");
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
			
		} else {
		
			// When the flag is off, the result of do_consume alone decides between SUCCEEDED and
			// FAILED.
			if (bfgDebugStore.sharedInstance().do_consume(productId)) {
				notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);				
			} else {
				notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);				
			}
			
		}
		
		bfgLog.d(TAG, "bfgPurchaseDebug.consumePurchase posting " + notification.getName());
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
	}

	@Override
	public boolean acquireProductInformation(String productId) {
		List<String> productIds = new ArrayList<String>();
		productIds.add(productId);
		return acquireProductInformation(productIds);
	}
	
	@Override
	public boolean acquireProductInformation(List<String> productIds) {

		// Defer the request until the next connectivity change
		if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {
			// Stores the SKUs and subscribes to connectivity changes, so the base class calls this
			// method again later. Returning false keeps that retry registered; any true return
			// removes it.
			registerForProductInfoRetry(productIds);
			return false;
		}

		NSNotification notification;
		
		// A simulated failure posts PRODUCTINFORMATION_FAILED but still returns true, because the
		// request itself was made. The retry logic treats true as done and will not retry.
		if (bfgDebugStore.sharedInstance().get_acquire_product_info_fails()) {
			
			bfgLog.d(TAG, "acquireProductInformation failed: Simulation requested failure.");
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			
			return true;
			
		}
		
		// Simulate product information...
		List<bfgDebugStoreProductInfo> productInfo = bfgDebugStore.sharedInstance().get_product_information(productIds);
		
		// Only SKUs the debug store recognises come back. Requested SKUs it does not know get no
		// entry and so stay unpurchasable.
		for ( bfgDebugStoreProductInfo product : productInfo ) {
			
			// Each SKU maps to a table of five string values, price, priceMicros, currency, title
			// and description, which productInformation later hands back unchanged.
			Hashtable<String,String> productInformation = new Hashtable<String,String>();
			
			productInformation.put("price", String.valueOf(product.get_price()));
			productInformation.put("priceMicros", String.valueOf(product.get_price_micros()));
			productInformation.put("currency", product.get_currency());
			productInformation.put("title", product.get_title());
			productInformation.put("description", product.get_description());
			
			// An entry added here overwrites any earlier entry for the same SKU, so fetching again
			// refreshes the details.
			mProductInformation.put(product.get_sku(), productInformation);
			
			bfgLog.d(TAG, "bfgPurchaseDebug.acquireProductInformation found data for SKU: " + product.get_sku());
			
		}
		
		bfgLog.d(TAG, "bfgPurchaseDebug.acquireProductInformation posting NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
		notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
		// The success notification carries no SKU; listeners read the details through
		// productInformation.
		return true;
	}

	@Override
	public Hashtable<String, Object> productInformation(String productId) {		
		
		if (productId == null) {
			bfgLog.d(TAG, "Warning: bfgPurchase.productInformation called with null product SKU");
			return null;
		}

        if (mProductInformation == null) {
			bfgLog.d(TAG, "Warning: productInformation called without proper initialization of product data.");
			return null;
        }

        // The stored Object is cast back to the table built in acquireProductInformation. A SKU
        // that was never fetched gives null, which is returned after the warning.
        Hashtable productInformation = (Hashtable<String, Object>) mProductInformation.get(productId);
        
        if (productInformation == null) {
        	bfgLog.d(TAG, "Warning: productInformation could not match SKU; returning null.");        	
        }
        
        return productInformation;

	}
	
	@Override
	public @Nullable Hashtable<String, Object> productInformation() {
		if (mDefaultProductId == null) {
			bfgLog.e(TAG, "Warning: productInformation called with no argument, but iap_default_product_id not " +
					"defined in bfg_first_launch_settings.json");
			return null;
		}
		return productInformation(mDefaultProductId);
    }
	@Override
	public boolean postCurrentInventory() {
		// Always reports success without posting anything.
		return true;
	}

	@Override
	public PublicInventory getVolatileInventory() {
		return null;
	}

	@Override
	public void setCurrentUser(String currentUserId) {
		// no op
	}

	@Override
	public void setCurrentUserMarketplace(String marketplace) {
		// no op
	}

	@Override
	@NonNull
	public String getAppstoreName() {
		return debugStoreName;
	}

	@Override
	@NonNull
	public String getSupportURL() {
		return "";
	}

	@Override
	public void defineConsumableSKUs(@Nullable Set<String> consumableProducts) {
		// A null argument leaves the set empty, so after that call completePurchase consumes
		// nothing.
		mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
		if (consumableProducts != null) {
			for (String consumableProduct : consumableProducts) {
				mConsumableSKUs.add(consumableProduct);
			}
		}
	}

	@Override
	public boolean _beginPurchase(String productId) {
		return true;
	}

	@NonNull
	@Override
	public String getCurrentUser() {
		return "";
	}

}
