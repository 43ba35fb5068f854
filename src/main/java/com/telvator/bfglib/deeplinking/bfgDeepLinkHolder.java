/*
 * Carries one deep link result (link, conversion data, error message and provider id) and converts
 * it to and from a JSON string with Gson. serialize and deserialize are meant to round-trip, and
 * the stored conversion data is a copy of the caller's map.
 */
package com.telvator.bfglib.deeplinking;

import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

/**
 * Object to hold all deep link related data.
 */
public class bfgDeepLinkHolder {

  private static final String TAG = "bfgDeepLinkHolder";

  private String mDeepLink;
  private Map<String, String> mConversionData;
  private String mErrorMessage;
  private int mProviderId;

  public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String errorMessage, int providerId) {
    setDeepLink(deepLink);
    setErrorMessage(errorMessage);
    setProviderId(providerId);
    setConversionData(conversionData);
  }

  /**
   * Gson writes the fields under their own names, such as mDeepLink, so renaming a field changes
   * the JSON and stops older strings from deserializing into it.
   */
  public String serialize() {
    return new Gson().toJson(this);
  }

  @Nullable
  public static bfgDeepLinkHolder deserialize(String serializedHolder) {
    if (serializedHolder == null) {
      return null;
    }

    try {
      return new Gson().fromJson(serializedHolder, bfgDeepLinkHolder.class);
    } catch (Exception e) {
      bfgLog.e(TAG, "Exception while deserializing object", e);
      return null;
    }
  }

  //getters and setters

  public String getDeepLink() {
    return mDeepLink;
  }

  public void setDeepLink(String deepLink) {
    mDeepLink = deepLink;
  }

  public Map<String, String> getConversionData() {
    return mConversionData;
  }

  public void setConversionData(Map<String, String> conversionData) {
    // Copies into a Hashtable, so later changes to the caller's map do not reach the holder;
    // Hashtable rejects null keys and values, so a map holding either throws NullPointerException.
    mConversionData = conversionData != null ? new Hashtable<>(conversionData) : null;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    mErrorMessage = errorMessage;
  }

  public int getProviderId() {
    return mProviderId;
  }

  public void setProviderId(int providerId) {
    mProviderId = providerId;
  }

  /**
   * Equality compares only the provider id, deep link and error message; two holders that differ
   * only in conversion data are equal.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    bfgDeepLinkHolder holder = (bfgDeepLinkHolder) o;

    if (mProviderId != holder.mProviderId) return false;
    if (mDeepLink != null ? !mDeepLink.equals(holder.mDeepLink) : holder.mDeepLink != null)
      return false;
    return mErrorMessage != null ? mErrorMessage.equals(holder.mErrorMessage)
        : holder.mErrorMessage == null;
  }

  @Override public int hashCode() {
    // Uses the same three fields as equals; for example, a null link, a null error message and
    // provider 3 give 31 * (31 * 0 + 0) + 3 = 3.
    int result = mDeepLink != null ? mDeepLink.hashCode() : 0;
    result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
    result = 31 * result + mProviderId;
    return result;
  }
}
