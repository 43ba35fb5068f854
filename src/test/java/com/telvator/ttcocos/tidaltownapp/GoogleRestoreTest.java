/*
 * Starts the app on Google Play with the gems product already owned. It checks that the startup
 * restore completes, consumes that purchase and sends exactly one validation call for it.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleRestoreTest
{
    @Test
    public void aPurchaseOwnedAtStartIsRestoredConsumedAndSentToValidationOnce() throws Exception
    {
        GooglePurchaseTest.Posted posted = GooglePurchaseTest.Posted.of("NOTIFICATION_RESTORE_COMPLETED");
        InAppBillingService.setProductDetails(GEMS, "$0.99", 990000, "USD", "Gems", "A few gems");
        InAppBillingService.setOwned(GEMS, true);
        GooglePurchaseTest.launchOnPlay();
        // The product stops being owned only once it is consumed, so both conditions must hold
        // before the count is checked.
        TestApp.runUntil(() -> posted.has("NOTIFICATION_RESTORE_COMPLETED:null") && !GooglePurchaseTest.owned(GEMS));

        assertEquals(1, GooglePurchaseTest.calls("ValidateGooglePurchaseCallback[" + GEMS).size());
    }
}
