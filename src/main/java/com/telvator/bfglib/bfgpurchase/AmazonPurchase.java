/*
 * Purchase record built from an item type, item string, sku, receipt id, user id, test flag and
 * currency code; the constructor copies each value into the base or own fields and the getters
 * return them. toString shows only the item string until the base receipt text is set through
 * setReceipt.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

public class AmazonPurchase extends Purchase  {
  private static final String TAG = AmazonPurchase.class.getSimpleName();

  //region Members
  //**********************************************************************************************
  private String mUserId;
  private String mItemString;
  private String mReceiptId;
  private boolean mTestTransaction;
  //endregion  // Members

  //region Properties
  //**********************************************************************************************

  public boolean getTestTransaction() { return mTestTransaction; }

  @NonNull
  public String getUserId() { return mUserId; }

  @NonNull
  public String getItemString() {
    return mItemString;
  }

  @NonNull
  public String getReceiptId() {
    return mReceiptId;
  }

  //endregion  // Properties

  //region Lifecycle
  //**********************************************************************************************
  public AmazonPurchase(@NonNull String itemType,
                        @NonNull String itemString,
                        @NonNull String sku,
                        @NonNull String receiptId,
                        @NonNull String userId,
                        boolean testTransaction,
                        @NonNull String currencyCode) {
    // The checks are chained with &&, so they stop at the first null found, and currencyCode is
    // checked only when the five before it pass; the fields below are assigned whatever the
    // results.
    if (bfgAssert.isNotNull(itemType, "itemType param cannot be null") &&
            bfgAssert.isNotNull(itemString, "itemString param cannot be null") &&
            bfgAssert.isNotNull(sku, "sku param cannot be null") &&
            bfgAssert.isNotNull(receiptId, "receiptId param cannot be null") &&
            bfgAssert.isNotNull(userId, "userId param cannot be null"))
    {
      bfgAssert.isNotNull(currencyCode, "currencyCode param cannot be null");
    }

    mItemType = itemType;
    mItemString = itemString;
    mSku = sku;
    mReceiptId = receiptId;
    mTestTransaction = testTransaction;
    mUserId = userId;
    mCurrencyCode = currencyCode;
  }
  //endregion  // Lifecycle

  //region String Conversion
  //**********************************************************************************************
  @NonNull
  @Override
  public String toString() {
    // For example item string "coins" with receipt "abc" gives "[coins .abc]".
    return mReceipt == null ? mItemString : "[" + mItemString + " ." + mReceipt + "]";
  }
  //endregion  // String Conversion
}
