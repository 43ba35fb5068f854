/*
 * Drives the game's Amazon build through a purchase by answering, in place of the Appstore, the
 * calls its SDK's listener receives. launchOnAmazon sets the market and launches the app. It then
 * feeds successful user data and product data answers and waits until the engine's prices update.
 * AmazonRestoreTest reuses it, along with receipt and answerUpdates. The test restores with no
 * receipts, then buys the small gems and answers the pending request under the id read from the
 * purchase object's private table. It checks the validation call, then sends a cancelled receipt
 * to see the revoke reported.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseAmazon;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

// The Appstore SDK's classes carry no stack map frames, which the JVM's verifier asks for;
// Robolectric's instrumentation writes them.
@Config(instrumentedPackages = "com.amazon")
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
    /**
     * The large gems' sku, offered below as an entitlement rather than a consumable;
     * AmazonRestoreTest imports it too.
     */
    static final String LARGE = "com.telvator.tidaltown.gems_large";

    /**
     * The one Appstore user every answer carries; its id reappears at the end of the expected
     * validation calls.
     */
    static UserData user()
    {
        return new UserDataBuilder().setUserId("amzn1.account.user1").setMarketplace("US").build();
    }

    /**
     * Builds a receipt bought now. A null cancelled date leaves the purchase standing, while a
     * date marks it cancelled, which the last updates answer in the test relies on.
     */
    static Receipt receipt(String receiptId, String sku, ProductType type, Date cancelled)
    {
        return new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(type).setPurchaseDate(new Date()).setCancelDate(cancelled).build();
    }

    /**
     * Starts the game's Amazon build; the Appstore answers the user data and the product data of
     * the game's small and large gems. Returns the listener the Appstore SDK answers.
     */
    static PurchasingListener launchOnAmazon() throws Exception
    {
        // Assigned before the launch call so that the start below runs with the Amazon market
        // already in place.
        NativeEngine.market = "amazonProd";
        GooglePurchaseTest.launch("amazon");
        // The listener the SDK's purchasing manager hands the Appstore's answers to.
        PurchasingListener appstore = com.amazon.device.iap.internal.d.e().a();
        appstore.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build());
        // Both gems are answered as available, with an empty unavailable set; GEMS is shared with
        // GooglePurchaseTest.
        Map<String, Product> products = new HashMap<>();
        products.put(GEMS, new ProductBuilder().setSku(GEMS).setProductType(ProductType.CONSUMABLE).setPrice("$0.99")
                .setTitle("Gems").setDescription("A few gems").setSmallIconUrl("").build());
        products.put(LARGE, new ProductBuilder().setSku(LARGE).setProductType(ProductType.ENTITLED).setPrice("$9.99")
                .setTitle("Many gems").setDescription("Many gems").setSmallIconUrl("").build());
        appstore.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products).setUnavailableSkus(Collections.emptySet()).build());
        // Waits for the engine's recorded UpdatePrices call, the sign that the product answer has
        // reached the game, before callers send further answers.
        TestApp.runUntil(() -> NativeEngine.calls.contains("UpdatePrices[]"));
        return appstore;
    }

    /** The Appstore's answer to a purchase updates request. */
    static void answerUpdates(PurchasingListener appstore, PurchaseUpdatesResponse.RequestStatus status, Receipt... receipts)
    {
        // Each call carries a fresh request id and hasMore false, so the app gets one complete
        // page of receipts; with no receipts it is an empty restore.
        appstore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(user()).setReceipts(Arrays.asList(receipts)).setHasMore(false).build());
    }

    @Test
    public void aPurchaseIsSentToValidationWithTheReceiptAndTheAppstoreUserAndARevokeIsShown() throws Exception
    {
        PurchasingListener appstore = launchOnAmazon();
        // Checked once the Amazon build has started; the rn parameter comes out empty here.
        assertEquals("https://www.gamestudio.example/en/help/index.html?rn=&style=mobile",
                ((bfgPurchaseInternal) bfgPurchase.sharedInstance()).getSupportURL());
        // An empty successful updates answer completes the restore, which the engine logs before
        // the purchase begins.
        answerUpdates(appstore, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL);
        TestApp.runUntil(() -> NativeEngine.calls.contains("WriteLog[notification_restore_completed]"));

        // buy stores the sku's request id in the purchase object's active table; the wait gives
        // the id the answer must carry to be matched.
        PurchaseController.getInstance().buy(GEMS);
        TestApp.runUntil(() -> pendingRequest(GEMS) != null);
        // A consumable receipt with no cancel date stands for a normal, completed purchase.
        appstore.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(RequestId.fromString(pendingRequest(GEMS)))
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user()).setReceipt(receipt("receipt-1", GEMS, ProductType.CONSUMABLE, null)).build());
        TestApp.runUntil(() -> !GooglePurchaseTest.calls("ValidateAmazonPurchaseCallback").isEmpty());
        // Validation gets the sku, the package name, the receipt id and the Appstore user id, and
        // is called exactly once.
        assertEquals(Collections.singletonList("ValidateAmazonPurchaseCallback[" + GEMS + ", com.telvator.tidaltowngooglef2p, receipt-1, amzn1.account.user1]"),
                GooglePurchaseTest.calls("ValidateAmazonPurchaseCallback"));

        // A receipt with a cancel date inside an updates answer is handled as a revoke: the engine
        // logs it and a dialog tells the player.
        answerUpdates(appstore, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipt("receipt-2", LARGE, ProductType.ENTITLED, new Date()));
        TestApp.runUntil(() -> !GooglePurchaseTest.dialogMessages().isEmpty());
        assertTrue(NativeEngine.calls.contains("WriteLog[notification_purchase_revoked]"));
        assertEquals(Collections.singletonList("A purchase has been revoked."), GooglePurchaseTest.dialogMessages());
    }

    /** The request id of the purchase of sku that the app is waiting on the Appstore for. */
    @SuppressWarnings("unchecked")
    private static String pendingRequest(String sku)
    {
        // Reads bfgPurchaseAmazon's private mActivePurchases table by reflection from the shared
        // purchase instance, which must be the Amazon one here; the result is null until buy has
        // stored the sku.
        try
        {
            Field purchases = bfgPurchaseAmazon.class.getDeclaredField("mActivePurchases");
            purchases.setAccessible(true);
            return ((Hashtable<String, String>) purchases.get(bfgPurchase.sharedInstance())).get(sku);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing or inaccessible field fails the test outright instead of returning null,
            // which the callers' wait would read as not yet.
            throw new AssertionError(e);
        }
    }
}
