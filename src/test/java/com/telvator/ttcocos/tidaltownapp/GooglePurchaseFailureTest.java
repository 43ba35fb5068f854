/*
 * Covers two failed Play purchases: one where the player leaves the purchase screen unpaid, and
 * one Play refuses because the product is already owned. Each ends with a BuyItemCallback carrying
 * an empty middle value and false, plus the same failure dialog. The game is never asked to
 * validate either purchase.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseFailureTest
{
    private static final String LARGE = "com.telvator.tidaltown.gems_large";

    @Test
    public void anUnpaidOrRefusedPurchaseShowsTheFailureDialogAndTellsTheGame() throws Exception
    {
        // Prices are in micros: 990000 is 0.99 × 1,000,000 and matches "$0.99".
        InAppBillingService.setProductDetails(GEMS, "$0.99", 990000, "USD", "Gems", "A few gems");
        InAppBillingService.setProductDetails(LARGE, "$9.99", 9990000, "USD", "Many gems", "Many gems");
        AppActivity activity = GooglePurchaseTest.launchOnPlay();

        // The user leaves Play's purchase screen without paying.
        PurchaseController.getInstance().buy(GEMS);
        // setPaid was not called, so the result handed back is an unpaid one.
        GooglePurchaseTest.answerPurchaseScreen(activity);
        TestApp.runUntil(() -> !GooglePurchaseTest.calls("BuyItemCallback").isEmpty());

        // Play refuses to sell a product the user already owns.
        InAppBillingService.setOwned(LARGE, true);
        // No purchase screen is answered for this buy; the refusal alone produces the second
        // callback.
        PurchaseController.getInstance().buy(LARGE);
        TestApp.runUntil(() -> GooglePurchaseTest.calls("BuyItemCallback").size() == 2);

        // The callbacks come in the order of the buys.
        assertEquals(Arrays.asList("BuyItemCallback[" + GEMS + ", , false]", "BuyItemCallback[" + LARGE + ", , false]"),
                GooglePurchaseTest.calls("BuyItemCallback"));
        assertEquals(Arrays.asList("The purchase could not be completed.", "The purchase could not be completed."),
                GooglePurchaseTest.dialogMessages());
        assertTrue(GooglePurchaseTest.calls("ValidateGooglePurchaseCallback").isEmpty());
    }
}
