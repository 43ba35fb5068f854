/*
 * Connects the shared purchase layer to the Amazon in-app purchasing SDK. Product lookups,
 * purchase starts and restores go out through PurchasingService, and bfgPurchasingObserver hands
 * the answers back to the on... callbacks below. A purchase runs in stages: beginPurchase checks
 * readiness and passes the lowercased id to bfgVerificationAmazon, _beginPurchase posts an
 * ask-user notification, and completePurchase sends the real request and records it in
 * mActivePurchases. Responses are matched to products by searching that table for their request
 * id, and results reach the rest of the program only as posted notifications and AmazonInventory
 * entries. setupService must run before startUsingService, because the observer is built from the
 * stored activity.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * bfgPurchaseAmazon implements the Amazon IAP workflow.
 * In addition to the Amazon IAP workflow, the flow of control within the BFG SDK is as follows:
 * begin purchase -> start verification process (bfgVerificationAmazon) -> ask user -> complete purchase
 */

public class bfgPurchaseAmazon extends bfgPurchaseInternal
{
	private static final String TAG = bfgPurchaseAmazon.class.getSimpleName();
	public static final String appstoreName = "Amazon";
	/**
	 * Product id used by the no-argument overloads, lowercased in the constructor; it stays null
	 * when the setting is absent, and those overloads then log an error.
	 */
	private @Nullable String mAmazonDefaultProductId = null;

	//Amazon
	private @Nullable bfgPurchasingObserver mObserver = null;
	/**
	 * Maps the lowercased product id to the request id string returned by
	 * PurchasingService.purchase; Hashtable rejects null keys and values, so entries are only put
	 * once both exist.
	 */
	private Hashtable<String, String> mActivePurchases = new Hashtable<String, String>();
	/**
	 * Product ids with a restore in flight, stored exactly as passed to restorePurchase; the
	 * synchronized wrapper makes each single add, contains or remove call atomic.
	 */
	private Set<String> mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
	private Activity mActivity;
	/**
	 * Receives product details and purchases from the callbacks and is handed out as is by
	 * getVolatileInventory.
	 */
	private AmazonInventory mInventory = new AmazonInventory();
	
	bfgPurchaseAmazon()
	{
		// Lowercasing lets the default id match the lowercased keys used in canStartPurchase and
		// mActivePurchases, e.g. "Gem_Pack" becomes "gem_pack".
		mAmazonDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
		if (mAmazonDefaultProductId != null)
		{
			mAmazonDefaultProductId = mAmazonDefaultProductId.toLowerCase(Locale.getDefault());
		}
	}
	
	/**
	 * Linear scan that returns the first key whose value equals find, or null when nothing matches
	 * or an argument fails the assert. Example: for {"gems" -> "req-1"} and find "req-1" the
	 * result is "gems". With duplicate values, the key returned depends on Hashtable's unspecified
	 * iteration order.
	 */
	@Nullable
	public static String findKeyForValue(@NonNull Hashtable<String, String> table, @NonNull String find)
	{
		String match = null;
		if (bfgAssert.isNotNull(table, "table parameter cannot be null in findKeyForValue") && bfgAssert.isNotNull(find, "find parameter cannot be null in findKeyForValue"))
		{
			for (String key : table.keySet())
			{
				String value = table.get(key);
				if (value.equals(find))
				{
					match = key;
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * Only stores the activity; a null argument fails the assert and leaves any earlier activity
	 * in place.
	 */
	@Override
	public void setupService(@NonNull Activity activity)
	{
		if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in setupService")) return;
		mActivity = activity;
	}
	
	/**
	 * Registers a new observer on the stored activity, then casts the shared purchase instance to
	 * this class to post the billing-initialized notification. The cast throws ClassCastException
	 * if the shared instance is of another type. It returns true without waiting on the SDK.
	 */
	@Override
	public boolean startUsingService()
	{		
		mObserver = new bfgPurchasingObserver(mActivity);
		PurchasingService.registerListener(mActivity, mObserver);
		bfgLog.debug(TAG, "Appstore SDK mode is: " + LicensingService.getAppstoreSDKMode());
		((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onSdkAvailable();
		
		return true;
	}
	
	/**
	 * Asks the SDK for the current user's data; the answer arrives later through the registered
	 * listener.
	 */
	@Override
	public void resumeUsingService() 
	{
		PurchasingService.getUserData();
	}
	
	@Override
	public void stopUsingService()
	{
		
	}
	
	@Override
	public void cleanupService()
	{
		
	}
	
	/**
	 * SKUs are ignored; consumable state lives only in mInventory and is cleared in
	 * consumePurchase.
	 */
	@Override
	public void defineConsumableSKUs(@Nullable Set<String> skus)
	{
		
	}
	
	@Override
	public boolean postCurrentInventory()
	{
		//Not supported for Amazon; always reports success.
		return true;
	}

	/**
	 * Wraps the single id in a one-element list so both overloads share the connectivity check and
	 * locking.
	 */
	@Override
	public boolean acquireProductInformation(@NonNull String productID)
	{
		if (!bfgAssert.isNotNull(productID, "productId parameter cannot be null in acquireProductInformation(String)")) return false;
		List<String> productsList = new ArrayList<String>();
		productsList.add(productID);
		return acquireProductInformation(productsList);
	}

	/**
	 * Returns false offline after registering the ids for a retry; true means only that the
	 * request was sent, since product data arrives later through onProductInfoRetrieved.
	 */
	@Override
	public boolean acquireProductInformation(@NonNull List<String> productIDs)
	{
		if (!bfgAssert.isNotNull(productIDs, "productIds parameter cannot be null in acquireProductInformation(List)")) return false;
		if (!bfgManager.sharedInstance().checkForInternetConnection(true))
		{
			//Acquiring product information requires an active internet connection. 
			registerForProductInfoRetry(productIDs);
			return false;
		}
		// The lock inherited from the base class serializes copying and sending across concurrent
		// callers.
		synchronized(sAcquireProductInfoLock)
		{
			// Copying into a HashSet drops duplicate ids before they go to the SDK; any exception
			// while copying aborts with false and sends nothing.
			HashSet<String> productsSet = new HashSet<String>();
			try{
			    for (String x : productIDs) {
			    	productsSet.add(x);
			    }
			}catch (Exception e)
			{
				bfgLog.e(TAG,e.getMessage());
				return false;
			}
			PurchasingService.getProductData(productsSet);
		}//end synchronized block
		return true;	
	}

	@Override
	@Nullable
	public Hashtable<String, Object> productInformation()
	{
		if (mAmazonDefaultProductId == null)
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		// Unchecked cast; the result is null when no info was stored under that id.
		return (Hashtable<String, Object>) mProductInformation.get(mAmazonDefaultProductId);
	}

	@Override
	@Nullable
	public Hashtable<String, Object> productInformation(@NonNull String productId)
	{
		if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in productInformation")) return null;
		// Exact, case-sensitive lookup; onProductInfoRetrieved stores entries under the SKU as the
		// SDK reports it.
		return (Hashtable<String, Object>) mProductInformation.get(productId);
	}

	@Override
	public boolean canStartPurchase()
	{
		boolean canPurchase = false;
		if (mAmazonDefaultProductId == null)
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		else
			canPurchase = canStartPurchase(mAmazonDefaultProductId);
		return canPurchase;
	}
	
	/**
	 * Checks run in order and the first one that fails decides the result: connectivity, a
	 * logged-in user, a non-empty id, no restore in flight, then product info present. Every
	 * failure except the connectivity one reports a distinct error code. Example: with a user set
	 * and "Gems" passed while "gems" is restoring, error code 1 is logged and false returned.
	 */
	@Override
	public boolean canStartPurchase(@NonNull String productId)
	{
		if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in canStartPurchase")) return false;
		boolean canPurchase = false;
		
		// Zero from connectivityForInternetConnection means no connection, and nothing is reported
		// to bfgReporting for this case.
		if (bfgConnectivity.connectivityForInternetConnection() == 0)
		{
			bfgLog.d(TAG, "The device is not connected to the internet.");
		}
		else if (mCurrentUserId == null)
		{
			bfgLog.d(TAG, "No user currently logged into the Amazon client.");
			bfgReporting.sharedInstance().logPurchaseError(17, -1, 1, "", productId);
		}
		else if (TextUtils.isEmpty(productId))
		{
			bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", productId);
			bfgLog.e(TAG, "Invalid product id, cannot start purchase.");
		}
		else if (mActiveRestores.contains(productId.toLowerCase(Locale.getDefault())))
		{
			bfgLog.d(TAG, "bfgPurchase is actively restoring " + productId.toLowerCase(Locale.getDefault()));
			bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productId.toLowerCase(Locale.getDefault()));
		}
		else if (!mProductInformation.containsKey(productId.toLowerCase(Locale.getDefault())))
		{
			bfgLog.d(TAG, "No product information for " + productId.toLowerCase(Locale.getDefault()));
			bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId.toLowerCase(Locale.getDefault()));
		}
		else
		{
			canPurchase = true;
			bfgLog.d(TAG, "Can purchase: " + productId.toLowerCase(Locale.getDefault()));
		}
		
		return canPurchase;
	}

	@Override
	public boolean beginPurchase()
	{
		boolean began = false;
		if (mAmazonDefaultProductId == null)
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		else
			began = beginPurchase(mAmazonDefaultProductId);
		return began;
	}

	/**
	 * Does not contact the store; it starts verification with the lowercased id, and the SDK
	 * purchase is only sent later from completePurchase.
	 */
	@Override
	public boolean beginPurchase(@NonNull String productId)
	{
		if (!canStartPurchase(productId))
		{
			bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false.");
			return false;
		}
		
		productId = productId.toLowerCase(Locale.getDefault());
		bfgVerificationAmazon.sharedInstance().start(productId);
		return true;
	}

	/**
	 * Performs no readiness checks and always returns true; it only posts the ask-user
	 * notification with the lowercased id.
	 */
	@Override
	public boolean _beginPurchase(@NonNull String productId)
	{
		NSNotification askUser = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
		NSNotificationCenter.PostNotification(askUser, 0L);
		return true;
	}
	
	public boolean isPurchaseActive()
	{
		if (mAmazonDefaultProductId == null)
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		return isPurchaseActive(mAmazonDefaultProductId);
	}
	
	/**
	 * Plain key lookup with no lowercasing, while completePurchase stores lowercased keys, so
	 * callers must pass the lowercased id to find an active purchase.
	 */
	public boolean isPurchaseActive(@NonNull String productId)
	{
		if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in isPurchaseActive")) return false;
		boolean purchaseActive = false;
		if (mActivePurchases.containsKey(productId))
			purchaseActive = true;
		return purchaseActive;
	}

	@Override
	public void restorePurchase()
	{
		if (mAmazonDefaultProductId == null)
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		restorePurchase(mAmazonDefaultProductId);
	}

	@Override
	public void restorePurchase(@NonNull String productId)
	{
		if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in restorePurchase")) return;
		List<String> keys = new ArrayList<String>();
		keys.add(productId);
		restorePurchase(keys);
	}

	/**
	 * An empty list is a no-op. If any id is already restoring the whole call returns without
	 * adding any, otherwise all ids are marked and one purchase-updates request is sent. mObserver
	 * is created in startUsingService, which must have run first. Marks are cleared per SKU in
	 * onPurchaseUpdatesTaskComplete and all at once in onPurchaseUpdatesLastBatchProcessed.
	 */
	@Override
	public void restorePurchase(@NonNull List<String> keys)
	{
		if (!bfgAssert.isNotNull(keys, "productIds param cannot be null in restorePurchase")) return;
		if (keys.size() == 0) return;
		
		for (String productID : keys)
		{
			if (mActiveRestores.contains(productID)) return;
		}
		
		for (String productID : keys)
		{
			mActiveRestores.add(productID);
		}
		mObserver.initiatePurchaseUpdatesRequest(true);
	}

	/**
	 * Posts exactly one notification, succeeded only when the inventory reports that it erased the
	 * consumable and failed in every other case.
	 */
	@Override
	public void consumePurchase(@NonNull String productId)
	{
		if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in consumePurchase")) return;
		String notification = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
		if (mInventory != null && mInventory.eraseConsumablePurchase(productId)) {
				notification = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
		}
		NSNotification purchaseConsumptionResults = NSNotification.notificationWithName(notification, productId);
		NSNotificationCenter.PostNotification(purchaseConsumptionResults, 0L);
	}

	@Override
	public void finishPurchase(@Nullable String productId)
	{
		//This method isn't supported by Amazon client.
	}
	
	/**
	 * A null id falls back to the default id, and readiness is checked again before the SDK
	 * purchase call. On success the lowercased id is recorded against the request id and a started
	 * notification is posted; otherwise error code 8 is reported and a failed notification posted.
	 * When both ids are null, the failed notification carries null.
	 */
	@Override
	public void completePurchase(@Nullable String productId)
	{
		boolean purchaseInitialized = false;
		String requestId = null;
		
		if (productId == null && mAmazonDefaultProductId == null)
		{
			bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		else
		{
			if (productId == null)
				productId = mAmazonDefaultProductId;
			if (canStartPurchase(productId))
			{
				productId = productId.toLowerCase(Locale.getDefault());
				requestId = PurchasingService.purchase(productId).toString();
				purchaseInitialized = requestId != null;
			}
		}
		NSNotification notification;
		if (purchaseInitialized)
		{
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
			// The request id stored here is what onPurchaseTaskComplete searches for to find the
			// product when the response arrives.
			mActivePurchases.put(productId, requestId);
		}
		else
		{
			bfgReporting.sharedInstance().logPurchaseError(8, -1, 4, "", productId);
			notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
		}
		NSNotificationCenter.PostNotification(notification, 0L);
	}
	
	/**
	 * Receives the result of findKeyForValue, so a null here (no matching request) is stopped by
	 * the assert and nothing is removed.
	 */
	public void cancelPurchase(@NonNull String productID)
	{
		if (!bfgAssert.isNotNull(productID, "productID parameter cannot be null in cancelPurchase")) return;
		if (mActivePurchases != null)
		{
			if (mActivePurchases.containsKey(productID))
				mActivePurchases.remove(productID);
		}
	}
	
	@Override
	@NonNull
	public String getAppstoreName()
	{
		return appstoreName;
	}
	
	/**
	 * Serializes only the product type, receipt id and SKU, e.g.
	 * {"itemType":"ENTITLED","receiptId":"r1","sku":"gems"}.
	 */
	protected String receiptToJSON(@NonNull Receipt receipt) throws JSONException
	{
		JSONObject jsonRoot = new JSONObject();
		jsonRoot.put("itemType", receipt.getProductType());
		jsonRoot.put("receiptId", receipt.getReceiptId());
		jsonRoot.put("sku", receipt.getSku());

		return jsonRoot.toString();
	}

	@Override
	@NonNull
	public String getCurrentUser()
	{
		// Falls back to the id saved by setCurrentUser, then to an empty string, so the result is
		// never null.
		return (String)(mCurrentUserId != null ? mCurrentUserId : bfgSettings.get("iap_amzn_user_id", ""));
	}
	
	/**
	 * Any change, including to null, erases all inventory purchases, since they belong to the
	 * previous user. Only a non-null user is announced and written to settings, where
	 * getCurrentUser can find it after a restart.
	 */
	@Override
	public void setCurrentUser(@Nullable String currentUser)
	{
		mCurrentUserId = currentUser;
		if (mInventory != null)
			mInventory.eraseAllPurchases();
		if (mCurrentUserId != null)
		{
			NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", mCurrentUserId);
			NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			
			bfgSettings.set("iap_amzn_user_id", mCurrentUserId);
			bfgSettings.write();
		}		
	}
	
	@Override
	public void setCurrentUserMarketplace(@Nullable String currentUserMarketplace)
	{
		mCurrentUserMarketplace = currentUserMarketplace;
	}
	
	public void onSdkAvailable()
	{
		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
		bfgLog.d(TAG, "BFG SDK - Purchase setup successful");
	}
	
	/**
	 * Callback from bfgPurchasingObserver with information about a given product
	 * @param product the product returned by the Amazon client
	 */
	@Override
	public void onProductInfoRetrieved(@NonNull Product product)
	{
		// Product info is overwritten on every call, but SkuDetails are added only the first time
		// a SKU is seen. The product-information notification is posted for every product, even
		// when the JSON step fails and only logs a warning.
		if (product == null)
		{
			bfgLog.e(TAG, "Product is null, cannot add to inventory.");
			return;
		}

		//get product info
		Hashtable<String, Object> productInfo = new Hashtable<String, Object>();
		productInfo.put("price", product.getPrice());
		productInfo.put("title", product.getTitle());
		productInfo.put("description", product.getDescription());

		mProductInformation.put(product.getSku(), productInfo);

		if (!mInventory.hasDetails(product.getSku()))
		{
			try
			{
				JSONObject productFormPrice = new JSONObject();
				productFormPrice.put("productId", product.getSku());
				productFormPrice.put("type", product.getProductType().toString());
				productFormPrice.put("price", product.getPrice());
				productFormPrice.put("title", product.getTitle());
				productFormPrice.put("description", product.getDescription());

				// SkuDetails is built from the type string and the same fields serialized as JSON.
				SkuDetails details = new SkuDetails(product.getProductType().toString(), productFormPrice.toString());
				//populate bfgInventory
				mInventory.addSkuDetails(details);
			}
			catch (JSONException e)
			{
				bfgLog.w(TAG, "Error forming SkuDetails to store in Inventory");
			}
		}

		NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
	}

	/**
	 * Returns null when the receipt or the user's marketplace is missing; callers pass that null
	 * on to the inventory and verification.
	 */
	private AmazonPurchase createAmazonPurchaseFromReceipt(@NonNull Receipt receipt, @Nullable String userId)
	{
		if (receipt == null)
		{
			bfgLog.e(TAG, "Receipt is null, cannot create valid receipt.");
			return null;
		}

		if (mCurrentUserMarketplace == null)
		{
			bfgLog.e(TAG, "No marketplace set, cannot create valid receipt.");
			return null;
		}

		String productType = receipt.getProductType().toString();
		// signedData is the receipt's toString form, and the receipt id is passed as the developer
		// payload.
		String signedData = receipt.toString();
		String sku = receipt.getSku();
		String developerPayload = receipt.getReceiptId();

		// Sandbox is decided by comparing the SDK mode name with SANDBOX.
		boolean inSandbox = AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode());

		String jsonReceiptStr = "";

		try
		{
			jsonReceiptStr = receiptToJSON(receipt);
		}
		catch (JSONException e)
		{
			bfgLog.e(TAG, "Exception creating JSON from receipt info.", e);
		}

		String priceStr = "";

		//get product info
		Hashtable<String, Object> productInfo = (Hashtable<String, Object>) mProductInformation.get(sku);

		if (productInfo != null)
			priceStr = (String) productInfo.get("price");
		//get currency info from the mCurrentUserMarketplace

		Locale currentLocale = Locale.getDefault();
		// Device language plus marketplace country, e.g. language "en" with marketplace "US" gives
		// en_US, whose currency formatter parses "$0.99" to 0.99.
		Locale userLocale = new Locale(currentLocale.getLanguage(), mCurrentUserMarketplace);
		Currency defaultCurr = Currency.getInstance("USD") ;
		double priceDouble = 0.0d;
		NumberFormat format = NumberFormat.getCurrencyInstance(userLocale);
		// USD has 2 default fraction digits, so the formatter is capped at two.
		format.setMaximumFractionDigits(defaultCurr.getDefaultFractionDigits());
		try
		{
			// Any parse failure is only logged, leaving priceDouble at 0.0 while the raw price
			// string is still stored.
			priceDouble = format.parse(priceStr).doubleValue();
		}
		catch (Exception e)
		{
			bfgLog.e(TAG, "Exception getting double value from string price: " + priceStr);
			e.printStackTrace();
		}

		//currency code of the marketplace locale
		String currencyCode = Currency.getInstance(userLocale).toString();

		AmazonPurchase purchase = new AmazonPurchase(productType, signedData, sku, developerPayload, userId, inSandbox, currencyCode);

		purchase.setReceipt(jsonReceiptStr);
		purchase.setPrice(priceStr);
		purchase.setCurrencyCode(currencyCode);
		purchase.setPriceDouble(priceDouble);

		return purchase;
	}

	/**
	 * Callback from bfgPurchasingObserver with information about the PurchaseResponse. Required to verify that the purchase succeeded and capture receipt information.
	 * @param purchaseResponse the response returned by the Amazon client
	 */
	@Override
	public void onPurchaseTaskComplete(@NonNull PurchaseResponse purchaseResponse)
	{
		// The response's request id is searched for in mActivePurchases to find the product. A
		// successful receipt is built into a purchase, added to the inventory, cleared from active
		// purchases and sent to verification. For every other status, nothing happens unless a
		// matching request is found. The second error argument separates failed (1), invalid SKU
		// (2) and unsupported (4).
		Receipt receipt = purchaseResponse.getReceipt();
		String requestIDString = purchaseResponse.getRequestId().toString();

		switch (purchaseResponse.getRequestStatus())
		{
			case SUCCESSFUL:

				// A successful response without a receipt leaves the request in mActivePurchases.
				if (receipt != null) {

					AmazonPurchase purchase;
					String userId = purchaseResponse.getUserData().getUserId();
					purchase = createAmazonPurchaseFromReceipt(receipt, userId);

					if (mInventory != null)
						mInventory.addPurchase(purchase);

					// When no request matches, findKeyForValue returns null and cancelPurchase
					// only fails its assert.
					cancelPurchase(findKeyForValue(mActivePurchases, requestIDString));
					bfgVerificationAmazon.sharedInstance().onPurchaseFinished(purchase);
				}
				break;
			case ALREADY_PURCHASED:
			{
				bfgLog.e(TAG, "User already owns product.");
				String restore = findKeyForValue(mActivePurchases, requestIDString);
				if (restore != null)
				{
					cancelPurchase(restore);
					// Owning the product already is reported as a restore success for that product
					// id.
					NSNotification restoreSucceeded = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", restore);
					NSNotificationCenter.defaultCenter().postNotification(restoreSucceeded, 0L);
				}
				break;
			}
			case FAILED:
			{

				bfgLog.e(TAG, "Purchase task failed");
				String restore = findKeyForValue(mActivePurchases, requestIDString);
				if (restore != null)
				{
					cancelPurchase(restore);
					NSNotification restoreFailed = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", restore);
					NSNotificationCenter.defaultCenter().postNotification(restoreFailed, 0L);
					bfgReporting.sharedInstance().logPurchaseError(5, 1, 4, "", restore);
				}
				break;
			}
			case INVALID_SKU:{
				bfgLog.e(TAG, "Invalid SKU.");
				String restore = findKeyForValue(mActivePurchases, requestIDString);
				if (restore != null)
				{
					cancelPurchase(restore);
					bfgReporting.sharedInstance().logPurchaseError(5, 2, 4, "", restore);
					NSNotification restoreFailed = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", restore);
					NSNotificationCenter.defaultCenter().postNotification(restoreFailed, 0L);
				}
				break;
			}
			case NOT_SUPPORTED:{
				bfgLog.e(TAG, "Not supported");
				String restore = findKeyForValue(mActivePurchases, requestIDString);
				if (restore != null)
				{
					cancelPurchase(restore);
					bfgReporting.sharedInstance().logPurchaseError(5, 4, 4, "", restore);
					NSNotification restoreFailed = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", restore);
					NSNotificationCenter.defaultCenter().postNotification(restoreFailed, 0L);
				}
				break;
			}
			default:
			{
				bfgLog.w(TAG, "Unexpected/unsupported PurchaseResponse type");
				break;
			}
		}
	}
	
	/**
	 * Callback from bfgPurchasingObserver after getPurchaseUpdates call has completed - If this method is called, PurchaseUpdatesResponse has already notified bfgPurchasingObserver of all 
	 * current purchases.
	 */
	public void onPurchaseUpdatesLastBatchProcessed()
	{
		mActiveRestores.clear();
		NSNotification restoreCompleted = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
		NSNotificationCenter.defaultCenter().postNotification(restoreCompleted, 0L);
	}
	
	/**
	 * Callback from bfgPurchasingObserver with information about the PurchaseUpdatesResponse. 
	 * Required for persistent purchase verification on the client-side.
	 * @param purchaseUpdatesResponse the response returned by the Amazon client
	 */
	@Override
	public void onPurchaseUpdatesTaskComplete(@NonNull PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		// Canceled receipts post a revoked notification and erase the SKU from inventory.
		// Entitlements and subscriptions clear their restore mark, post restore succeeded and are
		// added to inventory. Other product types are skipped. A failed request posts restore
		// failed without clearing restore marks, and any other status does nothing.
		String userId = purchaseUpdatesResponse.getUserData().getUserId();
		
		switch (purchaseUpdatesResponse.getRequestStatus())
		{
			case SUCCESSFUL:
				List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
				for (Receipt receipt : receipts)
				{
					if (receipt.isCanceled())
					{
						NSNotification purchaseRevoked = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", receipt.getSku());
						NSNotificationCenter.defaultCenter().postNotification(purchaseRevoked, 0L);							
						if (mInventory != null)
							mInventory.erasePurchase(receipt.getSku());
						// a canceled receipt ends processing of this batch
						break;
					}
					else
					{
						AmazonPurchase purchase;

						switch (receipt.getProductType())
						{
							//Only entitlements and subscriptions are restored and stored in inventory
							case ENTITLED:
							case SUBSCRIPTION:
								String sku = receipt.getSku();

								//no longer actively restoring this sku
								if (mActiveRestores.contains(sku))
									mActiveRestores.remove(sku);

								NSNotification restoreSucceeded = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
								NSNotificationCenter.PostNotification(restoreSucceeded, 0L);

								purchase = createAmazonPurchaseFromReceipt(receipt, userId);

								if (mInventory != null)
									mInventory.addPurchase(purchase);

								break;
							default:
								// Inside the switch, break leaves only the switch and continue
								// moves to the next receipt; with nothing after the switch, both
								// go on to the next receipt.
								continue;
						}
					}
				}
				break;
			case FAILED:
				NSNotification restoreFailed = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
				NSNotificationCenter.PostNotification(restoreFailed, 0L);
				break;
			default:
				break;			
		}
	}

	@Override
	@NonNull
	public String getSupportURL()
	{
		// Each replace swaps every occurrence of its placeholder for a string resource.
		return "https://www.gamestudio.example/VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID")).replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
	}
	
	@Override
	@NonNull
	public PublicInventory getVolatileInventory()
	{
		// Returns the same inventory instance the callbacks keep updating, so callers see later
		// changes.
		return mInventory;
	}
}
