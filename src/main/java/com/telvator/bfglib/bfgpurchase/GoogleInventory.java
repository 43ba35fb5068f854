package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Google Play inventory: the SKU details and owned purchases that IabHelper read from the billing
 * service. The key set and SKU list are copies, so callers may change the inventory while they
 * iterate over them.
 */
public class GoogleInventory extends bfgInventory<GooglePurchase>
{
    @NonNull
    public Set<String> getSkuDetailsKeySet()
    {
        return new HashSet<String>(mSkuMap.keySet());
    }

    @Nullable
    public SkuDetails getSkuDetails(@NonNull String sku)
    {
        return mSkuMap.get(sku);
    }

    @NonNull
    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Null when the SKU is not owned.
     */
    @Nullable
    public GooglePurchase getPurchase(@NonNull String sku)
    {
        return mPurchaseMap.get(sku);
    }
}
