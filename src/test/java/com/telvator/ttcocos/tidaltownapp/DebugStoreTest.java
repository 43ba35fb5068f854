/*
 * Drives the purchase flow against the debug store, whose catalog and owned SKUs come from
 * settings built by launchOnDebugStore. The test follows one sequence. Product info loads, the
 * owned medium gems are consumed and a restore completes. Buying the small gems then succeeds and
 * leaves no owned SKU. Re-owning the medium gems and restoring both SKUs finally restores only the
 * medium one. GooglePurchaseTest.Posted records notifications as name:object strings in posting
 * order, which is why completion reads as ":null".
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DebugStoreTest
{
    /**
     * SKU of the second catalog product, the only one listed as already owned at launch.
     */
    static final String MEDIUM = "com.telvator.tidaltown.gems_medium";

    /** Starts the app on the debug store, whose catalog holds the small and medium gems and which owns the medium ones. */
    static void launchOnDebugStore(Object... settings) throws Exception
    {
        Vector<Hashtable<String, Object>> catalog = new Vector<>();
        // Both products share the same price, currency and text; only the sku differs.
        for (String sku : new String[] {GEMS, MEDIUM})
        {
            Hashtable<String, Object> product = new Hashtable<>();
            product.put("sku", sku);
            product.put("price", "$0.99");
            product.put("price_micros", 990000L);
            product.put("currency", "USD");
            product.put("title", "Gems");
            product.put("description", "A few gems");
            catalog.add(product);
        }
        // Copies the caller's settings and leaves four slots after them for the catalog and
        // owned-SKU name/value pairs, so the caller's settings come first in the array.
        Object[] all = Arrays.copyOf(settings, settings.length + 4);
        all[settings.length] = "debug_store_products";
        all[settings.length + 1] = catalog;
        all[settings.length + 2] = "debug_store_purchased_skus";
        all[settings.length + 3] = new Vector<>(Arrays.asList(MEDIUM));
        GooglePurchaseTest.launch("debug", all);
    }

    @Test
    public void productInformationPurchaseConsumeAndRestoreComeFromTheDebugStore() throws Exception
    {
        GooglePurchaseTest.Posted posted = GooglePurchaseTest.Posted.of("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED",
                "NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_COMPLETED");
        launchOnDebugStore();
        // Product information makes the game consume what it owns, then restore.
        TestApp.runUntil(() -> NativeEngine.calls.contains("UpdatePrices[]") && posted.has("NOTIFICATION_RESTORE_COMPLETED:null"));
        assertEquals("$0.99", PurchaseController.getInstance().getProductInfo(GEMS).get("price"));
        assertTrue(posted.has("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED:" + MEDIUM));

        PurchaseController.getInstance().buy(GEMS);
        TestApp.runUntil(() -> posted.has("NOTIFICATION_PURCHASE_SUCCEEDED:" + GEMS));
        assertTrue("bought and consumed", bfgSettings.getStringVector("debug_store_purchased_skus", null).isEmpty());

        bfgSettings.set("debug_store_purchased_skus", new Vector<>(Arrays.asList(MEDIUM)));
        bfgPurchase.sharedInstance().restorePurchase(Arrays.asList(GEMS, MEDIUM));
        // Three notifications were posted before this restore (consumption, restore completed and
        // purchase succeeded), so a size of five means the restore added exactly two, which
        // subList(3, 5) reads.
        TestApp.runUntil(() -> posted.list.size() == 5);
        assertEquals(Arrays.asList("NOTIFICATION_RESTORE_SUCCEEDED:" + MEDIUM, "NOTIFICATION_RESTORE_COMPLETED:null"), posted.list.subList(3, 5));
        assertTrue(GooglePurchaseTest.dialogMessages().isEmpty());
    }
}
