/*
 * Receives the Amazon Appstore purchasing callbacks and hands each response to its own AsyncTask,
 * so the handling runs on a background thread. A successful user-data response stores the user id
 * and marketplace on the shared bfgPurchase instance, then starts a full purchase-updates sync.
 * Purchase and purchase-updates results go to bfgPurchaseAmazon, and their receipts are reported
 * to PurchasingService as fulfilled. The current user id held by bfgPurchase is the shared state:
 * purchase-updates responses for any other user are dropped, and a purchase made by another user
 * switches the current user and restarts the sync. Purchase updates come in batches, and each
 * successful batch with more remaining requests the next one.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class bfgPurchasingObserver implements PurchasingListener {
    private static final String TAG = "bfgPurchasingObserver";

    @NonNull
    private final Activity mActivity;

    // Thread-safe set of PurchaseUpdates request ids.
    private Set<String> mUnfilteredPurchaseUpdateRequests;

    /**
     * The activity is kept for the object's lifetime because it supplies the per-user
     * SharedPreferences; the constructor does not act on the boolean that bfgAssert returns.
     */
    public bfgPurchasingObserver(@NonNull Activity activity) {
        bfgAssert.isNotNull(activity, "activity cannot be null");

        mActivity = activity;
        // The set is reached from doInBackground of PurchaseUpdatesAsyncTask, which runs on a
        // worker thread, hence the synchronized wrapper.
        mUnfilteredPurchaseUpdateRequests = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Receives the Amazon Appstore response about the current user.
     */
    @Override
    public void onUserDataResponse(@NonNull UserDataResponse userDataResponse) {
        // A null response starts no task; a new task is built on every callback because an
        // AsyncTask instance can be executed only once.
        if (!bfgAssert.isNotNull(userDataResponse, "userDataResponse param cannot be null"))
            return;

        // On success, the task's onPostExecute starts the purchase-updates sync.
        new UserDataResponseAsyncTask().execute(userDataResponse);
    }

    /**
     * Receives the Amazon Appstore response about a list of products.
     *
     * @param productDataResponse the ProductDataResponse object associated with the REST call.
     */
    @Override
    public void onProductDataResponse(@NonNull ProductDataResponse productDataResponse) {
        if (!bfgAssert.isNotNull(productDataResponse, "itemDataResponse param cannot be null"))
            return;

        new ProductDataAsyncTask().execute(productDataResponse);
    }

    /**
     * Receives the Amazon Appstore response about a purchase order.
     *
     * @param purchaseResponse the purchaseResponse object that the service call
     *            hands back
     */
    @Override
    public void onPurchaseResponse(@NonNull PurchaseResponse purchaseResponse) {
        if (!bfgAssert.isNotNull(purchaseResponse, "purchaseResponse param cannot be null"))
            return;

        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    /**
     * Receives the Amazon Appstore response with purchase updates; each receipt
     * gets a fulfillment notification.
     *
     * @param purchaseUpdatesResponse the purchaseUpdatesResponse object that you
     *            receive
     */
    @Override
    public void onPurchaseUpdatesResponse(@NonNull PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (!bfgAssert.isNotNull(purchaseUpdatesResponse, "purchaseUpdatesResponse param cannot be null"))
            return;

        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * The preferences file is named after the current user id in bfgPurchase, so each Amazon user
     * gets a separate private store, and the file in use changes whenever setCurrentUser switches
     * users.
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        String currentUser = bfgPurchase.sharedInstance().getCurrentUser();
        return mActivity.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    /**
     * True asks the Appstore for the purchase history from the start and false continues after the
     * previous batch; the answer comes back later through onPurchaseUpdatesResponse.
     */
    public void initiatePurchaseUpdatesRequest(boolean reset) {
        PurchasingService.getPurchaseUpdates(reset).toString();
    }

    private void printReceipt(@NonNull Receipt receipt) {
    }

    private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
        @Override
        protected @Nullable Void doInBackground(@NonNull ProductDataResponse... productDataResponses) {

            // Every execute call in this class passes exactly one response, so only the first
            // element is read.
            ProductDataResponse productDataResponse = productDataResponses[0];

            if (!bfgAssert.isNotNull(productDataResponses, "Null Product info received"))
                return null;

            // NOT_SUPPORTED logs the unavailable SKUs and then still handles the product data like
            // SUCCESSFUL; FAILED does nothing.
            switch (productDataResponse.getRequestStatus()) {

                case NOT_SUPPORTED:

                    /**
                     * Log any unavailable SKUs, then process the product data as well.
                     */
                    final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
                    for (String sku : unavailableSkus) {
                        bfgLog.v(TAG, "Unavailable SKU:" + sku);
                    }
                    // falls through

                case SUCCESSFUL:

                    /**
                     * Map of product data returned by the Amazon Appstore.
                     */
                    final Map<String, Product> products = productDataResponse.getProductData();
                    for (String key : products.keySet()) {
                        // Each product is passed to bfgPurchaseAmazon before it is logged, so a
                        // map with three SKUs gives three onProductInfoRetrieved calls; the cast
                        // requires the shared instance to be a bfgPurchaseAmazon.
                        Product product = products.get(key);

                        //send data upstream
                        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);

                        bfgLog.v(TAG, String.format(
                                  "Item: %s\n"
                                + " Type: %s\n"
                                + " SKU: %s\n"
                                + " Price: %s\n"
                                + " Description: %s\n"
                                , product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));

                    }
                    break;

                case FAILED:
                    break;
            }

            return null;
        }
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        @Override
        protected @NonNull Boolean doInBackground(@NonNull PurchaseResponse... purchaseResponses) {

            // Returning this false value tells onPostExecute that the purchase was not completed.
            boolean failed = false;

            PurchaseResponse purchaseResponse = purchaseResponses[0];
            String currentLoggedInAmazonUser = bfgPurchase.sharedInstance().getCurrentUser();

            // Without user data there is no buyer id to compare, so the task stops before
            // bfgPurchaseAmazon hears about the purchase.
            if (purchaseResponse.getUserData() == null) {
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return failed;
            }

            String purchaseUserId = purchaseResponse.getUserData().getUserId();

            // a different user made this purchase: switch to them and reload their purchases
            if (!purchaseUserId.equals(currentLoggedInAmazonUser)) {
                // The buyer becomes the current user before onPurchaseTaskComplete runs, so later
                // getCurrentUser lookups, including the per-user preferences, refer to the buyer.
                // For example, current user A and buyer B gives current user B and a
                // getPurchaseUpdates(true) request.
                bfgPurchase.sharedInstance().setCurrentUser(purchaseResponse.getUserData().getUserId());
                initiatePurchaseUpdatesRequest(true);
            }

            ((bfgPurchaseAmazon)bfgPurchase.sharedInstance()).onPurchaseTaskComplete(purchaseResponse);

            // ALREADY_PURCHASED counts as success but is not reported as fulfilled; any status
            // other than this and SUCCESSFUL returns false.
            if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) return true;

            switch(purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    printReceipt(purchaseResponse.getReceipt());
                    // The receipt is reported fulfilled only after bfgPurchaseAmazon has handled
                    // the response above.
                    PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    return true;
            }

            return failed;
        }

        /**
         * Only the superclass runs here, so the returned Boolean has no further effect.
         */
        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            super.onPostExecute(success);
        }
    }

    private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
        @Override
        protected @NonNull Boolean doInBackground(@NonNull UserDataResponse... userDataResponses) {

            UserDataResponse userDataResponse = userDataResponses[0];

            // FAILED, NOT_SUPPORTED and a null response all end at the error log and return false.
            if (userDataResponse != null) {

                switch (userDataResponse.getRequestStatus()) {

                    case SUCCESSFUL:

                        UserData userData = userDataResponse.getUserData();
                        // The user id is stored before returning true, and the purchase-updates
                        // task needs it to match incoming responses.
                        bfgPurchase.sharedInstance().setCurrentUser(userData.getUserId());
                        bfgPurchase.sharedInstance().setCurrentUserMarketplace(userData.getMarketplace());
                        return true;

                    case FAILED:
                    case NOT_SUPPORTED:
                        break;
                }
            }

            bfgLog.e(TAG, "onGetUserIdResponse: Unable to get user ID.");

            return false;
        }

        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            super.onPostExecute(success);

            // onPostExecute runs after doInBackground, so the reset sync starts only once the user
            // id is already stored.
            if(success){
                initiatePurchaseUpdatesRequest(true);
            }
        }
    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        @Override
        protected @NonNull Boolean doInBackground(@NonNull PurchaseUpdatesResponse... purchaseUpdatesResponses) {

            boolean failed = false;

            PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];
            String currentLoggedInAmazonUser = bfgPurchase.sharedInstance().getCurrentUser();

            // A null response or null user data returns false before bfgPurchaseAmazon or the
            // tracking set is touched.
            if (!bfgAssert.isNotNull(purchaseUpdatesResponse, "Unable to load purchase updates. Null param received.") || !bfgAssert.isNotNull(purchaseUpdatesResponse.getUserData(), "Unable to load purchase updates. Null user data received.")) {
                bfgLog.d(TAG, "No user currently logged into the Amazon client.");
                return failed;
            }

            String purchaseUserId = purchaseUpdatesResponse.getUserData().getUserId();

            // A response for a user other than the current one is ignored entirely: no forwarding,
            // no fulfillment and no further batch. For example, current user A and a response for
            // user B returns false.
            if (!purchaseUserId.equals(currentLoggedInAmazonUser))
                return failed;

            // The id of the answered request is dropped from mUnfilteredPurchaseUpdateRequests if
            // it is there.
            String originalRequestId = purchaseUpdatesResponse.getRequestId().toString();
            if (mUnfilteredPurchaseUpdateRequests.contains(originalRequestId)) {
                mUnfilteredPurchaseUpdateRequests.remove(originalRequestId);
            }

            ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(purchaseUpdatesResponse);

            // Only SUCCESSFUL fulfills receipts and returns true; NOT_SUPPORTED and FAILED return
            // false after bfgPurchaseAmazon has already received the response.
            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:

                    //Notify fulfillment for each entitled or consumable receipt.

                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        // ENTITLED and CONSUMABLE receipts are reported FULFILLED; SUBSCRIPTION
                        // receipts get no fulfillment call.
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                break;

                            case CONSUMABLE:
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                break;

                            case SUBSCRIPTION:
                                break;
                        }

                        printReceipt(receipt);
                    }

                    /**
                     * Request the next batch while more receipts remain.
                     */
                    if (purchaseUpdatesResponse.hasMore()) {
                        // The follow-up response re-enters this task, so batches chain until
                        // hasMore is false, and then the last-batch callback runs once. For
                        // example, three batches give two follow-up requests and then
                        // onPurchaseUpdatesLastBatchProcessed.
                        initiatePurchaseUpdatesRequest(false);
                    } else {
                        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
                    }
                    // True is returned even when another batch is still pending.
                    return true;

                case NOT_SUPPORTED:
                    break;

                case FAILED:
                    break;
            }

            return failed;
        }

        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            super.onPostExecute(success);
        }
    }
}
