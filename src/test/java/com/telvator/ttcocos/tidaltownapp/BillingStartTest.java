/*
 * Checks when callbacks given to runOnBillingInitialized run. They wait through failed billing
 * starts, run once a start succeeds, run at once after billing has started, and do not run again
 * on a later start. The debug store's failure flag picks each start's outcome.
 */
package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingStartTest
{
    /**
     * Counts the engine's recorded billing start logs for one outcome, "failed" or "succeeded".
     */
    private static int starts(String outcome)
    {
        return GooglePurchaseTest.calls("WriteLog[notification_billing_init_" + outcome + "]").size();
    }

    @Test
    public void theGamesCallbacksRunOnceBillingHasStartedAndWaitWhileItFails() throws Exception
    {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Launches on the debug store with its billing start set to fail, so the first start logs
        // a failure.
        DebugStoreTest.launchOnDebugStore("debug_store_billing_init_fails", true);
        TestApp.runUntil(() -> NativeEngine.calls.contains("WriteLog[notification_billing_init_failed]"));
        PurchaseController purchases = PurchaseController.getInstance();
        purchases.runOnBillingInitialized(() -> ran.add("queued"));
        // A second start, which still fails, brings the failure count to 2.
        purchases.startUsingService();
        TestApp.runUntil(() -> starts("failed") == 2);
        assertEquals("a failed start keeps it queued", 0, ran.size());

        // Clearing the flag lets the next start succeed, which runs the callback queued above.
        bfgSettings.set("debug_store_billing_init_fails", false);
        purchases.startUsingService();
        TestApp.runUntil(() -> PurchaseController.isServicesStarted());
        // Billing has already started, so this one runs straight away instead of being queued.
        purchases.runOnBillingInitialized(() -> ran.add("at once"));
        assertEquals(List.of("queued", "at once"), ran);

        // A third start succeeds again, for a second success, and must replay neither callback.
        purchases.startUsingService();
        TestApp.runUntil(() -> starts("succeeded") == 2);
        assertEquals("each runs once", List.of("queued", "at once"), ran);
    }
}
