/*
 * Abstract front for an app-store billing service, with one shared instance reached through
 * sharedInstance. initialize opens a static Gateway, and sharedInstance first waits on that
 * gateway and then throws IllegalStateException if sInstance is still null, so callers need both
 * initialize to have run and sInstance to have been assigned. The abstract methods cover the
 * service lifecycle, product lookup, purchase, consume and restore flows, inventory posting and
 * the current user, and the NOTIFICATION_ constants name the purchase, billing, restore, inventory
 * and user events.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class bfgPurchase {

  //region Enums
  //**********************************************************************************************
  public enum bfgStoreType {
    google,
    amazon,
    debug
  }
  //endregion  // Enums

  //region Notifications
  //**********************************************************************************************
  // notification for purchases starting / failing / succeeding / canceling
  public static final String NOTIFICATION_PURCHASE_NOTALLOWED = "NOTIFICATION_PURCHASE_NOTALLOWED";
  public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
  public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
  public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";
  public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
  public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
  public static final String NOTIFICATION_PURCHASE_REVOKED = "NOTIFICATION_PURCHASE_REVOKED";
  public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
  public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";
  public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";

  // notification for inventory / product / billing checking
  public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
  public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";
  public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
  public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";

  // notification for restore / inventory posting
  public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
  public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";
  public static final String NOTIFICATION_RESTORE_COMPLETED = "NOTIFICATION_RESTORE_COMPLETED";
  public static final String NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED = "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED";
  public static final String NOTIFICATION_POST_CURRENT_INVENTORY_FAILED = "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED";

  // Notification for re-login with the same user but different marketplace.
  public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
  //endregion  // Notifications

  //region IDs bfgSetting
  //**********************************************************************************************
  public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";
  //endregion  // IDs bfgSetting

  public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";

  /**
   * A fixed string, so subclasses that read this protected tag log under bfgPurchase rather than
   * their own class name.
   */
  protected static final String TAG = "bfgPurchase";
  private static final Gateway sGateway = new Gateway(TAG);
  /**
   * Declared volatile so that an instance assigned on one thread is seen by sharedInstance on
   * another without extra locking.
   */
  protected static volatile bfgPurchase sInstance = null;

  /**
   * Although it is an instance method, it opens the shared static gateway that sharedInstance
   * waits on; synchronized locks this instance, not the class.
   */
  public synchronized void initialize() {
    sGateway.open();
  }

  @NonNull
  public static bfgPurchase sharedInstance() throws IllegalStateException {
    sGateway.waitUntilOpen();
    // The wait alone does not prove an instance exists: if the gateway opened while sInstance is
    // still null, this throws.
    if (sInstance == null) {
      bfgLog.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
      throw new IllegalStateException("bfgManager not initialized!  You must call bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
    }
    return sInstance;
  }

  abstract public void setupService(@NonNull Activity activity);
  abstract public void cleanupService();
  abstract public void resumeUsingService();
  abstract public void stopUsingService();
  /**
   * Unlike the resume and stop methods, this returns a boolean, so callers can tell whether the
   * service started.
   */
  abstract public boolean startUsingService();

  /**
   * Returns false for every request code unless a subclass overrides it.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    return false;
  }

  abstract public String getAppstoreName();

  abstract public boolean acquireProductInformation();
  abstract public boolean acquireProductInformation(@NonNull String sku);
  abstract public boolean acquireProductInformation(@NonNull List<String> skuList);
  abstract public Hashtable<String, Object> productInformation();
  @Nullable
  abstract public Hashtable<String, Object> productInformation(@NonNull String sku);
  abstract public boolean beginPurchase();
  abstract public boolean beginPurchase(@NonNull String sku);
  abstract public boolean canStartPurchase();
  abstract public boolean canStartPurchase(@NonNull String sku);

  /**
   * purchaseKey is nullable here but required by consumePurchase and completePurchase.
   */
  abstract public void finishPurchase(@Nullable String purchaseKey);
  abstract public void consumePurchase(@NonNull String purchaseKey);
  abstract public void completePurchase(@NonNull String purchaseKey);

  /**
   * Takes a nullable set, so implementations have to handle null as well as an empty set.
   */
  abstract public void defineConsumableSKUs(@Nullable Set<String> SKUs);

  abstract public void restorePurchase();
  abstract public void restorePurchase(@NonNull String aProductIdentifier);
  abstract public void restorePurchase(@NonNull List<String> skuList);

  abstract public boolean postCurrentInventory();

  /**
   * Nullable return, so callers must handle a subclass that has no inventory to give.
   */
  @Nullable
  abstract public PublicInventory getVolatileInventory();

  @Nullable
  abstract public String getCurrentUser();
  abstract public void setCurrentUser(@Nullable String aUserId);
  abstract public void setCurrentUserMarketplace(@Nullable String aMarketplaceId);

}
