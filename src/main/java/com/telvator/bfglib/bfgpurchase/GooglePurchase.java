/*
 * Purchase record parsed from JSON purchase data plus its signature: the constructor keeps the raw
 * text as the receipt and reads order id, package, sku, time, state, payload, token and currency
 * code from it.
 */
package com.telvator.bfglib.bfgpurchase;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchase  extends Purchase {
  //region Properties
  //**********************************************************************************************
  private String mSignature;
  private String mToken;
  private String mDeveloperPayload;

  @NonNull
  public String getToken() {
    return mToken;
  }

  @NonNull
  @Override
  public String getItemType() { return mItemType; }

  @NonNull
  public String getDeveloperPayload() { return mDeveloperPayload; }

  @NonNull
  public String getSignature() {
    return mSignature;
  }

  //endregion  // Properties

  //region Lifecycle
  //**********************************************************************************************
  public GooglePurchase(@NonNull String itemType, @NonNull String receipt, @NonNull String signature) throws JSONException {
    // Same chained checks as in AmazonPurchase: signature is checked only if the first two pass.
    if (bfgAssert.isNotNull(itemType, "itemType param cannot be null in GooglePurchase") &&
            bfgAssert.isNotNull(receipt, "jsonPurchaseInfo param cannot be null in GooglePurchase"))
    {
      bfgAssert.isNotNull(signature, "signature param cannot be null in GooglePurchase");
    }

    // Save the input parameters
    mItemType = itemType;
    mReceipt = receipt;

    // Invalid JSON throws JSONException out of the constructor; missing keys do not, since each
    // opt call returns "" for strings and 0 for numbers.
    JSONObject json = new JSONObject(mReceipt);

    mOrderId = json.optString("orderId");
    mPackageName = json.optString("packageName");
    mSku = json.optString("productId");
    mPurchaseTime = json.optLong("purchaseTime");
    mPurchaseState = json.optInt("purchaseState");
    mDeveloperPayload = json.optString("developerPayload");
    // Reads "token" when present and otherwise "purchaseToken", ending at "" when neither exists.
    mToken = json.optString("token", json.optString("purchaseToken"));
    // Without "price_currency_code" the literal "currencycode" is stored, so getCurrencyCode
    // returns a string even then.
    mCurrencyCode = json.optString("price_currency_code", "currencycode");
    mSignature = signature;
  }
  //endregion  // Lifecycle

  //region Object Method Overrides
  //**********************************************************************************************
  @NonNull
  @Override
  public String toString() {
    return "PurchaseInfo(type:" + mItemType + "):" + mReceipt;
  }
  //endregion  // Object Method Overrides
}
