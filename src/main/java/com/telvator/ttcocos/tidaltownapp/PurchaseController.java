/*
 * Wraps the bfgPurchase billing service for the game. A single instance, created lazily, listens
 * for billing notifications and starts purchases, product-information requests, consumption and
 * restores. Results go to NativeEngine on the GL thread. setupService must store the SKU lists
 * before the service starts, because the billing-init and product-info handlers read them. Each
 * purchase with a receipt is checked against a set of MD5 keys, so it is sent for validation only
 * once per run. The static flag _user_triggered_purchase decides whether failures and cancels show
 * a dialog, and whether starting or resuming the service consumes purchases.
 */
package com.telvator.ttcocos.tidaltownapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgpurchase.PublicInventory;
import com.telvator.bfglib.bfgpurchase.Purchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

class PurchaseController
{
    
    private static PurchaseController instance = null;
    
    /**
     * Returns null until bfgManager is initialized and its shared instance exists. Otherwise it
     * builds the controller once, and that construction registers all the observers. The method is
     * synchronized so that concurrent callers get the same instance.
     */
    static synchronized PurchaseController getInstance()
    {
        if (!bfgManager.isInitialized())
            return null;
        
        if (bfgManager.sharedInstance() == null)
            return null;

        if (instance == null)
        {
            instance = new PurchaseController();
        }

        return instance;
    }
    
    // True if the bfgPurchase services have been started, false if not or we tried but failed to start them.
    private static boolean servicesUsageStarted = false;
    
    // recently validated purchases
    private static HashSet<String> sValidatedPurchases = new HashSet<String>();

    public static String getStoreName()
    {
        return bfgPurchase.sharedInstance().getAppstoreName();
    }
    
    /**
     * If billing has started, the callback runs at once on the calling thread. If not, it is
     * queued in _run_after_init, which notification_billing_init_succeeded runs and then empties.
     * A failed init leaves the queue as it is.
     */
    void runOnBillingInitialized(Runnable new_callback)
    {
        if (PurchaseController.isServicesStarted())
        {
            new_callback.run();
        }
        else
        {
            _run_after_init.add(new_callback);
        }
    }

    final Hashtable<String, Object> getProductInfo(String pID)
    {
        return bfgPurchase.sharedInstance().productInformation(pID);
    }

    /**
     * The flag is set before the purchase is posted, so that a later failure or cancel
     * notification counts as the user's own. beginPurchase runs later on bfgManager's posted
     * runnable, and the checkout is logged only when it returns true.
     */
    public void buy(final String productid)
    {
        _user_triggered_purchase = true; //this is triggered by hitting the buy button, not by automatic purchase.
        bfgManager.postRunnable(new Runnable()
          {
              public void run()
              {
                  boolean ok = bfgPurchase.sharedInstance().beginPurchase(productid);
                  if (ok)
                      NativeEngine.WriteLog("FBSDK: logEvent(EVENT_NAME_INITIATED_CHECKOUT)");
              }
          });
    }

    /**
     * Must be called before startUsingService and before billing init succeeds, because
     * consumption, consumable registration and product-info requests all read the lists built
     * here. Every given SKU is treated as consumable, and the caller's list is copied rather than
     * kept.
     */
    final void setupService(List<String> new_skus)
    {
        bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
        
        // we will attempt to consume all the consumeable skus but we need the consumeableSkus to be set first so that we can make this decision.
        _consumable_skus = new ArrayList<String>();
        for (String sku : new_skus)
        {
            _consumable_skus.add(sku);
        }
        
        //Get a list of all skus to check prices on.
        _skus = new ArrayList<String>();
        // _skus is a separate list so that IDs added later, such as promotion products, join price
        // and restore requests without being consumed.
        _skus.addAll(_consumable_skus);

    }

    private static List<String> _skus = null;
    private static List<String> _consumable_skus = null;
    /**
     * Callbacks waiting for billing init; held per instance, while the SKU lists are static.
     */
    private List<Runnable> _run_after_init = new ArrayList<Runnable>();
    
    private static boolean _user_triggered_purchase = false; // true while a purchase started by the user is pending

    /**
     * Consumes purchases only while a user-started purchase is pending and the market is Google.
     * It is called after the service starts or resumes.
     */
    private void consumeAllPurchasesGoogle()
    {
        if (_user_triggered_purchase && NativeEngine.isPlatformMarketGoogle())
        {
            NativeEngine.WriteLog("Consuming all purchases");
            consumeAllPurchases();
        }
    }
    
    // True once billing initialization has succeeded.
    static boolean isServicesStarted()
    {
        return servicesUsageStarted;
    }
    
    final void startUsingService()
    {
        bfgPurchase.sharedInstance().startUsingService();
        consumeAllPurchasesGoogle();
    }

    final void resumeUsingService()
    {
        bfgPurchase.sharedInstance().resumeUsingService();
        consumeAllPurchasesGoogle();
    }
    
    final void stopUsingService()
    {
        bfgPurchase.sharedInstance().stopUsingService();
    }
    
    final void cleanupService()
    {
        bfgPurchase.sharedInstance().cleanupService();
    }
    
    /**
     * Forwards the activity result to bfgPurchase unchanged, so that a purchase flow started from
     * the activity can finish.
     */
    final void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Returns at once when no SKUs are consumable. Otherwise it posts one runnable that calls
     * consumePurchase for each SKU in the list as it stands when the runnable runs.
     */
    private void consumeAllPurchases()
    {
        if (_consumable_skus.size() == 0) { return; }
        
        bfgManager.postRunnable(new Runnable()
                                {
                                    public void run()
                                    {
                                        for (String sku : _consumable_skus)
                                        {
                                            bfgPurchase.sharedInstance().consumePurchase(sku);
                                        }
                                    }
                                });
    }

    /**
     * Only posts the request for every SKU in _skus, so it returns true at once whatever the store
     * later answers.
     */
    final boolean updateProductInfo()
    {
        bfgManager.postRunnable(new Runnable()
                                {
                                    public void run()
                                    {
                                        bfgPurchase.sharedInstance().acquireProductInformation(_skus);
                                    }
                                });
        return true;
    }
    
    /**
     * Requests information for arbitrary IDs without adding them to _skus. Arrays.asList wraps the
     * caller's array without copying it, so changes made before the runnable runs are seen.
     */
    final void acquireProductInfoWithArray(final String[] array)
    {
        bfgManager.postRunnable(new Runnable()
                                {
                                    public void run()
                                    {
                                        bfgPurchase.sharedInstance().acquireProductInformation(Arrays.asList(array));
                                    }
                                });
        
    }
    
    /**
     * Takes the product ID from the "purchaseProductID" entry of the notification's Hashtable. On
     * the posted runnable it requests the product's information and then starts the purchase.
     */
    public void notification_playhaven_virtual_good_promotion(NSNotification notification)
    {
        final String pID = ((Hashtable) notification.getObject()).get("purchaseProductID").toString();
        NativeEngine.WriteLog("Notifcation Start Purchase from Playhaven: called; purchase productID: " + pID);
        bfgManager.postRunnable(new Runnable()
                                {
                                    public void run()
                                    {
                                        bfgPurchase.sharedInstance().acquireProductInformation(pID);
                                        bfgPurchase.sharedInstance().beginPurchase(pID);
                                    }
                                });
        // The ID is added on the calling thread, possibly before the runnable runs. Repeated
        // promotions for the same ID add it again, because _skus is a List.
        _skus.add(pID);
        // The promotion counts as user-triggered, so a failure or cancel shows a dialog and
        // reports back to the engine.
        _user_triggered_purchase = true;
    }
    
    /**
     * Steps run in this order: register consumables, run queued callbacks, request product info,
     * then mark the service as started.
     */
    public void notification_billing_init_succeeded(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_billing_init_succeeded");
        
        // consumable skus are registered in lower case
        HashSet<String> consumables = new HashSet<String>();
        // Lower-cases each consumable SKU before registering it, for example "Gems_Pack" becomes
        // "gems_pack".
        for (String sku : _consumable_skus)
        {
            consumables.add(sku.toLowerCase());
        }
        bfgPurchase.sharedInstance().defineConsumableSKUs(consumables);
        
        if (!_run_after_init.isEmpty())
        {
            NativeEngine.WriteLog("Executing billing init callbacks");
            for (Runnable callback : _run_after_init)
            {
                callback.run();
            }
            // Clearing the queue makes each queued callback run only once, even if init succeeds
            // again later.
            _run_after_init.clear();
        }
        
        updateProductInfo();
        // The flag is set last, so the callbacks run above still see isServicesStarted() as false.
        servicesUsageStarted = true;
    }
    
    public void notification_billing_init_failed(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_billing_init_failed");
        // Callbacks already queued stay queued until a later success notification.
        servicesUsageStarted = false;
    }
    
    /**
     * Each registration names its handler method by a string, so renaming one of these public
     * methods also means changing its string here.
     */
    private PurchaseController()
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_failed", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded_with_receipt", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);

        // Revocation is observed only on the Amazon market, so only there does a revoked purchase
        // show a dialog.
        if (NativeEngine.isPlatformMarketAmazon())
        {
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_revoked", "NOTIFICATION_PURCHASE_REVOKED", null);
        }
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_cancelled", "NOTIFICATION_PURCHASE_CANCELLED", null);

    }
    
    /**
     * Allows one unforced unsaved-purchase pass. It is cleared only once that pass gets a non-null
     * inventory.
     */
    private static boolean isFirstProductInfo = true;
    
    // check if the purchase is already in the validated purchases set
    private static boolean isValidated(Purchase purchase)
    {
        // Builds the same key that the validate methods store: on Google, md5(receipt +
        // signature); on Amazon, md5(receipt ID + user ID). Other markets, a failed cast or any
        // other exception give false, so the purchase would be validated again.
        if (purchase != null)
        {
            try
            {
                if (NativeEngine.isPlatformMarketGoogle())
                {
                    GooglePurchase googlePurchase = (GooglePurchase) purchase;
                    String receipt = googlePurchase.getReceipt();
                    String signature = googlePurchase.getSignature();
                    return sValidatedPurchases.contains(NativeEngine.md5(receipt + signature));
                }
                else if (NativeEngine.isPlatformMarketAmazon())
                {
                    AmazonPurchase amazonPurchase = (AmazonPurchase) purchase;
                    String purchaseReceipt = amazonPurchase.getReceiptId();
                    String amazonUserId = amazonPurchase.getUserId();
                    return sValidatedPurchases.contains(NativeEngine.md5(purchaseReceipt + amazonUserId));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    // Pass the purchase on for validation unless it has been validated already
    private static void validatePurchase(Purchase purchase)
    {
        // Markets other than Google and Amazon do nothing here. An exception during validation is
        // printed and swallowed.
        if (purchase != null)
        {
            boolean validated = isValidated(purchase);
            if(!validated)
            {
                try
                {
                    if (NativeEngine.isPlatformMarketGoogle())
                    {
                        validateGooglePurchase((GooglePurchase)purchase);
                        
                    }
                    else if (NativeEngine.isPlatformMarketAmazon())
                    {
                        validateAmazonPurchase((AmazonPurchase)purchase);
                        
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                NativeEngine.WriteLog("already validated");
        }
    }
    /**
     * The key is stored before the engine callback is queued. A second notification for the same
     * receipt is therefore skipped, even if native validation has not finished.
     */
    private static void validateGooglePurchase(GooglePurchase purchase)
    {
        // put purchase in the validated purchases hashset so it wont validate again
        final String productId = purchase.getSku();
        final String receipt = purchase.getReceipt();
        // The native side receives the receipt Base64-encoded, while the signature is passed as it
        // is.
        final String b64Receipt = NativeEngine.toBase64(receipt);
        final String signature = purchase.getSignature();
        // create a key from the receipt and signature
        String key = receipt + signature;
        key = NativeEngine.md5(key);
        sValidatedPurchases.add(key);
        
        NativeEngine.WriteLog("validateGooglePurchase: " + productId);
        // Full receipt details are logged only in development builds.
        if (NativeEngine.IsDevelopmentBuild())
        {
            NativeEngine.WriteLog(String.format("- receipt: %s", receipt));
            NativeEngine.WriteLog(String.format("- receipt b64: %s", b64Receipt));
            NativeEngine.WriteLog(String.format("- signature: %s", signature));
        }
        
        // The engine callback must run on the GL thread, so it is queued there rather than called
        // from this thread.
        AppActivity.mSingleton.runOnGLThread(new Runnable() {
            public void run() {
                NativeEngine.ValidateGooglePurchaseCallback(productId, "com.telvator.tidaltowngooglef2p", b64Receipt, signature);
            }
        });
    }
    
    /**
     * Works like the Google path, but the key is md5(receipt ID + user ID), and the receipt ID is
     * passed to the engine without Base64 encoding.
     */
    private static void validateAmazonPurchase(AmazonPurchase purchase)
    {
        final String productId = purchase.getSku();
        final String purchaseReceipt = purchase.getReceiptId();
        final String amazonUserId = purchase.getUserId();
        
        // create a key from the receipt
        String key = purchaseReceipt + amazonUserId;
        key = NativeEngine.md5(key);
        sValidatedPurchases.add(key);
        
        NativeEngine.WriteLog("validateAmazonPurchase: " + productId);
        if (NativeEngine.IsDevelopmentBuild())
        {
            NativeEngine.WriteLog(String.format("- receipt: %s", purchaseReceipt));
            NativeEngine.WriteLog(String.format("- user: %s", amazonUserId));
        }
        
        AppActivity.mSingleton.runOnGLThread(new Runnable() {
            public void run() {
                NativeEngine.ValidateAmazonPurchaseCallback(productId, "com.telvator.tidaltowngooglef2p", purchaseReceipt, amazonUserId);
            }
        });
    }
    
    /**
     * Sends every purchase in the volatile inventory through validatePurchase, which skips any
     * already seen. Unforced, this happens only on the first product-info notification; a
     * completed restore forces it. A null inventory leaves isFirstProductInfo set, so the next
     * call tries again. An exception while reading the inventory still clears the flag.
     */
    private static void tryRestoreUnsavedPurchase(boolean force)
    {
        // only run this on the first product info, unless forced
        if (isFirstProductInfo || force)
        {
            PublicInventory publicInventory = bfgPurchase.sharedInstance().getVolatileInventory();
            if (publicInventory != null)
            {
                try
                {
                    List<Purchase> pl = publicInventory.getAllPurchases();
                    if (pl.isEmpty()) {
                        NativeEngine.WriteLog("Nothing to restore");
                    }
                    else
                    {
                        NativeEngine.WriteLog("Unsaved purchases found: " + String.valueOf(pl.size()));
                        for (Purchase purchase : pl)
                        {
                            validatePurchase(purchase);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                isFirstProductInfo = false;
            }
        }
    }
    
    
    /**
     * Prices are refreshed on the GL thread. On Google, consumption here ignores the user flag,
     * unlike consumeAllPurchasesGoogle. A restore of all _skus is then requested, followed by the
     * unforced unsaved-purchase pass.
     */
    public void notification_productinformation(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_productinformation");
        AppActivity.mSingleton.runOnGLThread(new Runnable() {
            public void run() {
                NativeEngine.UpdatePrices();
            }
        });

        if (NativeEngine.isPlatformMarketGoogle())
            consumeAllPurchases();
        bfgPurchase.sharedInstance().restorePurchase(_skus);
        tryRestoreUnsavedPurchase(false);
    }
    
    /**
     * Both arguments are localization keys resolved by GetPlatformLocString. An empty msgText
     * gives a dialog with a title only. The dialog is built on the posted runnable with the parent
     * view controller as its context, and its single "ok" button just dismisses it.
     */
    void showLocalizedMessage(final String msgTitle, final String msgText)
    {
        bfgManager.postRunnable(new Runnable()
                                {
                                    public void run()
                                    {
                                        AlertDialog.Builder bld = new AlertDialog.Builder(bfgManager.getParentViewController());
                                        
                                        CharSequence title = NativeEngine.GetPlatformLocString(msgTitle);
                                        
                                        bld.setTitle(title);
                                        
                                        if (!msgText.isEmpty())
                                        {
                                            CharSequence text = NativeEngine.GetPlatformLocString(msgText);
                                            bld.setMessage(text);
                                        }
                                        bld.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener()
                                                              {
                                                                  public void onClick(DialogInterface dialog, int item)
                                                                  {
                                                                      dialog.dismiss();
                                                                  }
                                                              });
                                        bld.create().show();
                                    }
                                });
    }
    
    
    public void notification_productinformation_failed(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_productinformation_failed");
        showLocalizedMessage("app_name", "productinformation_failed_message");
        
        if (notification != null)
        {
            // The notification is null-checked before its message is logged.
            NativeEngine.WriteLog("notification: " + notification.getMessage().toString());
        }
    }
    
    public void notification_application_resumed(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_application_resumed");
        bfgPurchase.sharedInstance().resumeUsingService();
    }
    
    public void notification_purchase_revoked(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_purchase_revoked");
        showLocalizedMessage("app_name", "purchase_revoked_message");
    }
    
    
    /**
     * Any non-null object is cast to String and logged.
     */
    public void notification_purchase_started(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_purchase_started");
        if (notification.getObject() != null)
        {
            String message = (String) notification.getObject();
            NativeEngine.WriteLog(message);
        }
    }

    public void notification_restore_succeeded(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_restore_succeeded");
    }
    
    public void notification_restore_failed(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_restore_failed");
        showLocalizedMessage("app_name", "restore_failed_message");
    }

    /**
     * Forces the unsaved-purchase pass, so every completed restore checks the volatile inventory
     * again.
     */
    public void notification_restore_completed(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_restore_completed");
        tryRestoreUnsavedPurchase(true);
    }

    /**
     * Only logs. Validation and finishing happen in notification_purchase_succeeded_with_receipt.
     */
    public void notification_purchase_succeeded(NSNotification notification)
    {
        String productID = (String) notification.getObject();
        NativeEngine.WriteLog("notification_purchase_succeeded: " + productID);
        
    }
    
    /**
     * Clears the user flag first. finishPurchase is called whether the purchase was just sent for
     * validation or had already been validated.
     */
    public void notification_purchase_succeeded_with_receipt(NSNotification notification)
    {
        _user_triggered_purchase = false;
        Purchase purchase = (Purchase) notification.getObject();
        String productID = purchase.getSku();
        NativeEngine.WriteLog("notification_purchase_succeeded_with_receipt: " + productID);
        validatePurchase(purchase);
        bfgPurchase.sharedInstance().finishPurchase(productID);
    }
    
    /**
     * Only a user-triggered purchase shows the dialog and reports failure to the engine, with an
     * empty receipt and false, on the GL thread. Automatic purchases fail silently, and the flag
     * is cleared in either case.
     */
    public void notification_purchase_failed(NSNotification notification)
    {
        final String productId = (String)notification.getObject();
        NativeEngine.WriteLog("notification_purchase_failed");
        NativeEngine.WriteLog("Purchase Failed. product id: " + productId);
        
        if (_user_triggered_purchase)
        {
            showLocalizedMessage("app_name", "purchase_failed_message");
            AppActivity.mSingleton.runOnGLThread(new Runnable() {
                public void run() {
                    NativeEngine.BuyItemCallback(productId, "", false);
                }
            });
        }
        
        _user_triggered_purchase = false;
    }
    
    /**
     * A user-triggered cancel shows a dialog but, unlike a failure, sends no BuyItemCallback.
     */
    public void notification_purchase_cancelled(NSNotification notification)
    {
        String productID = (String)notification.getObject();
        NativeEngine.WriteLog("notification_purchase_cancelled");
        NativeEngine.WriteLog("Purchase Cancelled. product id: " + productID);

        if (_user_triggered_purchase)
            showLocalizedMessage("app_name", "purchase_cancelled_message");
        
        _user_triggered_purchase = false;
    }
    
    /**
     * No prompt is shown: the purchase named by the notification's object is completed at once on
     * the posted runnable.
     */
    public void notification_askuser(final NSNotification notification)
    {
        NativeEngine.WriteLog("notification_askuser");

        bfgManager.postRunnable(new Runnable()
                                    {
                                        public void run()
                                        {
                                            bfgPurchase.sharedInstance().completePurchase((String) notification.getObject());
                                            
                                        }
                                    });
    }
    
    public void notification_get_user_id_succeeded(NSNotification notification)
    {
        NativeEngine.WriteLog("notification_get_user_id_succeeded");
    }
    
    
    
}
