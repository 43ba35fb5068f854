/*
 * Checks that after billing setup has failed, every restore request for the gems product is
 * answered with its own restore-failed notice rather than being ignored after the first. The app's
 * billing bind is routed to a service whose purchase listing always fails. The app is launched
 * against Google Play and the test waits for the initialization failure. Restore is then asked for
 * twice, and the failure notices are counted.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleRestoreFailureTest
{
    @Test
    public void aRestoreThatFailsBeforeAnyInventoryCanBeAskedForAgain() throws Exception
    {
        // Only the two named notifications are recorded. Going by the strings checked below, each
        // entry reads as the name, a colon, then the payload.
        GooglePurchaseTest.Posted posted = GooglePurchaseTest.Posted.of("NOTIFICATION_BILLING_INITIALIZE_FAILED", "NOTIFICATION_RESTORE_FAILED");
        // Play cannot list the user's purchases, so no inventory query succeeds.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric resolves the Play billing bind intent to this service instance, so the app's
        // billing client talks to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app) {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    {
                        Bundle answer = new Bundle();
                        // The answer carries only response code 6 and no purchase list, so no
                        // inventory query can succeed.
                        answer.putInt("RESPONSE_CODE", 6);
                        return answer;
                    }
                });
        GooglePurchaseTest.launch("google", "android_store_key", InAppBillingService.publicKey());
        // Billing setup fails with a null payload before any restore is requested.
        TestApp.runUntil(() -> posted.has("NOTIFICATION_BILLING_INITIALIZE_FAILED:null"));

        String failed = "NOTIFICATION_RESTORE_FAILED:[" + GEMS + "]";
        bfgPurchase.sharedInstance().restorePurchase(GEMS);
        TestApp.runUntil(() -> posted.has(failed));
        bfgPurchase.sharedInstance().restorePurchase(GEMS);
        // The two indexes differ only once a second matching notice exists, so this waits until
        // the second request has been answered.
        TestApp.runUntil(() -> posted.list.lastIndexOf(failed) != posted.list.indexOf(failed));

        // Exactly two notices, one per request, means neither request was dropped or answered
        // twice.
        assertEquals(2, posted.list.stream().filter(failed::equals).count());
    }
}
