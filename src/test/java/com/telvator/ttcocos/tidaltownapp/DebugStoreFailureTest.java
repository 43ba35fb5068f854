/*
 * Runs the debug store with its restore and purchase-completion failure switches on, then checks
 * the dialogs and the game callback that each failure produces. Dialog messages are collected in
 * the order they appear. The third message is raised only after the product-info failure switch is
 * set at run time, so it is read at index 2.
 */
package com.telvator.ttcocos.tidaltownapp;

import static com.telvator.ttcocos.tidaltownapp.GooglePurchaseTest.GEMS;
import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DebugStoreFailureTest
{
    @Test
    public void aFailingRestorePurchaseOrProductInformationShowsItsDialogAndAFailedPurchaseTellsTheGame() throws Exception
    {
        // The arguments are alternating setting name and value pairs, which launchOnDebugStore
        // places ahead of its own catalog entries.
        DebugStoreTest.launchOnDebugStore("debug_store_restore_purchase_fails", true, "debug_store_complete_purchase_fails", true);
        TestApp.runUntil(() -> NativeEngine.calls.contains("UpdatePrices[]") && !GooglePurchaseTest.dialogMessages().isEmpty());

        PurchaseController.getInstance().buy(GEMS);
        TestApp.runUntil(() -> !GooglePurchaseTest.calls("BuyItemCallback").isEmpty());

        // The failed purchase reaches the game as the SKU, an empty middle argument and false.
        assertEquals(Collections.singletonList("BuyItemCallback[" + GEMS + ", , false]"), GooglePurchaseTest.calls("BuyItemCallback"));
        assertEquals(Arrays.asList("Your purchases could not be restored.", "The purchase could not be completed."), GooglePurchaseTest.dialogMessages());

        bfgSettings.set("debug_store_acquire_product_info_fails", true);
        PurchaseController.getInstance().updateProductInfo();
        TestApp.runUntil(() -> GooglePurchaseTest.dialogMessages().size() == 3);
        assertEquals("The product information could not be loaded.", GooglePurchaseTest.dialogMessages().get(2));
    }
}
