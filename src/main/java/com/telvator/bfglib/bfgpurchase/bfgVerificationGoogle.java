/*
 * Drives verification of a Google Play purchase as a singleton. start saves the SKU and requests a
 * health check. Either health-check notification starts the purchase through bfgPurchaseGoogle and
 * stores a server time. onPurchaseFinished stamps that time on the purchase and runs
 * client_verification. It then either consumes an auto-consumable SKU or sends purchase
 * notifications by verification mode, and in every case submits the purchase to the server
 * request. Reporting-event notifications end verification for the reported product.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bfgVerificationGoogle determines, based on the verification mode, whether
 * to verify a Google purchase itself.
 */
public class bfgVerificationGoogle extends bfgVerification {
    private static final String TAG = "bfgVerificationGoogle";

    @Nullable
    private static bfgVerificationGoogle sInstance = null;

    private bfgVerificationGoogle() {
    }

    @Nullable
    public static synchronized bfgVerificationGoogle sharedInstance() {
        // setup registers the notification observers once, when the single instance is first
        // created.
        if (sInstance == null) {
            sInstance = new bfgVerificationGoogle();
            sInstance.setup();
        }
        return sInstance;
    }

    @Override
    protected void setup() {
        // to be informed when a successful health_check request completes
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);

        // to be informed where a failed health_check request completes
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);

        // be informed of bfgReportingEvents
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);

        setVMode();
    }

    public void start(@NonNull String sku) {
        mCurrent_sku = sku;

        // ask for server timestamp to verify receipt
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
    }

    @Override
    protected boolean client_verification(@NonNull Purchase purchase, @NonNull String signature) {
        // The checks run in order, and the first failure logs an error code and returns false:
        // payload mismatch 13, unparsable JSON 14, missing signature 15, missing order id 16, SKU
        // mismatch 6.
        boolean bResponse = false;
        GooglePurchase iGooglePurchase = (GooglePurchase) purchase;
        String developerPayload = iGooglePurchase.getDeveloperPayload();
        //getting our additional custom payload to check against the payloads we use to verify that the correct user made the purchase
        JSONObject payloadBFGJson;
        JSONObject signatureBFGJson;
        try {
            // Both the developer payload and the signature argument must be JSON objects with a
            // "bfg" string. A missing key throws JSONException and is logged with code 14. Values
            // are compared ignoring case, so {"bfg":"AbC"} and {"bfg":"abc"} match.
            payloadBFGJson = new JSONObject(developerPayload);
            signatureBFGJson = new JSONObject(signature);
            String payload = payloadBFGJson.getString("bfg");
            String signatureString = signatureBFGJson.getString("bfg");
            if(payload.equalsIgnoreCase(signatureString) == false){ //Don't match
                bfgLog.e(TAG, "Developer payload does not match.");
                String sku = iGooglePurchase.getSku();
                int transactionState = -1;
                int productType = 5;
                bfgReporting.sharedInstance().logPurchaseError(13,transactionState,productType,sku,mCurrent_sku);
                return bResponse;
            }
        }
        catch (JSONException ex) {
            bfgLog.e(TAG, "Bad developer payload.");
            String sku = iGooglePurchase.getSku();
            int transactionState = -1;
            int productType = 5;
            bfgReporting.sharedInstance().logPurchaseError(14, transactionState,productType,sku,mCurrent_sku);
            return bResponse;
        }
        //  are all of the basics in order?
        if (iGooglePurchase.getSignature() == null) {
            String sku = iGooglePurchase.getSku();
            int transactionState = -1;
            int productType = 5;
            bfgReporting.sharedInstance().logPurchaseError(15,transactionState,productType,sku,mCurrent_sku);
            bfgLog.e(TAG, "Missing signature.");
            return bResponse;
        }

        if (iGooglePurchase.getOrderId() == null) {
            String sku = iGooglePurchase.getSku();
            int transactionState = -1;
            int productType = 5;
            bfgReporting.sharedInstance().logPurchaseError(16,transactionState,productType,sku,mCurrent_sku);
            bfgLog.e(TAG, "Missing order id.");
            return bResponse;
        }

        // The SKU recorded by start must match the purchased SKU ignoring case, and only then does
        // the result become true.
        if (!mCurrent_sku.equalsIgnoreCase(iGooglePurchase.getSku())) {
            String sku = iGooglePurchase.getSku();
            int transactionState = -1;
            int productType = 5;
            bfgReporting.sharedInstance().logPurchaseError(6,transactionState,productType,sku,mCurrent_sku);
            bfgLog.e(TAG, "SKU mismatch.");
        }
        else
        {
            bResponse = true;
        }

        return bResponse;
    }

    public void onPurchaseFinished(@NonNull GooglePurchase purchase, @NonNull String signature) {
        sendVerificationStartedNotification(mCurrent_sku);

        // attach server time to purchase
        purchase.setServerTxTime(mServer_tx_time);

        // Verification runs after the server time has been attached.
        boolean verification_complete = client_verification(purchase, signature);

        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Purchase succeeded: %s", purchase.getSku()));
        // is auto consumable?
        boolean auto_consumable_item = ((bfgPurchaseGoogle)bfgPurchase.sharedInstance()).mAutoConsumableSkus.contains(purchase.getSku());

        // Auto-consumable SKUs get no purchase notification here and are consumed even when
        // verification failed. In mode 1, a failure also removes the SKU from mJailedSKUs so it
        // can be bought again.
        if (auto_consumable_item) {
            if (verification_complete == false && mVmode == 1) {
                // let the user retry buying a product that failed client verification
                ((bfgPurchaseGoogle)bfgPurchase.sharedInstance()).mJailedSKUs.remove(purchase.getSku());
            }
            bfgPurchase.sharedInstance().consumePurchase(purchase.getSku());
        }
        else { // other product type
            // client verification mode
            if (mVmode == 1){
                // In mode 1 the notifications carry the client verification result.
                sendPurchaseNotification(verification_complete, purchase.getSku());
                sendPurchaseNotificationWithReceipt(verification_complete, purchase);
            }
            // server verification mode
            else if(mVmode == 4){
                // Mode 4 reports success without using verification_complete; modes other than 1
                // and 4 send no purchase notification.
                sendPurchaseNotification(true, purchase.getSku()); // server verification
                sendPurchaseNotificationWithReceipt(true, purchase);
            }
        }

        // send purchase to server regardless of the status
        sendSDKPurchaseServicesRequest(purchase);
    }

    public void notification_health_check_successful(@NonNull NSNotification notification) {
        ((bfgPurchaseGoogle)bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);
        // The successful check's notification object is taken as the server time string.
        storeServerTime((String) notification.getObject());
    }

    public void notification_health_check_failed(@Nullable NSNotification notification) {
        ((bfgPurchaseGoogle)bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);
        // Without a server answer, the local adjusted clock is used in whole seconds; for example,
        // 12,345,678 ms becomes "12345".
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000));
    }

    // was logged failed
    public void notification_reporting_event_failed(@NonNull NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        // A notification without purchase params is ignored; otherwise the reporting outcome ends
        // verification as failed here.
        if(params != null){
            sendVerificationEndedNotification(false, params.productId);
        }
    }

    // was logged successfully
    public void notification_reporting_event_succeeded(@NonNull NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        // The purchase params name the product whose verification ends as succeeded.
        if(params != null){
            sendVerificationEndedNotification(true, params.productId);
        }
    }
}
