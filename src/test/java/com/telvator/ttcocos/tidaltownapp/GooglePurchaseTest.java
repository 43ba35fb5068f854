package com.telvator.ttcocos.tidaltownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest
{
    static final String GEMS = "com.telvator.tidaltown.gems_small";

    /** Records the names and objects of the notifications it observes. */
    public static class Posted
    {
        /**
         * Copy-on-write so waiting loops can read while notifications add entries.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        /**
         * Registers one observer for all the names given, by the method name "posted", so that
         * method must keep its name.
         */
        static Posted of(String... names)
        {
            Posted posted = new Posted();
            for (String name : names)
                NSNotificationCenter.defaultCenter().addObserver(posted, "posted", name, null);
            return posted;
        }

        public void posted(NSNotification notification)
        {
            // Entries read "name:object", e.g. "NOTIFICATION_PURCHASE_SUCCEEDED:" followed by the
            // sku, which the test looks for.
            list.add(notification.getName() + ":" + notification.getObject());
        }

        boolean has(String entry)
        {
            return list.contains(entry);
        }
    }

    /**
     * Starts AppActivity on store with the settings given (key, value, ...), the startup settings
     * answered and every other server request answered 404.
     */
    static AppActivity launch(String store, Object... settings) throws Exception
    {
        // Settings come in key/value pairs at even/odd positions, so launch("google",
        // "android_store_key", k) stores app_store=google and android_store_key=k. An odd count
        // throws, and a null store is rejected by Hashtable.
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("app_store", store);
        for (int i = 0; i < settings.length; i += 2)
            table.put((String) settings[i], settings[i + 1]);
        // The only rule has an empty pattern and a 404 status, answering every request other than
        // the startup settings.
        return TestApp.launch(null, table, TestApp.STARTUP_SETTINGS, "{\"request\":{\"urlPattern\":\"\"},\"response\":{\"status\":404}}").get();
    }

    /**
     * Starts AppActivity on Google Play, with the billing stand-in bound and its key set, and runs
     * it until the prices are updated and the restore that product information starts is done.
     */
    static AppActivity launchOnPlay() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(app));
        AppActivity activity = launch("google", "android_store_key", InAppBillingService.publicKey());
        // Waits for both the price update and the restore-completed log before any purchase
        // starts.
        TestApp.runUntil(() -> NativeEngine.calls.contains("UpdatePrices[]") && NativeEngine.calls.contains("WriteLog[notification_restore_completed]"));
        return activity;
    }

    /** Answers Play's purchase screen opened by the app with what the user did there. */
    static void answerPurchaseScreen(AppActivity activity) throws Exception
    {
        TestApp.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, InAppBillingService.lastBuyResultCode(), InAppBillingService.lastBuyResult());
    }

    /** The calls into the engine whose text starts with prefix. */
    static List<String> calls(String prefix)
    {
        List<String> calls = new ArrayList<>();
        // Iterates over a copy because NativeEngine.calls may grow meanwhile; the calls keep their
        // order.
        for (String call : new ArrayList<>(NativeEngine.calls))
            if (call.startsWith(prefix))
                calls.add(call);
        return calls;
    }

    static List<CharSequence> dialogMessages()
    {
        List<CharSequence> messages = new ArrayList<>();
        // Only AlertDialog messages are collected, in the order shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog)
                messages.add(shadowOf((AlertDialog) dialog).getMessage());
        return messages;
    }

    static boolean owned(String sku)
    {
        Application app = RuntimeEnvironment.getApplication();
        return new InAppBillingService(app).getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
    }

    @Test
    public void aPaidPurchaseIsConsumedAndSentToValidationOnce() throws Exception
    {
        Posted posted = Posted.of("NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT");
        InAppBillingService.setProductDetails(GEMS, "$0.99", 990000, "USD", "Gems", "A few gems");
        AppActivity activity = launchOnPlay();
        Hashtable<String, Object> info = PurchaseController.getInstance().getProductInfo(GEMS);
        assertEquals("$0.99", info.get("price"));
        assertEquals("Gems", info.get("title"));
        assertEquals("USD", info.get("currency"));
        assertEquals("https://www.gamestudio.en.example/help/index.html?rn=&style=mobile",
                ((bfgPurchaseInternal) bfgPurchase.sharedInstance()).getSupportURL());

        // Marks the next purchase of GEMS as paid, so the purchase screen's result reports a
        // payment.
        InAppBillingService.setPaid(GEMS, true);
        PurchaseController.getInstance().buy(GEMS);
        answerPurchaseScreen(activity);
        // The test waits for both the validation call and the consumption, since either could
        // finish last.
        TestApp.runUntil(() -> !calls("ValidateGooglePurchaseCallback").isEmpty() && !owned(GEMS));

        Intent paid = InAppBillingService.lastBuyResult();
        // The purchase data goes to the game base64-encoded, while the signature goes as it is.
        assertEquals(Collections.singletonList("ValidateGooglePurchaseCallback[" + GEMS + ", com.telvator.tidaltowngooglef2p, "
                + NativeEngine.toBase64(paid.getStringExtra("INAPP_PURCHASE_DATA")) + ", " + paid.getStringExtra("INAPP_DATA_SIGNATURE") + "]"),
                calls("ValidateGooglePurchaseCallback"));
        assertTrue(posted.has("NOTIFICATION_PURCHASE_SUCCEEDED:" + GEMS));
        // The receipt notification's object prints as a PurchaseInfo, so only that part of its
        // text is matched.
        assertTrue(posted.list.toString().contains("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT:PurchaseInfo"));
        // A successful purchase shows no dialog.
        assertTrue(dialogMessages().isEmpty());
    }
}
