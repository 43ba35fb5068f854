package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import com.amazon.device.iap.model.ProductType;

/**
 * Amazon inventory: product details from product-data responses and the purchases of the current
 * Appstore user. Amazon has no consume call, so consuming is erasing the purchase here.
 */
public class AmazonInventory extends bfgInventory<AmazonPurchase>
{
    public void erasePurchase(@NonNull String sku)
    {
        mPurchaseMap.remove(sku);
    }

    /**
     * Erases the purchase of sku only if it is a consumable; returns whether it did. Check and
     * removal are one step, so one purchase cannot be consumed twice.
     */
    public boolean eraseConsumablePurchase(@NonNull String sku)
    {
        synchronized (mPurchaseMap)
        {
            AmazonPurchase purchase = mPurchaseMap.get(sku);
            if (purchase == null || !ProductType.CONSUMABLE.toString().equals(purchase.getItemType()))
                return false;

            mPurchaseMap.remove(sku);
            return true;
        }
    }
}
