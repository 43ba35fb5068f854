/*
 * Turns one catalog entry, a map from field names to values built by
 * bfgDebugStore.get_product_information, into an immutable product record whose getters return
 * what the constructor read.
 */
package com.telvator.bfglib;

import android.support.annotation.NonNull;

import java.util.Hashtable;

/**
 * One product of the debug store's catalog, read from an entry of the "debug_store_products"
 * setting: {"sku", "price", "price_micros", "currency", "title", "description"}.
 */
public class bfgDebugStoreProductInfo
{
	private final String mSku;
	private final String mPrice;
	private final long mPriceMicros;
	private final String mCurrency;
	private final String mTitle;
	private final String mDescription;

	bfgDebugStoreProductInfo(@NonNull Hashtable<String, Object> entry)
	{
		mSku = (String) entry.get("sku");
		// String.valueOf accepts a price stored as text or as a number (a Double 0.99 gives
		// "0.99"), and a missing price becomes "null".
		mPrice = String.valueOf(entry.get("price"));
		// price_micros may be any Number, but a missing value makes the unboxing throw
		// NullPointerException and a string makes the cast throw ClassCastException.
		mPriceMicros = ((Number) entry.get("price_micros")).longValue();
		mCurrency = (String) entry.get("currency");
		mTitle = (String) entry.get("title");
		mDescription = (String) entry.get("description");
	}

	public String get_sku()
	{
		return mSku;
	}

	public String get_price()
	{
		return mPrice;
	}

	public long get_price_micros()
	{
		return mPriceMicros;
	}

	public String get_currency()
	{
		return mCurrency;
	}

	public String get_title()
	{
		return mTitle;
	}

	public String get_description()
	{
		return mDescription;
	}
}
