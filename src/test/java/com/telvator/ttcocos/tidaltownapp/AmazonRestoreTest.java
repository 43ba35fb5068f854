/*
 * Checks restores on the Amazon build. The same owned entitlement, answered in two successive
 * updates answers, is reported restored both times but sent to validation once. A failed updates
 * answer then shows an error dialog.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.AmazonPurchaseTest.LARGE;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

// See AmazonPurchaseTest.
@Config(instrumentedPackages = "com.amazon")
@RunWith(RobolectricTestRunner.class)
public class AmazonRestoreTest
{
    @Test
    public void ownedProductsAreRestoredAndEachReceiptIsSentToValidationOnce() throws Exception
    {
        // Collects the two restore notifications; the asserts read each entry as the name, a
        // colon, then the sku or null.
        GooglePurchaseTest.Posted posted = GooglePurchaseTest.Posted.of("NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_COMPLETED");
        PurchasingListener appstore = AmazonPurchaseTest.launchOnAmazon();
        Receipt owned = AmazonPurchaseTest.receipt("receipt-2", LARGE, ProductType.ENTITLED, null);

        // The restore of the game's ids that product information starts, and a later one.
        for (int restore = 1; restore <= 2; restore++)
        {
            AmazonPurchaseTest.answerUpdates(appstore, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned);
            // Copied to an effectively final local so the lambda can wait for this pass's
            // completion count, 1 and then 2.
            int count = restore;
            TestApp.runUntil(() -> Collections.frequency(posted.list, "NOTIFICATION_RESTORE_COMPLETED:null") == count);
        }
        // Two successes for receipt-2, yet only one validation call: the repeated receipt is not
        // sent again.
        assertEquals(2, Collections.frequency(posted.list, "NOTIFICATION_RESTORE_SUCCEEDED:" + LARGE));
        assertEquals(Collections.singletonList("ValidateAmazonPurchaseCallback[" + LARGE + ", com.telvator.tidaltowngooglef2p, receipt-2, amzn1.account.user1]"),
                GooglePurchaseTest.calls("ValidateAmazonPurchaseCallback"));

        // A FAILED answer with no receipts ends this restore with the error dialog instead of a
        // completion.
        AmazonPurchaseTest.answerUpdates(appstore, PurchaseUpdatesResponse.RequestStatus.FAILED);
        TestApp.runUntil(() -> !GooglePurchaseTest.dialogMessages().isEmpty());
        assertEquals(Collections.singletonList("Your purchases could not be restored."), GooglePurchaseTest.dialogMessages());
    }
}
