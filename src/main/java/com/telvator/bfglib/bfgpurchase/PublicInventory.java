package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * The store-neutral face of a store's inventory, as bfgPurchase.getVolatileInventory hands it out.
 */
public interface PublicInventory
{
    /**
     * A snapshot of the purchases the inventory holds; later changes to the inventory do not
     * reach the returned list.
     */
    @NonNull
    List<Purchase> getAllPurchases();
}
