package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the store inventories share: product details and owned purchases, each keyed by SKU. The
 * tables are Hashtables because store callbacks fill them on background threads while the game
 * reads them.
 */
public abstract class bfgInventory<T extends Purchase> implements PublicInventory
{
    protected final Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
    protected final Hashtable<String, T> mPurchaseMap = new Hashtable<String, T>();

    public boolean hasDetails(@NonNull String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Details are keyed by their own SKU; details for a known SKU replace the old ones.
     */
    public void addSkuDetails(@NonNull SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    /**
     * One purchase per SKU: a new purchase of a SKU replaces the one held.
     */
    public void addPurchase(@NonNull T purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Drops every purchase and keeps the product details.
     */
    public void eraseAllPurchases()
    {
        mPurchaseMap.clear();
    }

    @NonNull
    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
