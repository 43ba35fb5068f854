/*
 * Runs the verification flow for an Amazon purchase as a singleton. start records the SKU and
 * sends a health check. Either health-check notification then begins the purchase through
 * bfgPurchaseAmazon and stores a server time. When the purchase finishes, onPurchaseFinished
 * stamps it with that time and the session id, cancels the SKU, sends purchase notifications
 * according to the verification mode, and submits it to the purchase services request.
 * Reporting-event notifications then end verification for the reported product, so start has to
 * come before onPurchaseFinished.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * bfgVerificationAmazon determines, based on the verification mode, how an
 * Amazon purchase is verified.
 */
public class bfgVerificationAmazon extends bfgVerification {
    private static final String TAG = "bfgVerificationAmazon";

    @Nullable
    private static bfgVerificationAmazon sInstance = null;

    private bfgVerificationAmazon() {
    }

    /**
     * Synchronized, so concurrent first calls create one instance and register its observers only
     * once.
     */
    @Nullable
    public static synchronized bfgVerificationAmazon sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationAmazon();
            sInstance.setup();
        }
        return sInstance;
    }

    @Override
    protected void setup() {
        // Each registration pairs a method name of this class with a notification name; the four
        // names match the public notification_ methods below.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);

        setVMode();
    }

    public void start(@NonNull String sku) {
        // The purchase starts only when a health-check notification arrives, and it uses the SKU
        // stored here.
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
        mCurrent_sku = sku;
    }

    public void onPurchaseFinished(@NonNull com.telvator.bfglib.bfgpurchase.AmazonPurchase amazonPurchase) {
        bfgLog.d(TAG, String.format("BFG SDK - Purchase succeeded: %s", amazonPurchase.getItemString()));
        sendVerificationStartedNotification(mCurrent_sku);

        // attach server time to purchase
        amazonPurchase.setServerTxTime(mServer_tx_time);

        // add sessionID last
        String session_id = (String) bfgSettings.get("session_id", "");
        amazonPurchase.setPlaySessionId(session_id);

        ((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance()).cancelPurchase(amazonPurchase.getSku());

        // client verification mode
        if (mVmode == 1){
            // client_verification here always returns true, so in mode 1 both notifications report
            // success; modes other than 1 and 4 send no purchase notification but still reach the
            // server request below.
            boolean verified = client_verification(amazonPurchase, "");
            sendPurchaseNotification(verified, amazonPurchase.getSku());
            sendPurchaseNotificationWithReceipt(verified, amazonPurchase);
        }
        // server verification mode
        else if( mVmode == 4){
            sendPurchaseNotification(true, amazonPurchase.getSku()); // server verification
            sendPurchaseNotificationWithReceipt(true, amazonPurchase);
        }

        // send purchase to server
        sendSDKPurchaseServicesRequest(amazonPurchase);
    }

    // was logged error
    public void notification_reporting_event_failed(@NonNull NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        if(params != null){
            // A notification without purchase params is ignored; otherwise its reporting outcome
            // becomes the verification result.
            sendVerificationEndedNotification(false, params.productId);
        }
    }

    // was logged successfully
    public void notification_reporting_event_succeeded(@NonNull NSNotification notification) {
        bfgPurchaseParams params = getPurchaseParamsFromNotification(notification);
        if(params != null){
            sendVerificationEndedNotification(true, params.productId);
        }
    }

    public void notification_health_check_successful(@NonNull NSNotification notification) {
        ((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
        // The successful check's notification object is taken as the server time string.
        storeServerTime((String) notification.getObject());
    }

    public void notification_health_check_failed(@Nullable NSNotification notification) {
        ((bfgPurchaseAmazon) bfgPurchaseAmazon.sharedInstance())._beginPurchase(mCurrent_sku);
        // Without a server answer, the local adjusted clock is converted to whole seconds; for
        // example, 12,345,678 ms is stored as "12345".
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000));
    }

    // Amazon purchases are always accepted by the client check.
    @Override
    protected boolean client_verification(@Nullable Purchase purchase, @Nullable String signature) {
        return true;
    }
}
