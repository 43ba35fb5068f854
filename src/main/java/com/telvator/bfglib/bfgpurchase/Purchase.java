/*
 * Common state for a store purchase: the subclasses fill the protected fields in their
 * constructors, and the rest, such as price, session id, server time, receipt, currency code and
 * database index, is set later through setters. Each setter that takes an object stores it only
 * when bfgAssert.isNotNull returns true, so a null argument leaves the previous value.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;

public abstract class Purchase {
  //region Members
  //**********************************************************************************************
  protected int mPurchaseState;
  /**
   * Primitive fields default to 0; AmazonPurchase's constructor never sets this, mPurchaseState,
   * mOrderId or mPackageName, so for it they stay 0 or null.
   */
  protected long mPurchaseTime;
  protected String mOrderId;
  protected String mPackageName;
  protected String mSku;
  protected String mItemType;
  protected String mPrice;
  /**
   * Boxed so it can be null until setPriceDouble is called.
   */
  protected Double mPriceDouble;
  protected String mPriceMicros;
  protected String mPlaySessionId;
  protected String mServerTxTime;
  protected String mReceipt;
  protected String mCurrencyCode;
  /**
   * Has no check or range; stays 0 until setDatabaseIndex is called.
   */
  protected int mDatabaseIndex;
  //endregion  // Members

  //region Properties
  //**********************************************************************************************
  @Nullable
  public Double getPriceDouble() { return mPriceDouble; }

  public void setPriceDouble(@NonNull Double priceDouble) {
    if (bfgAssert.isNotNull(priceDouble, "priceDouble param cannot be null in setPriceDouble")) {
      mPriceDouble = priceDouble;
    }
  }

  @NonNull
  public String getItemType() {
    return mItemType;
  }

  @Nullable
  public String getOrderId() {
    return mOrderId;
  }

  @Nullable
  public String getPackageName() {
    return mPackageName;
  }

  /**
   * Marked non-null, but holds whatever the subclass constructor stored, for example "" when
   * GooglePurchase's JSON lacks productId.
   */
  @NonNull
  public String getSku() { return mSku; }

  @Nullable
  public String getPlaySessionId() {
    return mPlaySessionId;
  }

  public void setPlaySessionId(@NonNull String sessionId) {
    if (bfgAssert.isNotNull(sessionId, "sessionId param cannot be null")) {
      mPlaySessionId = sessionId;
    }
  }

  @Nullable
  public String getServerTxTime() {
    return mServerTxTime;
  }

  public void setServerTxTime(@NonNull String serverTxTime) {
    if (bfgAssert.isNotNull(serverTxTime, "serverTxTime param cannot be null")) {
      mServerTxTime = serverTxTime;
    }
  }

  @Nullable
  public String getPrice() {
    return mPrice;
  }

  /**
   * The price is kept as text; the numeric forms live separately in mPriceDouble and mPriceMicros,
   * and none of these setters keeps them in step.
   */
  public void setPrice(@NonNull String price) {
    if (bfgAssert.isNotNull(price, "price param cannot be null")) {
      mPrice = price;
    }
  }

  @Nullable
  public String getPriceMicros() {
    return mPriceMicros;
  }

  public void setPriceMicros(@NonNull String priceMicros) {
    if (bfgAssert.isNotNull(priceMicros, "priceMicros param cannot be null")) {
      mPriceMicros = priceMicros;
    }
  }

  public long getPurchaseTime() {
    return mPurchaseTime;
  }

  public int getPurchaseState() {
    return mPurchaseState;
  }

  public int getDatabaseIndex() { return mDatabaseIndex; }
  public void setDatabaseIndex(int dbIndex) { mDatabaseIndex = dbIndex; }

  @NonNull
  public String getCurrencyCode() {
    return mCurrencyCode;
  }

  public void setCurrencyCode(@NonNull String currencyCode) {
    if (bfgAssert.isNotNull(currencyCode, "currencyCode param cannot be null")) {
      mCurrencyCode = currencyCode;
    }
  }

  @Nullable
  public String getReceipt() {
    return mReceipt;
  }

  /**
   * Overwrites the receipt text; for AmazonPurchase this turns toString from the bare item string
   * into the bracketed form.
   */
  public void setReceipt(@NonNull String receipt) {
    if (bfgAssert.isNotNull(receipt, "receipt param cannot be null")) {
      mReceipt = receipt;
    }
  }

  //endregion  // Properties

  //region Object Method Overrides
  //**********************************************************************************************
  @NonNull
  @Override
  abstract public String toString();
  //endregion  // Object Method Overrides
}
