package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the store's product JSON (keys productId, price,
 * price_amount_micros, price_currency_code, title, description). Keys a store leaves out read as
 * "": Amazon product data has no micros or currency.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;
    private final String mPriceMicros;
    private final String mCurrencyCode;
    private final String mTitle;
    private final String mDescription;

    /**
     * itemType is the store's product type; the listing fields are read alike for every type.
     */
    public SkuDetails(@NonNull String itemType, @NonNull String json) throws JSONException
    {
        JSONObject details = new JSONObject(json);
        mSku = details.optString("productId");
        mPrice = details.optString("price");
        mPriceMicros = details.optString("price_amount_micros");
        mCurrencyCode = details.optString("price_currency_code");
        mTitle = details.optString("title");
        mDescription = details.optString("description");
    }

    @NonNull
    public String getSku() { return mSku; }

    @NonNull
    public String getPrice() { return mPrice; }

    @NonNull
    public String getPriceMicros() { return mPriceMicros; }

    @NonNull
    public String getCurrencyCode() { return mCurrencyCode; }

    @NonNull
    public String getTitle() { return mTitle; }

    @NonNull
    public String getDescription() { return mDescription; }
}
