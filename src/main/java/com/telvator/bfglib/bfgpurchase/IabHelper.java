/*
 * Binds Play's billing service through startSetup, which is the only place mSetupDone can become
 * true, so every other operation needs a setup that reported success first. Inventory queries and
 * consumes run on a new thread each, post their listener call to the main looper through mHandler
 * and then clear the async flag. A purchase is split across two calls: launchPurchaseFlow keeps
 * the request code and listener, and handleActivityResult matches them, clears the flag and
 * reports. The async flag lives in synchronized methods; mService and mSetupDone are volatile
 * because the main thread writes them and worker threads read them.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (billing API version 3) for in-app items: binds
 * the service, reads owned purchases and product details, launches Play's purchase screen, reads
 * its activity result and consumes purchases. Purchase data is trusted only when its signature
 * verifies against the app's public key.
 * One asynchronous operation (inventory query, consume, purchase flow) runs at a time; starting
 * another meanwhile throws IllegalStateException (bfgIabHelper queues instead). Results of the
 * background operations arrive on the main thread.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported both when bindService refuses the intent and when the connected binder gives no
     * service interface.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Produced by getResponseCode for a non-numeric code, by either query on missing or mismatched
     * lists, by failure for a JSONException, and when purchase data from the purchase screen does
     * not parse.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Reported only by handleActivityResult; queryPurchases skips badly signed purchases and logs
     * them instead of failing.
     */
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Set by failure when startIntentSenderForResult throws IntentSender.SendIntentException.
     */
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Reported when the purchase screen returns RESULT_CANCELED with non-null data.
     */
    static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Any activity result code other than RESULT_OK or RESULT_CANCELED.
     */
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * consumeAsync reports this without calling the service when the purchase has an empty or null
     * token.
     */
    static final int IABHELPER_MISSING_TOKEN = -1007;
    /** The purchase screen came back without (complete) result data. */
    static final int IABHELPER_UNEXPECTED_RESPONSE = -1008;
    /** The service binding was lost in the middle of an operation (NullPointerException). */
    static final int IABHELPER_SERVICE_LOST = -1011;

    /**
     * Passed to every service call, including the support check in onServiceConnected.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type the helper queries, buys or consumes.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /** The service answers details for at most 20 ids per call. */
    private static final int SKU_DETAILS_BATCH_SIZE = 20;

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage restricts the bind intent to this package, so bindService resolves only a service
     * it provides.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the service's bundles and of the purchase screen's result
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present while more pages of owned purchases remain; queryPurchases loops until it is empty
     * or absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        /** inventory is null when the query failed. */
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        /** purchase is null unless the result is a success. */
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        /**
         * The purchase comes first here, unlike OnIabPurchaseFinishedListener, where the result
         * comes first.
         */
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Decoded again on each verifyPurchase call.
     */
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so posted listener calls run on the UI thread whichever thread
     * posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to null by onServiceDisconnected; a worker that reads null here fails with
     * NullPointerException, which failure reports as IABHELPER_SERVICE_LOST.
     */
    private volatile IInAppBillingService mService;
    /**
     * Kept so that a later forced setup can unbind this connection before binding a new one.
     */
    private ServiceConnection mServiceConn;
    /**
     * Stays true after a disconnect; only a new startSetup resets it.
     */
    private volatile boolean mSetupDone = false;
    /**
     * Read and written only in the synchronized methods below, which makes starting an operation
     * check-and-set in one step.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Valid only while mPurchaseListener is non-null.
     */
    private int mRequestCode;
    /**
     * Non-null only from a started purchase screen until handleActivityResult takes it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(@NonNull Context context, @NonNull String base64PublicKey)
    {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome. A helper that is set up and bound only rebinds when forced; otherwise it reports
     * success at once.
     */
    public void startSetup(@NonNull final OnIabSetupFinishedListener listener, boolean force)
    {
        // A lost connection leaves mService null, so a later call without force still rebinds.
        if (mSetupDone && mService != null && !force)
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup already done."));
            return;
        }

        if (mServiceConn != null)
        {
            // Unbinding first means the old connection will not deliver onServiceConnected and
            // overwrite mService.
            mContext.unbindService(mServiceConn);
        }
        mSetupDone = false;
        // Until the new connection checks support, checkSetupDone rejects every operation.
        mService = null;
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Kept when asInterface returns null, so setup then fails as billing unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try
                {
                    if (mService != null)
                    {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-OK code, including IABHELPER_REMOTE_EXCEPTION, leaves the helper not set
                // up.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                bfgLog.w(TAG, "Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        // When binding fails the listener hears it at once; otherwise it is called only from
        // onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * False until the service is connected, and again once the connection is lost.
     */
    public boolean hasService()
    {
        return mService != null;
    }

    /**
     * Reads the owned in-app purchases and, when querySkuDetails is set, the details of those and
     * of moreSkus, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, @Nullable final List<String> moreSkus,
                                    @NonNull final QueryInventoryFinishedListener listener)
    {
        // The setup check runs before the flag is set, so a rejected call does not leave the flag
        // on.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            public void run()
            {
                // A new inventory for each query, so results of earlier queries never mix in.
                final GoogleInventory inventory = new GoogleInventory();
                IabResult result;
                try
                {
                    int response = queryPurchases(inventory);
                    // Details are skipped when reading purchases failed; the failing code becomes
                    // the result.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                }
                catch (Exception e)
                {
                    // A lost binding makes mService calls throw NullPointerException, which lands
                    // here as IABHELPER_SERVICE_LOST.
                    result = failure("Inventory refresh", e);
                }

                final IabResult finalResult = result;
                runOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        // On failure partial data is dropped: the listener gets null even if some
                        // purchases were already added.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
                // Cleared on the worker thread after posting, not from the posted runnable.
                flagEndAsync();
            }
        }).start();
    }

    /**
     * Opens Play's purchase screen for sku with extraData as developer payload. The outcome
     * arrives through handleActivityResult with requestCode; a purchase that cannot start is
     * reported to the listener at once.
     */
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull String sku, int requestCode,
                                   @NonNull OnIabPurchaseFinishedListener listener, @Nullable String extraData)
    {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try
        {
            // With mService null this throws NullPointerException, reported through failure as
            // IABHELPER_SERVICE_LOST.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the screen starts, so handleActivityResult can recognise the
                // result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // The async flag stays set until handleActivityResult consumes this flow.
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        }
        catch (Exception e)
        {
            result = failure("Purchase of " + sku, e);
        }
        // Clearing listener and flag before notifying lets the listener start another operation at
        // once.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the purchase screen's result. Returns false when requestCode belongs to no purchase
     * flow of this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        // An unmatched result leaves the flag and stored listener untouched, so the real result
        // can still arrive later.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared first, so a repeated result with the same code returns false instead of
        // reporting twice.
        mPurchaseListener = null;
        flagEndAsync();

        GooglePurchase purchase = null;
        IabResult result;
        // Checked before the result code: a cancel that comes with null data is reported as
        // IABHELPER_UNEXPECTED_RESPONSE, not as a user cancel.
        if (data == null)
        {
            result = new IabResult(IABHELPER_UNEXPECTED_RESPONSE, "Null data in purchase result.");
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled the purchase.");
        }
        else if (resultCode != Activity.RESULT_OK)
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        }
        else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK)
        {
            // Extras without RESPONSE_CODE count as OK, so this branch needs an explicit error
            // code in the result.
            result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
        }
        else
        {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null || signature == null)
            {
                result = new IabResult(IABHELPER_UNEXPECTED_RESPONSE, "Purchase data or signature missing from purchase result.");
            }
            else if (!verifyPurchase(purchaseData, signature))
            {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else
            {
                try
                {
                    purchase = new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes purchase on a background thread, so that its SKU can be bought again.
     */
    public void consumeAsync(@NonNull final GooglePurchase purchase, @NonNull final OnConsumeFinishedListener listener)
    {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try
                {
                    // TextUtils.isEmpty treats null and "" alike, so neither reaches the service.
                    if (TextUtils.isEmpty(purchase.getToken()))
                    {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token for " + purchase.getSku() + ".");
                    }
                    else
                    {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
                    }
                }
                catch (Exception e)
                {
                    result = failure("Consume of " + purchase.getSku(), e);
                }

                final IabResult finalResult = result;
                runOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
                // As in queryInventoryAsync, the flag is cleared after the listener call has been
                // posted.
                flagEndAsync();
            }
        }).start();
    }

    /**
     * Protected so subclasses can deliver listener calls differently.
     */
    protected void runOnMainThread(@NonNull Runnable runnable)
    {
        mHandler.post(runnable);
    }

    protected synchronized boolean isAsyncInProgress()
    {
        return mAsyncInProgress;
    }

    protected synchronized void flagStartAsync(@NonNull String operation)
    {
        // A second operation throws instead of waiting; bfgIabHelper queues instead.
        if (mAsyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");

        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    protected synchronized void flagEndAsync()
    {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void checkSetupDone(@NonNull String operation)
    {
        // Checks only mSetupDone; after a disconnect the check still passes and the call fails on
        // mService.
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Adds the owned purchases whose signature verifies, page by page.
     */
    private int queryPurchases(@NonNull GoogleInventory inventory) throws RemoteException, JSONException
    {
        // Null asks the service for the first page.
        String continuationToken = null;
        do
        {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;

            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A page whose two lists differ in length fails the whole query, since data and
            // signatures pair by index.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
                return IABHELPER_BAD_RESPONSE;

            for (int i = 0; i < dataList.size(); i++)
            {
                if (verifyPurchase(dataList.get(i), signatureList.get(i)))
                {
                    // A JSONException from parsing propagates to queryInventoryAsync and becomes
                    // IABHELPER_BAD_RESPONSE.
                    inventory.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                }
                else
                {
                    bfgLog.w(TAG, "Skipping owned purchase with a bad signature: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned SKUs and of moreSkus, asking in batches the service accepts.
     */
    private int querySkuDetails(@NonNull GoogleInventory inventory, @Nullable List<String> moreSkus) throws RemoteException, JSONException
    {
        // getAllOwnedSkus returns a copy, so adding moreSkus here leaves the inventory unchanged.
        List<String> skus = inventory.getAllOwnedSkus();
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                // Owned SKUs come first and duplicates are dropped, so each SKU is asked for once.
                if (!skus.contains(sku))
                    skus.add(sku);
            }
        }

        // With 45 SKUs the batches are [0,20), [20,40) and [40,45); with none the loop does not
        // run and the result is OK.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH_SIZE)
        {
            Bundle query = new Bundle();
            // Copied because subList is only a view and the bundle takes an ArrayList.
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH_SIZE, skus.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // An error in a later batch ends the query; details of earlier batches stay in the
            // inventory, which queryInventoryAsync then drops.
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;

            ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null)
                return IABHELPER_BAD_RESPONSE;

            for (String json : detailsList)
            {
                // A details entry that does not parse throws JSONException, ending the whole
                // query.
                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The service leaves the response code out when it is OK.
     */
    private static int getResponseCode(@Nullable Bundle bundle)
    {
        // A null bundle and a missing code both count as OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null)
            return BILLING_RESPONSE_RESULT_OK;
        // Any Number works, e.g. Integer 6 or Long 6 gives 6; a String value gives
        // IABHELPER_BAD_RESPONSE.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    @NonNull
    private static IabResult failure(@NonNull String operation, @NonNull Exception e)
    {
        bfgLog.e(TAG, operation + " failed: " + e);
        // The fallback for any other exception, such as the NullPointerException of a lost
        // binding.
        int response = IABHELPER_SERVICE_LOST;
        if (e instanceof RemoteException)
            response = IABHELPER_REMOTE_EXCEPTION;
        else if (e instanceof JSONException)
            response = IABHELPER_BAD_RESPONSE;
        else if (e instanceof IntentSender.SendIntentException)
            response = IABHELPER_SEND_INTENT_FAILED;
        return new IabResult(response, operation + " failed: " + e);
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData by the key pair whose public
     * half is the app's key.
     */
    private boolean verifyPurchase(@NonNull String signedData, @NonNull String signature)
    {
        try
        {
            // A key that is not valid Base64 throws IllegalArgumentException and one that is not
            // an X.509 RSA key throws a GeneralSecurityException; both make verification return
            // false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // A signature that is not valid Base64 also ends in the catch and counts as
            // unverified.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e)
        {
            bfgLog.e(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }
}
