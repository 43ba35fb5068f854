package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payload of a purchase event. Unset (null) fields are left out of the JSON.
 */
public class bfgPurchaseParams extends bfgStandardParams {
    @SerializedName("productId")
    @Expose
    public String productId;

    /** The product the store flow was started for, when it differs from or lacks productId. */
    @SerializedName("expectedProductId")
    @Expose
    public String expectedProductId;

    @SerializedName("errorCode")
    @Expose
    public Integer errorCode;

    @SerializedName("transactionState")
    @Expose
    public Integer transactionState;

    @SerializedName("productType")
    @Expose
    public Integer productType;
}
