/*
 * Runs in-app billing through an IabHelper. It reads the store key and the default product id from
 * bfgSettings, sets up the helper, queries inventory, launches purchase flows, and consumes and
 * restores items. Results go out as named notifications on NSNotificationCenter rather than as
 * return values. Asynchronous inventory queries go through updateInventory, whose callback merges
 * each result into the shared mInventory and copies SKU details into mProductInformation, which
 * canStartPurchase and completePurchase later require. The sets mActivePurchases and
 * mActiveRestores mark product ids in flight, so a repeated purchase or restore is refused.
 * setupService must run before startUsingService, because the helper needs an activity and a key.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseGoogle extends bfgPurchaseInternal
{
    private static final String TAG = bfgPurchaseGoogle.class.getSimpleName();

    /**
     * The constructor observes both names and routes them to notification_iab_key_decrypt. That
     * handler tells them apart only by whether the posted object is null, not by the name.
     */
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";
    public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";

    /* package */ static final int RC_REQUEST = 10001; // arbitrary number > 0
    public static final String appstoreName = "Google";

    /**
     * Key handed to the helper when it is built. It is null until read from settings or set by
     * notification_iab_key_decrypt, and startUsingService refuses to run while it is null.
     */
    private String mPublicKey = null;
    /**
     * Set only by setupService. It is used to build the helper and to launch the purchase flow.
     */
    private Activity mActivity = null;
    /**
     * Holds the result of the most recent helper setup and stays false until a setup listener
     * reports success. canStartPurchase rejects every purchase while it is false.
     */
    private boolean mServiceAvailable = false;
    /**
     * Created lazily by startUsingService and dropped by cleanupService, after which the next
     * startUsingService builds a new one.
     */
    private IabHelper mHelper;
    /**
     * Null until the first successful query that returns an inventory. Later results are merged
     * into this same object rather than replacing it.
     */
    private GoogleInventory mInventory;

    /**
     * Auto-consumable SKUs waiting to be reported, loaded from the "jailed_skus" setting. Entries
     * are added after a purchase or restore and removed only by finishPurchase. The consume
     * listener reports success only for SKUs found here.
     */
    Vector<String> mJailedSKUs;
    /**
     * Replaced wholesale by defineConsumableSKUs. Its entries are compared as given, never
     * lowercased.
     */
    Set<String> mAutoConsumableSkus;
    /**
     * Lowercased ids between the launch in completePurchase and the callback of the purchase
     * listener. canStartPurchase refuses any id found here.
     */
    private Set<String> mActivePurchases;
    /**
     * Ids added by restorePurchase and removed when the query callback or the exception handler of
     * updateInventory finishes.
     */
    private Set<String> mActiveRestores;

   /* package */ static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;

    /* package */ bfgPurchaseGoogle()
    {
        super();
        // Registration happens before any key is known, so a key decrypted later can still reach
        // startUsingService through the handler.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);

        // Collections.synchronizedSet makes single add, remove and contains calls atomic.
        // Iterating over such a set still needs a lock on the set itself.
        mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        // The default id is lowercased so it matches the lowercased keys used in the active sets
        // and in mProductInformation.
        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        mPublicKey = bfgSettings.getString("android_store_key", null);
        if (mDefaultProductId != null)
        {
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }

        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        // When the setting is absent, an empty vector is created and stored under the same key, so
        // mJailedSKUs is never null after construction.
        mJailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
        if(mJailedSKUs == null){
            mJailedSKUs = new Vector<String>();
            bfgSettings.set("jailed_skus", mJailedSKUs);
        }
    }

    @Override
    public void setupService(@NonNull Activity activity)
    {
        // A null activity stops setup here, leaving mActivity as it was.
        if (!bfgAssert.isNotNull(activity, "activity parameter cannot be null in setupService"))
            return;

        mActivity = activity;
        // The key is read again on each setup, since notification_iab_key_decrypt may have stored
        // one in settings since construction.
        mPublicKey = bfgSettings.getString("android_store_key", null);
        if (mPublicKey == null)
        {
            // The return value is not used. mPublicKey stays null here and is only filled by a
            // later setupService or by notification_iab_key_decrypt.
            bfgUtils.getAndroidStoreKey();
        }
    }

    /*
     * Initialize any game-specific data structures in preparation for using the purchases service.
     */
    @Override
    public boolean startUsingService()
    {
        // forceSetup is false, so a helper that already has a service is left as it is.
        return startUsingService(false);
    }

    /**
     * Has three outcomes when activity and key are present. With no helper, one is created and set
     * up. With a helper that is forced or has lost its service, setup is restarted. With a
     * connected helper and no force, nothing happens. Each of these returns true, which only means
     * setup was requested or not needed; the actual result arrives through the listener's
     * notifications.
     */
    private boolean startUsingService(boolean forceSetup)
    {
        if (mActivity != null && mPublicKey != null)
        {
    	    // On each setup result, mServiceAvailable is updated. On success, a first inventory
    	    // query with no SKU list posts the initialize success or failure. On failure, the
    	    // initialize failure is posted directly.
    	    IabHelper.OnIabSetupFinishedListener listener = new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    mServiceAvailable = result.isSuccess();
                    if (mServiceAvailable) {
                        updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                    } else {
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }
                }
            };

            // Create the helper, passing it our context and the public key to verify signatures with
            if (mHelper == null) {
                mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);
                // The second argument of startSetup is false for a first setup and true for the
                // restart below.
                mHelper.startSetup(listener, false);
            }
            else if (forceSetup || !mHelper.hasService()) {
                bfgLog.i(TAG, "Restarting purchasing service");

                //Without a service, clear any existing active purchases just to be sure.
                if (!mHelper.hasService()) {
                    bfgLog.i(TAG, "Clearing active purchases");
                    mActivePurchases.clear();
                }

                mHelper.startSetup(listener, true);
            }

            return true;
        }
        else
        {
            // Without an activity or a key, the failure is posted at once and false is returned,
            // so callers see the outcome both ways.
            bfgLog.w(TAG, "Unable to start using service - activity or key is null");
            NSNotificationCenter center = NSNotificationCenter.defaultCenter();
            if (center != null)
            {
                center.postNotification(NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null), 0);
            }
            return false;
        }
    }

    /**
     * Does nothing; the helper and all state are kept.
     */
    public void stopUsingService()
    {
    }

    public void resumeUsingService()
    {
    }

    public void cleanupService()
    {
        // Only the helper reference is dropped. mInventory, mServiceAvailable, the active sets and
        // the product information all remain.
        mHelper = null;
    }

    public boolean postCurrentInventory()
    {
        // The connectivity check is both the gate and the return value. The query runs with
        // isPostCurrentInventory true, so its success notification carries the inventory object
        // itself.
        boolean postedCurrentInventory = bfgManager.sharedInstance().checkForInternetConnection(true);
        if (postedCurrentInventory)
        {
            updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);
        }
        return postedCurrentInventory;
    }

    public boolean acquireProductInformation(@NonNull String productId)
    {
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in acquireProductInformation(String)"))
            return false;

        // Wraps the single id in a list for the list overload.
        List<String> list = new ArrayList<String>();
        list.add(productId);
        return acquireProductInformation(list);
    }

    public boolean acquireProductInformation(@NonNull List<String> productIds)
    {
        if (!bfgAssert.isNotNull(productIds, "productIds parameter cannot be null in acquireProductInformation(List)"))
            return false;

        // When offline, the ids are registered for a retry and nothing is queried.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            registerForProductInfoRetry(productIds);
            return false;
        }

        // The lock covers only building the list and starting the asynchronous query, not the
        // callback that fills mProductInformation.
        synchronized (sAcquireProductInfoLock)
        {
            ArrayList<String> skus = new ArrayList<String>();
            try {
                // The no-argument toLowerCase follows the default locale, as the explicit
                // Locale.getDefault calls elsewhere do. A null id throws here, so false is
                // returned before any query.
                for (String productId : productIds) {
                    skus.add(productId.toLowerCase());
                }
            } catch (Exception e) {
                bfgLog.e(TAG, e.getMessage());
                return false;
            }

            // notificationObject is null, so the callback takes the general branch: it refreshes
            // mProductInformation because skus is non-null, then posts one of the two names with a
            // null object.
            updateInventory(skus, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        }
        return true;
    }

    @Nullable
    public Hashtable<String, Object> productInformation(@NonNull String productId)
    {
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in productInformation"))
            return null;

        // Stored keys are lowercased, so the lookup lowercases too. An empty id is only logged.
        if (productId.length() > 0)
        {
            String key = productId.toLowerCase(Locale.getDefault());
            return (Hashtable<String, Object>) mProductInformation.get(key);
        }

        bfgLog.d(TAG, "Unexpected empty productId in productInformation");
        return null;
    }

    @Nullable
    public Hashtable<String, Object> productInformation()
    {
        // A missing default id is logged and still passed on, where the null check of
        // productInformation(String) rejects it.
        if (mDefaultProductId == null)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        return productInformation(mDefaultProductId);
    }

    public void defineConsumableSKUs(@Nullable Set<String> itemSkus)
    {
        // A fresh set replaces the old one instead of being cleared. The listeners compare entries
        // against lowercased product ids, so only lowercase entries match those.
        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        if (itemSkus != null)
        {
            for (String sku : itemSkus)
            {
                mAutoConsumableSkus.add(sku);
            }
        }
    }

    private void updateInventory(List<String> skus, final String successNotification, final String failureNotification, final Object notificationObject)
    {
        // Ordinary queries pass false, so the success notification carries notificationObject
        // rather than the inventory.
        updateInventory(skus, successNotification, failureNotification, notificationObject, false);
    }

    /**
     * Starts an asynchronous inventory query and handles its result in the callback. The callback
     * merges the result into mInventory and refreshes product information when skus is given. It
     * then takes the restore branch when skus and notificationObject are both set and an inventory
     * exists. Otherwise it takes a general branch that posts success or failure if either name is
     * non-null. With both names null it posts nothing, which is how purchases and consumes refresh
     * silently. Exceptions while starting the query are logged, restore ids released, and the
     * failure name posted.
     */
    private void updateInventory(List<String> skus, final String successNotification, final String failureNotification, final Object notificationObject, final boolean isPostCurrentInventory) {
        try {
            mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory) {
                    if (!result.isFailure()) {
                        if (inventory != null) {
                            // The first successful result becomes mInventory as a whole.
                            if (mInventory == null)
                            {
                                mInventory = inventory;
                            }
                            else
                            {
                                // merging the all sku details
                                Set<String> newDetailsSkuSet = inventory.getSkuDetailsKeySet();
                                // Details are added to mInventory; details from earlier queries
                                // are kept, so the set of known SKUs only grows.
                                for(String detailsSku : newDetailsSkuSet)
                                {
                                    SkuDetails skuDetails = inventory.getSkuDetails(detailsSku);
                                    mInventory.addSkuDetails(skuDetails);
                                }

                                // merging the purchases
                                mInventory.eraseAllPurchases();
                                // Purchases are replaced rather than merged. After the erase, only
                                // SKUs owned in this latest result remain.
                                List<String> ownedSkuList = inventory.getAllOwnedSkus();
                                for(String ownedSKu : ownedSkuList)
                                {
                                    GooglePurchase purchase = inventory.getPurchase(ownedSKu);
                                    mInventory.addPurchase(purchase);
                                }
                            }
                        }

                        //only update the product information for the skus that have details
                        if (skus != null)
                        {
                            // The loop walks every SKU with details in the merged inventory, not
                            // just the requested ones, so products from earlier queries are
                            // rewritten too.
                            Set<String> productIds = mInventory.getSkuDetailsKeySet();
                            for (String productId : productIds)
                            {
                                if (!mInventory.hasDetails(productId)) {
                                    continue;
                                }

                                Hashtable<String, Object> productInfo = new Hashtable<String, Object>();
                                SkuDetails details = mInventory.getSkuDetails(productId);
                                productInfo.put("price", details.getPrice());
                                productInfo.put("priceMicros", details.getPriceMicros());
                                productInfo.put("currency", details.getCurrencyCode());
                                productInfo.put("title", details.getTitle());
                                productInfo.put("description", details.getDescription());
                                // For example, details for "gem" become mProductInformation["gem"]
                                // with price, priceMicros, currency, title and description.
                                // canStartPurchase and the purchase listener later read this
                                // entry.
                                mProductInformation.put(productId, productInfo);
                            }
                        }
                    }

                    // Restore path. Its results come only from mInventory, so this path needs at
                    // least one earlier successful query. If that is missing, a failed restore
                    // falls to the else branch, which releases its ids and posts
                    // failureNotification with the id list.
                    if (skus != null && notificationObject != null && mInventory != null)
                    {
                        // Restore ids are released before any notification below is posted.
                        for (String productId : skus)
                        {
                            mActiveRestores.remove(productId);
                        }

                        // A failure does not end the branch. Owned SKUs from earlier queries are
                        // still walked, and RESTORE_COMPLETED is still posted.
                        if (result.isFailure())
                        {
                            NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                        }

                        // Owned SKUs that were requested are split up. For example, with skus
                        // [gem, sword], owned [gem, sword, shield] and gem auto-consumable: gem is
                        // jailed, RESTORE_SUCCEEDED is posted for sword only, and shield is
                        // ignored.
                        for (String sku : mInventory.getAllOwnedSkus()){
                            if(skus.contains(sku))
                            {
                                if(mAutoConsumableSkus.contains(sku))
                                {
                                    //Jail the auto consumable item rather than posting
                                    //the RESTORE_SUCCEEDED notification
                                    if (!mJailedSKUs.contains(sku)){
                                        mJailedSKUs.add(sku);
                                    }
                                }
                                else
                                {
                                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
                                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                                }
                            }
                        }

                        // Every requested auto-consumable SKU is consumed, owned or not. One with
                        // no purchase record makes consumePurchase post CONSUMPTION_FAILED with a
                        // message.
                        for (String sku : mAutoConsumableSkus){
                            if(skus.contains(sku))
                            {
                                consumePurchase(sku);
                            }
                        }

                        // Posted with a null object, after both success and failure in this
                        // branch.
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                    } else if (successNotification != null || failureNotification != null) {
                        // Restore requests reach this branch when no inventory existed yet. Their
                        // ids are released here as well.
                        if (skus != null && notificationObject != null)
                        {
                            for (String productId : skus)
                            {
                                mActiveRestores.remove(productId);
                            }
                        }
                        //when posting the current inventory the inventory is the notification object (null on failure)
                        NSNotification notification = NSNotification.notificationWithName(result.isFailure() ? failureNotification : successNotification, isPostCurrentInventory ? (result.isFailure() ? null : inventory) : notificationObject);
                        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Purchase setup %s.", result.isFailure() ? "failed" : "succeeded"));
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }
                }
            });
        } catch (Exception e) {
           //Exception thrown by the billing api, e.g. an IllegalStateException when
           //another asynchronous operation is running. Report it to the caller.
           if (skus != null && notificationObject != null)
           {
              for (String productId : skus)
              {
                   mActiveRestores.remove(productId);
              }
           }

           // The two cases differ only in the logged text; both go on to the same failure
           // notification.
           if (e instanceof IllegalStateException) {
                bfgLog.e(TAG, "Couldn't acquire product information. Another purchase task is already running.");
           } else{
                bfgLog.e(TAG, "Couldn't acquire product information. Unexpected error has occurred :" + e.toString());
           }

           // Silent refreshes pass no failure name, so their errors are only logged.
           if (failureNotification != null)
           {
                NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
           }
        }
    }

    public void setCurrentUser(@Nullable String userId)
    {
        // Stores the id in the inherited field without checking it.
        mCurrentUserId = userId;
    }

    public void setCurrentUserMarketplace(@Nullable String marketplaceName)
    {
        mCurrentUserMarketplace = marketplaceName;
    }

    @NonNull
    public String getAppstoreName()
    {
        return appstoreName;
    }

    @NonNull
    public String getSupportURL()
    {
        String supportURL = "https://www.gamestudio.VAR_COUNTRY_CODE.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
        // Both placeholders in the fixed template are filled from string resources.
        String supportID = bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID");

        supportURL = supportURL.replace("VAR_SUPPORT_ID", supportID).replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));

        return supportURL;
    }

    public boolean isServiceAvailable() {
        // Reflects only the latest setup result.
        return mServiceAvailable;
    }

    public boolean canStartPurchase()
    {
        // Without a default id there is nothing to check, so false is returned after logging.
        if (mDefaultProductId == null)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }
        return canStartPurchase(mDefaultProductId);
    }

    /**
     * Checks run in this order: null, connectivity, service, empty id, active purchase, active
     * restore, product information. Every check after connectivity logs a purchase error code to
     * reporting. Because the service check comes first, an empty id on a device without service is
     * reported as a service failure.
     */
    public boolean canStartPurchase(@NonNull String productId)
    {
        if (!bfgAssert.isNotNull(productId, "productId cannot be null in canStartPurchase"))
            return false;

        if (bfgConnectivity.connectivityForInternetConnection() == 0)
        {
            bfgLog.e(TAG, "The device is not connected to the internet.");
            return false;
        }

        if (!isServiceAvailable())
        {
            bfgLog.e(TAG, "The device has purchase disabled.");
            bfgReporting.sharedInstance().logPurchaseError(10, -1, 1, "", productId);
            return false;
        }

        if (TextUtils.isEmpty(productId))
        {
            bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", productId);
            bfgLog.e(TAG, "Empty product id, cannot start purchase.");
            return false;
        }

        // Both active sets and mProductInformation are keyed by lowercased ids.
        String lowerProductId = productId.toLowerCase(Locale.getDefault());

        if (mActivePurchases.contains(lowerProductId))
        {
            bfgLog.e(TAG, "bfgPurchase is actively purchasing " + lowerProductId);
            bfgReporting.sharedInstance().logPurchaseError(2, -1, 1, "", lowerProductId);
            return false;
        }

        if (mActiveRestores.contains(lowerProductId))
        {
            bfgLog.e(TAG, "bfgPurchase is actively restoring " + lowerProductId);
            bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", lowerProductId);
            return false;
        }

        // Information exists only after a query with a SKU list has run, such as
        // acquireProductInformation or a restore.
        if (!mProductInformation.containsKey(lowerProductId))
        {
            bfgLog.e(TAG, "No product information for " + lowerProductId);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", lowerProductId);
            return false;
        }

        bfgLog.d(TAG, "Can purchase: " + lowerProductId);
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returns the helper's answer. The result is false when there is no helper or when the
        // helper threw a RuntimeException, which is logged.
        if(mHelper != null) {
            try {
                return mHelper.handleActivityResult(requestCode, resultCode, intent);
            } catch (RuntimeException e) {
                bfgLog.e(TAG, "Got an exception trying to handle purchase results", e);
            }
        }
        return false;
    }

    public boolean beginPurchase()
    {
        // Connectivity is checked before the default id, so offline callers get false even when
        // the id is configured.
        boolean started = bfgManager.sharedInstance().checkForInternetConnection(true);
        if (started)
        {
            if (mDefaultProductId == null)
            {
                bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
                started = false;
            } else {
                started = beginPurchase(mDefaultProductId);
            }
        }
        return started;
    }

    public boolean beginPurchase(@NonNull String productId)
    {
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in beginPurchase"))
            return false;

        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            bfgLog.e(TAG, "beginPurchase aborted: user is offline.");
            return false;
        }

        // canStartPurchase checks connectivity again through bfgConnectivity.
        if (!canStartPurchase(productId))
        {
            bfgLog.e(TAG, "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }

        String productIdLower = productId.toLowerCase(Locale.getDefault());
        // This only hands the lowercased id to bfgVerificationGoogle; the purchase flow itself is
        // launched in completePurchase.
        bfgVerificationGoogle.sharedInstance().start(productIdLower);
        return true;
    }

    public boolean _beginPurchase(@NonNull String productId)
    {
        // No checks are made here; a null id throws on the lowercase call.
        String productIdLower = productId.toLowerCase(Locale.getDefault());
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productIdLower);
        NSNotificationCenter.PostNotification(notification, 0);
        return true;
    }

    public void completePurchase(final @NonNull String productId)
    {
        // An empty payload adds no "game" field to the JSON.
        completePurchase(productId, "");
    }

    /**
     * Checks again, builds the developer payload, marks the id active and launches the flow. Each
     * failure path posts PURCHASE_FAILED with the product id and removes the active mark when one
     * was set.
     */
    public void completePurchase(final @NonNull String productId, @Nullable final String developerPayload)
    {
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            bfgLog.e(TAG, "BfgManager returned offline status. Purchase event for " + productId + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.PostNotification(notification, 0);
            return;
        }

        if (!canStartPurchase(productId))
        {
            bfgLog.e(TAG, "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + productId + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.PostNotification(notification, 0);
            return;
        }

        String lowerProductId = productId.toLowerCase(Locale.getDefault());
        if (!mProductInformation.containsKey(lowerProductId))
        {
            bfgLog.e(TAG, "Could not find product info. Purchase event for " + lowerProductId + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", lowerProductId);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", lowerProductId);
            NSNotificationCenter.PostNotification(notification, 0);
            return;
        }

        final String productIdLowerFinal = lowerProductId;
        bfgLog.d(TAG, "Purchasing " + productIdLowerFinal);

        //The additional developer payload is limited to 128 characters.
        JSONObject developerPayloadJson = new JSONObject();
        // A payload of exactly 128 characters passes and 129 fails. This runs before the id is
        // marked active, so there is nothing to undo.
        if (developerPayload != null && developerPayload.length() > 128)
        {
            bfgLog.e(TAG, "Additional Developer Payload too long. Must be under 128 in size");
            bfgReporting.sharedInstance().logPurchaseError(11,
                    -1,
                    1,
                    "",
                    productIdLowerFinal);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productIdLowerFinal);
            NSNotificationCenter.PostNotification(notification, 0);
            return;
        }

        // The mark is set before launching so a second call is refused by canStartPurchase. Each
        // catch below removes it again.
        mActivePurchases.add(productIdLowerFinal);
        try
        {
            // "bfg" holds the SHA-1 hex of bfgUDID followed by the lowercased id. For example,
            // payload "lvl5" gives {"bfg":<40 hex chars>,"game":"lvl5"}, while null or "" gives
            // only the "bfg" field.
            String bfgUdidHash = bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + productIdLowerFinal);
            developerPayloadJson.put("bfg", bfgUdidHash);
            if (developerPayload != null && developerPayload.length() > 0)
            {
                developerPayloadJson.put("game", developerPayload);
            }

            String developerPayloadString = developerPayloadJson.toString();
            // The same payload string goes to the helper and to the listener, which passes it to
            // verification as the expected payload.
            mHelper.launchPurchaseFlow(mActivity, lowerProductId, RC_REQUEST,
                    createPurchaseListener(productIdLowerFinal, developerPayloadString), developerPayloadString);
            // STARTED is posted as soon as the launch returns, before any purchase result.
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productIdLowerFinal), 0);
        }
        catch (NoSuchAlgorithmException error)
        {
            bfgLog.e(TAG, "Could not generate developer data for purchase event. Purchase event for " + productIdLowerFinal + " failed.");
            mActivePurchases.remove(productIdLowerFinal);
            bfgReporting.sharedInstance().logPurchaseError(12, -1, 1, "", productIdLowerFinal);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productIdLowerFinal);
            NSNotificationCenter.PostNotification(notification, 0);
        }
        catch (IllegalStateException ise)
        {
            bfgLog.e(TAG, "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + productIdLowerFinal + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productIdLowerFinal);
            mActivePurchases.remove(productIdLowerFinal);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productIdLowerFinal);
            NSNotificationCenter.PostNotification(notification, 0);
        }
        catch (JSONException e)
        {
            bfgLog.e(TAG, "Error in creating developer payload. Purchase of " + productIdLowerFinal + " failed.");
            mActivePurchases.remove(productIdLowerFinal);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productIdLowerFinal);
            NSNotificationCenter.PostNotification(notification, 0);
        }
    }

    public void cancelPurchase(@NonNull String productId)
    {
        // Only the active mark is cleared; the helper is not called.
        if (!bfgAssert.isNotNull(productId, "productId parameter cannot be null in cancelPurchase"))
            return;

        // The id is not lowercased here, so it must already match the lowercased entry added by
        // completePurchase.
        if (mActivePurchases.contains(productId))
        {
            mActivePurchases.remove(productId);
        }
    }

    @NonNull
    public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final @NonNull String productId, final @NonNull String expectedDeveloperPayload)
    {
        // Runs when the helper reports a purchase. Failures are logged, reported and posted as
        // PURCHASE_FAILED. Successes are priced from cached product information, jailed if
        // auto-consumable, added to mInventory and handed to verification, followed by a silent
        // inventory refresh.
        IabHelper.OnIabPurchaseFinishedListener finishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase)
            {
                //remove the active purchase flag for this product
                bfgLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                // The mark is cleared first, so every outcome, including the early return below,
                // frees the id.
                mActivePurchases.remove(productId);

                if (result.isFailure())
                {
                    // For this response the purchase is neither reported nor posted; only a
                    // warning is logged.
                    if (result.getResponse() == -1008)
                    {
                        bfgLog.w(TAG, "Unexpected or null response from purchase flow. Purchase may have failed.");
                        //no notification is posted for this response
                        return;
                    }

                    // This response only adds a warning, then falls through to the same failure
                    // handling as other failures.
                    if (result.getResponse() == -1011)
                    {
                        bfgLog.w(TAG, "NPE during purchase. Logging failed and attempting to restart service.");
                    }

                    bfgLog.e(TAG, "Purchase failed. " + result.getMessage());
                    bfgReporting.sharedInstance().logPurchaseError(4,
                            result.getResponse(),
                            3,
                            "",
                            productId);
                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                    NSNotificationCenter.PostNotification(notification, 0);
                    return;
                }

                // Missing product information leaves price, micros and currency as empty strings
                // on the purchase.
                Hashtable<String, Object> productInfo = (Hashtable<String, Object>) mProductInformation.get(productId);
                String price = productInfo != null ? (String) productInfo.get("price") : "";
                String priceMicros = productInfo != null ? (String) productInfo.get("priceMicros") : "";

                purchase.setCurrencyCode(productInfo != null ? (String) productInfo.get("currency") : "");
                purchase.setPriceMicros(priceMicros);
                purchase.setPrice(price);

                // Jailed SKUs are reported as PURCHASE_SUCCEEDED later by the consume listener,
                // which requires the jail entry.
                if(mAutoConsumableSkus.contains(productId))
                {
                    //Jail the auto consumable item rather than triggering
                    //the PURCHASE_SUCCEEDED notification
                    if (!mJailedSKUs.contains(productId)){
                        mJailedSKUs.add(productId);
                    }
                }

                // The new purchase goes into the inventory now, so the consume that verification
                // starts finds it before the refresh below.
                mInventory.addPurchase(purchase);
                // The purchase and the expected payload go to verification, which decides what
                // happens next.
                bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, expectedDeveloperPayload); //this purchase needs to be verified

                //refresh the inventory after the purchase
                updateInventory(null, null, null, purchase.getSku());
            }
        };
        return finishedListener;
    }
    
    public void consumePurchase(@NonNull String productId)
    {
    	// TextUtils.isEmpty is also true for null. The notification carries a message here instead
    	// of the id.
    	if(TextUtils.isEmpty(productId))
    	{
    	     	NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", "Cannot call consumePurchase method with empty productId");
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                return;
        }
        
        // Inventory purchases are looked up by the lowercased id.
        String lowerProductId = productId.toLowerCase(Locale.getDefault());
        try
        {
            // Consuming needs a purchase record in the inventory. Without one, the failure
            // notification carries a message rather than the id.
            if (mInventory == null || mInventory.getPurchase(lowerProductId) == null)
            {
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", "Purchase info for " + lowerProductId + " doesn't exist. Can't consume the item.");
                NSNotificationCenter.PostNotification(notification, 0);
                return;
            }
            else
            {
                // The listener is built with the lowercased id, which it compares against
                // mAutoConsumableSkus and mJailedSKUs.
                mHelper.consumeAsync(mInventory.getPurchase(lowerProductId), createConsumeListener(lowerProductId));
            }
        }
        catch (IllegalStateException ise)
        {
            // The helper throws IllegalStateException when it is busy. The notification then
            // carries a message rather than the id.
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + lowerProductId + " failed.");
            NSNotificationCenter.PostNotification(notification, 0);
        }
    }


    public IabHelper.OnConsumeFinishedListener createConsumeListener(final @NonNull String productId)
    {
        // Has two paths. Auto-consumable SKUs refresh silently on a successful consume, then post
        // PURCHASE_SUCCEEDED and its receipt form if jailed, else PURCHASE_FAILED; a failed
        // consume posts nothing. Other SKUs clear their stored purchase key and report through the
        // refresh, or post CONSUMPTION_FAILED. The jail entry stays until finishPurchase.
        return new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(GooglePurchase currentPurchase, IabResult result) {
                
                if(mAutoConsumableSkus.contains(productId))
                {
                    if (result.isSuccess())
                    {
                        updateInventory(null, null, null, productId);

                        //Only jailed skus report a successful purchase
                        if (mJailedSKUs.contains(productId))
                        {
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
                            NSNotificationCenter.PostNotification(notification, 0);
                            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", currentPurchase), 0);
                        } else {
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                            NSNotificationCenter.PostNotification(notification, 0);
                        }
                    }
                }
                else
                {
                    if (result.isSuccess())
                    {
                        // Here CONSUMPTION_SUCCEEDED is posted only after the refresh query
                        // finishes, with the product id as its object, since skus is null and the
                        // general branch is taken.
                        bfgSettings.set("PURCHASEKEY-" + productId, null);
                        updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
                    }
                    else
                    {
                        bfgLog.e(TAG, "Failed to consume purchase " + productId);
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
                        NSNotificationCenter.PostNotification(notification, 0);
                    }
                }
            }
        };
    }

    public void restorePurchase()
    {
        // A missing default id is only logged; no restore notification is posted.
        if (mDefaultProductId == null)
        {
            bfgLog.e(TAG, "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }
        else
        {
            restorePurchase(mDefaultProductId);
        }
    }

    public void restorePurchase(@NonNull String productId)
    {
        if (!bfgAssert.isNotNull(productId, "productId param cannot be null in restorePurchase"))
            return;

        ArrayList<String> productIds = new ArrayList<String>();
        productIds.add(productId);

        restorePurchase(productIds);
    }

    /**
     * Lowercases and checks every id before marking any, so a rejected request leaves no ids
     * marked.
     */
    public void restorePurchase(@NonNull List<String> productIds)
    {
        if (!bfgAssert.isNotNull(productIds, "productIds param cannot be null in restorePurchase"))
            return;

        List<String> lowercaseProductIds = new ArrayList<String>();

        for (String productId : productIds)
        {
            String productIdLower = productId.toLowerCase(Locale.getDefault());

            //Is this product id already in the restore list?
            if (mActiveRestores.contains(productIdLower))
            {
                bfgLog.e(TAG, "Ignoring restore request.  Restore list contains a SKU (" + productIdLower + ") that is already being restored.");
                return;
            }

            lowercaseProductIds.add(productIdLower);
        }

        for (String productId : lowercaseProductIds)
        {
            mActiveRestores.add(productId);
        }

        // The list is passed as both skus and notificationObject, which sends the callback into
        // the restore branch. No success name is given.
        updateInventory(lowercaseProductIds, null, "NOTIFICATION_RESTORE_FAILED", lowercaseProductIds);
    }

    @Nullable
    public PublicInventory getVolatileInventory()
    {
        // Returns the shared field itself, which is null before the first successful query.
        return mInventory;
    }

    public void finishPurchase(@Nullable String productId)
    {
        //This sku has finished processing
        if(mJailedSKUs.contains(productId)){
            mJailedSKUs.remove(productId);
        }
    }

    public void notification_iab_key_decrypt(@NonNull NSNotification notification)
    {
        // A null object marks the failure notification; the name itself is not checked.
        String decryptedKey = (String) notification.getObject();

        if (decryptedKey == null)
        {
            bfgLog.e(TAG, "Decryption of purchase key failed. Cannot start billing service.");
            NSNotification notificationFail = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(notificationFail, 0);
            return;
        }

        //check to see if the key in memory is different than the one from the settings
        String decryptedKeyFromSettings = bfgSettings.getString("android_store_key", null);
        boolean keyChanged = false;

        // The key counts as changed when none is in memory or the memory key differs, ignoring
        // case, from the settings key.
        if ((mPublicKey == null || !mPublicKey.equalsIgnoreCase(decryptedKeyFromSettings)))
        {
            keyChanged = true;
        }

        if (keyChanged)
        {
            mPublicKey = decryptedKey;
            // For example, on first run mPublicKey and the setting are both null, so the decrypted
            // key is stored in settings and the service is restarted. When memory matches
            // settings, the posted key is discarded in favour of the settings value.
            if (decryptedKeyFromSettings == null || !decryptedKeyFromSettings.equalsIgnoreCase(mPublicKey))
            {
                bfgSettings.set("android_store_key", decryptedKey);
            }
            else
            {
                //key from settings and game memory are now the same
                decryptedKey = decryptedKeyFromSettings;
            }
        }
        else
        {
            // An unchanged key still restarts the service below when no helper exists yet, as long
            // as the settings value is non-empty.
            decryptedKey = decryptedKeyFromSettings;
        }

        // restart the service when the key changed or no helper exists yet
        if ((keyChanged || mHelper == null) && (decryptedKey != null) && (!decryptedKey.isEmpty()))
            startUsingService(true);
    }
}
