package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * What the store verifiers share: the purchase being verified, the server time of the purchase,
 * the verification mode, the purchase and verification notifications and the purchase report.
 */
public abstract class bfgVerification
{
    private static final String TAG = "bfgVerification";

    private static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";
    private static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";
    private static final String NOTIFICATION_VERIFICATION_FAILED = "NOTIFICATION_VERIFICATION_FAILED";

    /** Verification mode: the client checks a purchase itself. */
    private static final int VMODE_CLIENT = 1;

    /** The lowercased SKU of the purchase that start() began. */
    protected String mCurrent_sku;
    /** Server time (epoch seconds) from the health check, attached to the next purchase. */
    protected String mServer_tx_time;
    /** 1: the client verifies; 4: the server verifies and the client accepts. */
    protected int mVmode;

    /** Registers the verifier's observers and reads the verification mode. */
    protected abstract void setup();

    protected abstract boolean client_verification(@NonNull Purchase purchase, @NonNull String signature);

    /**
     * Rereads the verification mode from the "vmode" setting, which the startup response may
     * override; client verification when unset.
     */
    public void setVMode()
    {
        mVmode = bfgSettings.getInteger(bfgSettings.BFG_SETTING_VMODE, VMODE_CLIENT);
        bfgLog.d(TAG, "Verification mode: " + mVmode);
    }

    protected void storeServerTime(@Nullable String epochSeconds)
    {
        mServer_tx_time = epochSeconds;
    }

    protected void sendVerificationStartedNotification(@Nullable String sku)
    {
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED, sku), 0);
    }

    protected void sendVerificationEndedNotification(boolean succeeded, @Nullable String productId)
    {
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(
                succeeded ? NOTIFICATION_VERIFICATION_SUCCEEDED : NOTIFICATION_VERIFICATION_FAILED, productId), 0);
    }

    protected void sendPurchaseNotification(boolean succeeded, @NonNull String sku)
    {
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName(
                succeeded ? bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED : bfgPurchase.NOTIFICATION_PURCHASE_FAILED, sku), 0);
    }

    /**
     * Hands a succeeded purchase with its receipt to the game; a failed one has only the plain
     * failure notification.
     */
    protected void sendPurchaseNotificationWithReceipt(boolean succeeded, @NonNull Purchase purchase)
    {
        if (succeeded)
        {
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT, purchase), 0);
        }
    }

    /**
     * Reports the purchase to the publisher's server as a "purchase" event, whatever the
     * verification said. bfgReporting posts the outcome as "reporting_event_succeeded" or
     * "reporting_event_failed" with the event's bfgPurchaseParams.
     */
    protected void sendSDKPurchaseServicesRequest(@NonNull Purchase purchase)
    {
        bfgPurchaseParams purchaseParams = new bfgPurchaseParams();
        purchaseParams.productId = purchase.getSku();
        purchaseParams.expectedProductId = mCurrent_sku;

        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "purchase";
        params.setParams(purchaseParams);
        bfgReporting.sharedInstance().sendEventImmediately(params, bfgReporting.urlForEndpoint("/telemetry", "/purchase/v1/"), true);
    }

    /**
     * The purchase parameters a reporting event carries, or null for an event of anything else.
     */
    @Nullable
    protected bfgPurchaseParams getPurchaseParamsFromNotification(@NonNull NSNotification notification)
    {
        Object object = notification.getObject();
        return object instanceof bfgPurchaseParams ? (bfgPurchaseParams) object : null;
    }
}
