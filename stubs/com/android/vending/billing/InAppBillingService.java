/*
 * Stand-in for the Play Store app's in-app billing service (what answers the bind intent
 * "com.android.vending.billing.InAppBillingService.BIND" of package "com.android.vending"): its
 * product catalogue, the user's owned products and its purchase screen, all in memory.
 *
 * It answers unpaid: the catalogue is empty, nothing is owned and a purchase screen ends with the
 * user cancelling, unless a test's own call sets up products (setProductDetails), owned products
 * (setOwned) or a user who pays (setPaid). It signs purchase data with its own RSA key, as Play
 * does with the developer's key; publicKey() is the public half an app is configured with
 * (setting "android_store_key").
 *
 * The purchase screen is not shown: getBuyIntent settles the user's answer at once, and
 * lastBuyResultCode()/lastBuyResult() are what the screen hands back to the app's
 * onActivityResult. A JVM test binds the service with Robolectric, e.g.
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component,
 * new InAppBillingService(application)).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int MAX_SKU_DETAILS_IDS = 20;

    private static final KeyPair sKeys = newKeyPair();
    /** sku -> product JSON, as getSkuDetails lists it */
    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<String, JSONObject>();
    /** sku -> purchase JSON without packageName, which each answer adds */
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();
    private static final Set<String> sPaid = new HashSet<String>();
    private static int sOrderCount = 0;
    private static int sLastBuyResultCode = Activity.RESULT_CANCELED;
    private static Intent sLastBuyResult = null;

    private final Context mContext;

    /** context makes the purchase screen's PendingIntent. */
    public InAppBillingService(Context context)
    {
        mContext = context;
    }

    // ---- what a test sets ----

    /** Puts a product into the catalogue, as set up in the Play console. */
    public static synchronized void setProductDetails(String sku, String price, long priceMicros, String currencyCode,
                                                      String title, String description)
    {
        sProducts.put(sku, json("productId", sku, "type", ITEM_TYPE_INAPP, "price", price, "price_amount_micros", priceMicros,
                "price_currency_code", currencyCode, "title", title, "description", description));
    }

    /** Makes the user own sku (a purchase not yet consumed) or not. */
    public static synchronized void setOwned(String sku, boolean owned)
    {
        if (owned)
            sOwned.put(sku, newPurchase(sku, ""));
        else
            sOwned.remove(sku);
    }

    /** Whether the user pays on the purchase screen of sku; a user who does not pay cancels. */
    public static synchronized void setPaid(String sku, boolean paid)
    {
        if (paid)
            sPaid.add(sku);
        else
            sPaid.remove(sku);
    }

    /** Base64 of the X.509 public key that verifies this service's signatures. */
    public static String publicKey()
    {
        return Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Activity result code of the last purchase screen: RESULT_OK when paid, else RESULT_CANCELED. */
    public static synchronized int lastBuyResultCode()
    {
        return sLastBuyResultCode;
    }

    /** Result data of the last purchase screen (null before any): response code, and the signed purchase when paid. */
    public static synchronized Intent lastBuyResult()
    {
        return sLastBuyResult;
    }

    /** Back to unpaid: no products, nothing owned, nobody pays. */
    public static synchronized void reset()
    {
        sProducts.clear();
        sOwned.clear();
        sPaid.clear();
        sLastBuyResultCode = Activity.RESULT_CANCELED;
        sLastBuyResult = null;
    }

    // ---- the service ----

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        synchronized (InAppBillingService.class)
        {
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null || ids.size() > MAX_SKU_DETAILS_IDS)
                return response(RESULT_DEVELOPER_ERROR);

            ArrayList<String> details = new ArrayList<String>();
            for (String id : ids)
            {
                if (sProducts.containsKey(id))
                    details.add(sProducts.get(id).toString());
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        synchronized (InAppBillingService.class)
        {
            if (!ITEM_TYPE_INAPP.equals(type))
                return response(RESULT_BILLING_UNAVAILABLE);
            if (!sProducts.containsKey(sku))
                return response(RESULT_ITEM_UNAVAILABLE);
            if (sOwned.containsKey(sku))
                return response(RESULT_ITEM_ALREADY_OWNED);

            if (sPaid.contains(sku))
            {
                JSONObject purchase = newPurchase(sku, developerPayload == null ? "" : developerPayload);
                sOwned.put(sku, purchase);
                String data = purchaseData(purchase, packageName);
                sLastBuyResultCode = Activity.RESULT_OK;
                sLastBuyResult = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
            }
            else
            {
                sLastBuyResultCode = Activity.RESULT_CANCELED;
                sLastBuyResult = new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            }

            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            Bundle answer = response(RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /** All owned in-app products on one page, so no continuation token. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        synchronized (InAppBillingService.class)
        {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> dataList = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (ITEM_TYPE_INAPP.equals(type))
            {
                for (Map.Entry<String, JSONObject> owned : sOwned.entrySet())
                {
                    String data = purchaseData(owned.getValue(), packageName);
                    skus.add(owned.getKey());
                    dataList.add(data);
                    signatures.add(sign(data));
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        synchronized (InAppBillingService.class)
        {
            for (Map.Entry<String, JSONObject> owned : sOwned.entrySet())
            {
                if (owned.getValue().optString("purchaseToken").equals(purchaseToken))
                {
                    sOwned.remove(owned.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    // ---- helpers ----

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject newPurchase(String sku, String developerPayload)
    {
        sOrderCount++;
        return json("orderId", "GPA.0000-0000-" + sOrderCount, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", UUID.randomUUID().toString());
    }

    private static String purchaseData(JSONObject purchase, String packageName)
    {
        try
        {
            return new JSONObject(purchase.toString()).put("packageName", packageName).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object of key, value, key, value ... */
    private static JSONObject json(Object... keysAndValues)
    {
        try
        {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return object;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data)
    {
        try
        {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(sKeys.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException | java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeyPair()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
