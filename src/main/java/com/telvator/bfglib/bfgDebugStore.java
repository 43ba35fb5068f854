package com.telvator.bfglib;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The store behind bfgPurchaseDebug, kept in bfgSettings:
 * <ul>
 *     <li>"debug_store_&lt;step&gt;_fails" (Boolean): makes that step fail, e.g. "debug_store_billing_init_fails";</li>
 *     <li>"debug_store_products": the catalog, a list of {"sku", "price", "price_micros", "currency", "title", "description"};</li>
 *     <li>"debug_store_purchased_skus": the SKUs owned, written by do_purchase and do_consume.</li>
 * </ul>
 */
public class bfgDebugStore
{
	private static final String TAG = bfgDebugStore.class.getSimpleName();
	private static final String SETTING_PREFIX = "debug_store_";
	private static final String SETTING_PRODUCTS = "debug_store_products";
	private static final String SETTING_PURCHASED_SKUS = "debug_store_purchased_skus";

	private static final bfgDebugStore sSharedInstance = new bfgDebugStore();

	private bfgDebugStore()
	{
	}

	@NonNull
	public static bfgDebugStore sharedInstance()
	{
		return sSharedInstance;
	}

	public boolean get_billing_init_fails()
	{
		return fails("billing_init");
	}

	public boolean get_can_start_purchase_fails()
	{
		return fails("can_start_purchase");
	}

	public boolean get_begin_purchase_fails()
	{
		return fails("begin_purchase");
	}

	public boolean get_complete_purchase_fails()
	{
		return fails("complete_purchase");
	}

	public boolean get_restore_purchase_fails()
	{
		return fails("restore_purchase");
	}

	public boolean get_consume_purchase_fails()
	{
		return fails("consume_purchase");
	}

	public boolean get_acquire_product_info_fails()
	{
		return fails("acquire_product_info");
	}

	/**
	 * Buys a product of the catalog. A SKU that is not in the catalog, or is already owned, is
	 * refused.
	 */
	public synchronized boolean do_purchase(@NonNull String sku)
	{
		Vector<String> owned = getPurchasedSkus();
		if (findProduct(sku) == null || owned.contains(sku))
		{
			bfgLog.d(TAG, "do_purchase refused for " + sku);
			return false;
		}
		owned.add(sku);
		savePurchasedSkus(owned);
		return true;
	}

	/**
	 * Consumes an owned SKU, so it can be bought again. Returns false when it is not owned.
	 */
	public synchronized boolean do_consume(@NonNull String sku)
	{
		Vector<String> owned = getPurchasedSkus();
		if (!owned.remove(sku))
		{
			bfgLog.d(TAG, "do_consume refused for " + sku + ": not owned");
			return false;
		}
		savePurchasedSkus(owned);
		return true;
	}

	/**
	 * The SKUs among productIds that are owned, in the order asked.
	 */
	@NonNull
	public synchronized List<String> get_purchased_product_skus(@NonNull List<String> productIds)
	{
		Vector<String> owned = getPurchasedSkus();
		List<String> result = new ArrayList<>();
		for (String sku : productIds)
		{
			if (owned.contains(sku))
			{
				result.add(sku);
			}
		}
		return result;
	}

	/**
	 * The catalog entries of the SKUs among productIds; unknown SKUs are left out.
	 */
	@NonNull
	public List<bfgDebugStoreProductInfo> get_product_information(@NonNull List<String> productIds)
	{
		List<bfgDebugStoreProductInfo> result = new ArrayList<>();
		for (String sku : productIds)
		{
			Hashtable<String, Object> product = findProduct(sku);
			if (product != null)
			{
				result.add(new bfgDebugStoreProductInfo(product));
			}
		}
		return result;
	}

	private boolean fails(@NonNull String step)
	{
		return bfgSettings.getBoolean(SETTING_PREFIX + step + "_fails", false);
	}

	private Hashtable<String, Object> findProduct(@NonNull String sku)
	{
		Vector<Hashtable<String, Object>> products = bfgSettings.getDictionaryArray(SETTING_PRODUCTS, new Vector<Hashtable<String, Object>>());
		for (Hashtable<String, Object> product : products)
		{
			if (sku.equals(product.get("sku")))
			{
				return product;
			}
		}
		return null;
	}

	@NonNull
	private Vector<String> getPurchasedSkus()
	{
		// A copy, so the stored list changes only through savePurchasedSkus.
		return new Vector<>(bfgSettings.getStringVector(SETTING_PURCHASED_SKUS, new Vector<String>()));
	}

	private void savePurchasedSkus(@NonNull Vector<String> owned)
	{
		bfgSettings.set(SETTING_PURCHASED_SKUS, owned);
		bfgSettings.write();
	}
}
